package taldatix.viewer;

// An int view of a numeric property, as PlPropertySet.getPropertyInt gives it
public class PlPropertyInt {
  private PlPropertyObj myProperty;

  PlPropertyInt(PlPropertyObj property) {
    myProperty = property;
  }

  public int getValue() {
    return ((Number) myProperty.getValue()).intValue();
  }
}
