package taldatix.viewer;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A property whose value is a Vector of properties and sets, addressed by dotted paths such as
 * "customSensors.Analog Input 1.logMin".
 */
public class PlPropertySet extends PlPropertyObj {
  public PlPropertySet(String name) {
    super(name, new Vector());
  }

  // The set or property at path, or null where none stands
  public PlPropertyObj getProperty(String path) {
    int dot = path.indexOf('.');
    String name = dot == -1 ? path : path.substring(0, dot);
    Vector children = (Vector) getValue();
    for (int i = 0; i < children.size(); i++) {
      PlPropertyObj p = (PlPropertyObj) children.get(i);
      if (p.getName().equals(name)) {
        if (dot == -1)
          return p;
        if (p instanceof PlPropertySet)
          return ((PlPropertySet) p).getProperty(path.substring(dot + 1));
        return null;
      }
    }
    return null;
  }

  public PlPropertyObj getPropertyObj(String path) {
    return getProperty(path);
  }

  public void addProperty(PlPropertyObj property) {
    ((Vector) getValue()).add(property);
  }

  // Adds the property to the set at setPath, making the sets on the path that do not stand yet
  public void addProperty(String setPath, PlPropertyObj property) {
    PlPropertySet set = this;
    StringTokenizer st = new StringTokenizer(setPath, ".");
    while (st.hasMoreTokens()) {
      String name = st.nextToken();
      PlPropertyObj p = set.getProperty(name);
      if (p == null) {
        p = new PlPropertySet(name);
        set.addProperty(p);
      }
      set = (PlPropertySet) p;
    }
    set.addProperty(property);
  }

  /**
   * The checkProperty calls set a default: the value is added at path, with the sets on the way,
   * only where nothing stands there yet.
   */
  public void checkProperty(String path, float value) {
    checkDefault(path, Float.valueOf(value));
  }

  public void checkProperty(String path, int value) {
    checkDefault(path, Integer.valueOf(value));
  }

  public void checkProperty(String path, String value) {
    checkDefault(path, value);
  }

  private void checkDefault(String path, Object value) {
    if (getProperty(path) == null) {
      int dot = path.lastIndexOf('.');
      addProperty(dot == -1 ? "" : path.substring(0, dot),
                  new PlPropertyObj(path.substring(dot + 1), value));
    }
  }

  public PlPropertyFloat getPropertyFloat(String name) {
    return new PlPropertyFloat(getProperty(name));
  }

  public PlPropertyInt getPropertyInt(String name) {
    return new PlPropertyInt(getProperty(name));
  }

  public PlPropertyString getPropertyString(String name) {
    return new PlPropertyString(getProperty(name));
  }

  /**
   * Called by a module after it marked a property changed. No module registers a listener in this
   * viewer, so there is no one to tell.
   */
  public void notifyListeners() {
  }
}
