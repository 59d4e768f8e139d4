package taldatix.viewer;

// A String view of a property, as PlPropertySet.getPropertyString gives it
public class PlPropertyString {
  private PlPropertyObj myProperty;

  PlPropertyString(PlPropertyObj property) {
    myProperty = property;
  }

  public String getValue() {
    return (String) myProperty.getValue();
  }
}
