package taldatix.viewer;

// A float view of a numeric property, as PlPropertySet.getPropertyFloat gives it
public class PlPropertyFloat {
  private PlPropertyObj myProperty;

  PlPropertyFloat(PlPropertyObj property) {
    myProperty = property;
  }

  public float getValue() {
    return ((Number) myProperty.getValue()).floatValue();
  }
}
