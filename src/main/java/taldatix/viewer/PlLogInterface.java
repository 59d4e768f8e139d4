package taldatix.viewer;

/**
 * A log as the viewer shows it: named columns of samples, column 0 being time.
 */
public interface PlLogInterface {
  public String getLogName();

  public String[] getLabels();

  public float[] getSamples(int column);
}
