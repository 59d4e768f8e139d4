package taldatix.viewer;

import java.io.InputStream;

// Reads one kind of log file
public interface PlInputFilter {
  public PlLogInterface inputLog(InputStream is) throws Exception;
}
