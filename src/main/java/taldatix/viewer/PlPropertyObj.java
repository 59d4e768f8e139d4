package taldatix.viewer;

// A named value in the property tree
public class PlPropertyObj {
  private String myName;
  private Object myValue;

  public PlPropertyObj(String name, Object value) {
    myName = name;
    myValue = value;
  }

  public String getName() {
    return myName;
  }

  public Object getValue() {
    return myValue;
  }

  /**
   * Called after the value was changed in place, before PlPropertySet.notifyListeners. This viewer
   * registers no property listeners, so nothing needs to be marked.
   */
  public void changed() {
  }
}
