/*
 * Tests the Conduit module through a real PlViewer: option parsing and its Tools menu item, a full
 * download from the PdaStandIn process over a socat pseudo-terminal pair, the log list's
 * scrolling, and SLP frame checks. The download test needs socat on the path and runs
 * stubs/PdaStandIn.java relative to the working directory. It calls the list and get threads' run
 * methods on the test thread, so their effects can be asserted in order.
 */
package taldatix.modules.PlModuleConduit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import taldatix.modules.PlModuleRX7.PlModuleRX7Test;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlViewer;

public class PlModuleConduitTest {
  @Rule
  public TemporaryFolder myFolder = new TemporaryFolder();

  /**
   * Takes item 0 of the Tools menu, so PDA Download must be the first item there; returns null
   * when no Tools menu exists.
   */
  static JMenuItem getPdaDownload(PlViewer viewer) {
    JMenuBar bar = viewer.getJMenuBar();
    for (int i = 0; i < bar.getMenuCount(); i++)
      if (bar.getMenu(i).getText().equals("Tools"))
        return bar.getMenu(i).getItem(0);
    return null;
  }

  @Test
  public void registerTakesItsOptionsAndAddsPdaDownloadToTools() throws Exception {
    // Standard out is captured during construction, since the module's option messages go through
    // logMessage to System.out; the finally restores it even if construction throws.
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
    JMenuItem item = getPdaDownload(viewer);
    assertEquals("PDA Download", item.getText());
    // PlMenuCommand stores the mnemonic upper-cased, and addCommand turns getDescription into the
    // tooltip.
    assertEquals('P', item.getMnemonic());
    assertEquals("Download logs from PDA", item.getToolTipText());
  }

  @Test(expected = NumberFormatException.class)
  public void aNonNumericBaudThrows() throws Exception {
    new PlViewer(new String[] {"-baud", "fast"});
  }

  /**
   * Tools > PDA Download against the handheld stand-in over a socat pty pair: the list holds the
   * RX7 log alone, and Open saves it and shows it in the viewer.
   */
  @Test(timeout = 60000)
  public void downloadsAnRx7LogFromTheHandheld() throws Exception {
    File pda = myFolder.newFolder("pda");
    File saved = myFolder.newFolder("saved");
    // A memo database of another creator sits beside the RX7 log, and the listing must leave it
    // out.
    Files.write(new File(pda, "run.pdb").toPath(), PlModuleRX7Test.rx7Log("Run 1", "Data"));
    Files.write(new File(pda, "memo.pdb").toPath(),
                PlModuleRX7Test.bytes(new PDB("Memo", "memo", "DATA"), new byte[0]));
    String port = new File(myFolder.getRoot(), "ttyPDA").getPath();
    Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
                                       "pty,raw,echo=0,link=" + port + ".dev").start();
    Process standIn = null;
    try {
      // socat creates the links after it starts, so the test waits for the far end before
      // PdaStandIn opens it.
      while (!new File(port + ".dev").exists())
        Thread.sleep(50);
      standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                                   "stubs/PdaStandIn.java", port + ".dev", pda.getPath())
          .start();
      // Makes RXTX list the pty link as a serial port.
      System.setProperty("gnu.io.rxtx.SerialPorts", port);
      // Above the stand-in's highest rate, so the rate is negotiated and clamped
      PlViewer viewer = new PlViewer(new String[] {"-port", port, "-baud", "115200",
                                                   "-autosave", saved.getPath()});
      // The scan keeps the last showing ConduitInterface window and leaves dialog null if none
      // opened.
      getPdaDownload(viewer).doClick();
      ConduitInterface dialog = null;
      Window[] windows = Window.getWindows();
      for (int i = 0; i < windows.length; i++)
        if (windows[i] instanceof ConduitInterface && windows[i].isShowing())
          dialog = (ConduitInterface) windows[i];

      // Calling run, not start, keeps each step on the test thread.
      new ConduitInterface.PDAListThread(dialog).run();
      // The listing lands in the property root as a Vector of names under pda.logs.
      Vector listed = (Vector) viewer.getProperties().getPropertyObj("pda.logs").getValue();
      assertEquals(1, listed.size());
      assertEquals("Run 1", listed.get(0));

      new ConduitInterface.PDAGetThread(dialog, "Run 1").run();
      // PDBInfo upper-cases the type, and the log is written again from what was served
      assertArrayEquals(PlModuleRX7Test.rx7Log("Run 1", "DATA"),
                        Files.readAllBytes(new File(saved, "Run 1.pdb").toPath()));
      PlModuleRX7Test.checkShownLog(viewer);
      dialog.dispose();
    } finally {
      if (standIn != null)
        standIn.destroy();
      // Both child processes are killed whatever the outcome.
      socat.destroy();
    }
  }

  @Test
  public void theLogListScrollsToItsLastRow() throws Exception {
    PlViewer viewer = new PlViewer(new String[0]);
    Vector names = new Vector();
    for (int i = 1; i <= 40; i++)
      names.add("Run " + i);
    // Filling pda.logs directly gives the dialog 40 names with no device.
    viewer.getProperties().addProperty("pda", new PlPropertyObj("logs", names));
    ConduitInterface dialog = new ConduitInterface(viewer, "COM1", 9600, null);
    // Assumes the list's scroll pane is the first child of the content pane's first panel.
    JPanel panel = (JPanel) dialog.getContentPane().getComponent(0);
    JList list = (JList) ((JScrollPane) panel.getComponent(0)).getViewport().getView();
    list.ensureIndexIsVisible(39);
    // Forty rows overflow the viewport, so this shows the list can scroll to its last row.
    assertEquals(39, list.getLastVisibleIndex());
    dialog.dispose();
  }

  @Test
  public void slpRefusesAWrongChecksumOrCrc() throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    new SlpPacket(new DlpMessage(0x2E)).send(bos);
    byte[] frame = bos.toByteArray();
    assertEquals(0x2E, new SlpPacket(new ByteArrayInputStream(frame)).getPadp().getDlp()
                 .getCommand());
    // Byte 9 is the header checksum and the last byte is part of the CRC; bumping each by one must
    // trip its own check, in that order.
    int[] spoilt = {9, frame.length - 1};
    String[] errors = {"Invalid checksum in SLP header", "Invalid CRC in SLP packet"};
    for (int i = 0; i < spoilt.length; i++) {
      byte[] bad = (byte[]) frame.clone();
      bad[spoilt[i]]++;
      try {
        new SlpPacket(new ByteArrayInputStream(bad));
        fail();
      } catch (Exception e) {
        assertEquals(errors[i], e.getMessage());
      }
    }
  }
}
