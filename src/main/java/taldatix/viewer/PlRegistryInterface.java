package taldatix.viewer;

import java.io.InputStream;

import javax.swing.JFrame;

/**
 * What the viewer offers the modules that it registers.
 */
public interface PlRegistryInterface {
  public void logMessage(String message);

  /**
   * Puts the command into the named menu. The third and fourth arguments are not used by this
   * viewer; the modules pass null and false.
   */
  public void addCommand(PlMenuCommand command, String menu, Object unused, boolean unusedFlag);

  // The parent of the modules' dialogs
  public JFrame getFrame();

  // The property root
  public PlPropertySet getProperties();

  // Loads the stream through the input filter registered for the file name's extension
  public PlLogInterface inputLog(String fileName, InputStream is) throws Exception;

  public void setCurrentLog(PlLogInterface log);

  public void addInputFilter(PlInputFilter filter, String[] extensions, String description);
}
