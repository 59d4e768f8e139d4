/*
 * An in-memory log that an input filter fills with a name, labels and one float array per column,
 * and that is read back through PlLogInterface.
 */
package taldatix.viewer;

import java.util.Vector;

public class PlLog implements PlLogInterface {
  private String myLogName = "";
  private String[] myLabels = new String[0];
  private Vector mySamples = new Vector();

  public PlLog() {
  }

  public void setLabels(String[] labels) {
    myLabels = labels;
  }

  public void setSamples(int column, float[] samples) {
    // Grows the vector with null slots, so columns may be set in any order.
    if (mySamples.size() <= column)
      mySamples.setSize(column + 1);
    mySamples.set(column, samples);
  }

  public void setLogName(String name) {
    myLogName = name;
  }

  public String getLogName() {
    return myLogName;
  }

  public String[] getLabels() {
    return myLabels;
  }

  public float[] getSamples(int column) {
    return (float[]) mySamples.get(column);
  }
}
