package taldatix.viewer;

import java.awt.Color;

/**
 * The display range, colour and other names of a parameter. NaN leaves an end of the range open.
 */
public class PlParameterInfo {
  private float myMin;
  private float myMax;
  private Color myColor;
  private String[] myAliases;

  public PlParameterInfo(float min, float max, Color color, String[] aliases) {
    myMin = min;
    myMax = max;
    myColor = color;
    myAliases = aliases;
  }
}
