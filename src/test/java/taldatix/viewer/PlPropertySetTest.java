/*
 * Checks that checkProperty makes the sets on a dotted path and never overwrites a value that
 * already stands.
 */
package taldatix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class PlPropertySetTest {
  @Test
  public void checkPropertyKeepsAValueThatStands() {
    PlPropertySet root = new PlPropertySet("properties");
    root.checkProperty("customSensors.Analog Input 1.logMax", 127.0f);
    // This second default for logMax is ignored, so 127 stays.
    root.checkProperty("customSensors.Analog Input 1.logMax", 255.0f);
    root.checkProperty("customSensors.Analog Input 1.decimalPlaces", 2);
    assertTrue(root.getProperty("customSensors.Analog Input 1") instanceof PlPropertySet);
    PlPropertySet sensor = (PlPropertySet) root.getProperty("customSensors.Analog Input 1");
    assertEquals(127.0f, sensor.getPropertyFloat("logMax").getValue(), 0f);
    assertEquals(2, sensor.getPropertyInt("decimalPlaces").getValue());
    // Two children: logMax, added once, and decimalPlaces.
    assertEquals(2, ((Vector) sensor.getValue()).size());
  }
}
