package taldatix.modules.PlModuleConduit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.junit.Test;

import taldatix.viewer.PlViewer;

public class PlModuleConduitTest {
  static JMenu getMenu(PlViewer viewer, String name) {
    JMenuBar bar = viewer.getJMenuBar();
    for (int i = 0; i < bar.getMenuCount(); i++)
      if (bar.getMenu(i).getText().equals(name))
        return bar.getMenu(i);
    return null;
  }

  @Test
  public void registerTakesItsOptionsAndAddsPdaDownloadToTools() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setOut(new PrintStream(log, true));
    PlViewer viewer;
    try {
      viewer = new PlViewer(new String[] {"-port", "/dev/ttyS9", "-baud", "57600",
                                          "-autosave", "/tmp"});
    } finally {
      System.setOut(out);
    }
    assertTrue(log.toString().contains("PlModuleConduit: Set port to /dev/ttyS9"));
    assertTrue(log.toString().contains("PlModuleConduit: Set baud rate to 57600"));
    JMenuItem item = getMenu(viewer, "Tools").getItem(0);
    assertEquals("PDA Download", item.getText());
    assertEquals('P', item.getMnemonic());
    assertEquals("Download logs from PDA", item.getToolTipText());
  }

  @Test(expected = NumberFormatException.class)
  public void aNonNumericBaudThrows() throws Exception {
    new PlViewer(new String[] {"-baud", "fast"});
  }
}
