/*
 * Tests the RX7 input filter through PlViewer. A two-record log is built as PDB bytes and opened,
 * and checkShownLog reads the resulting table back. Other tests cover a parameter list ended early
 * by a zero id, refusal of a PDB of another creator, and registering the module again without
 * adding defaults. rx7Log and checkShownLog also serve the Conduit download test.
 */
package taldatix.modules.PlModuleRX7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.Test;

import taldatix.modules.PlModuleConduit.PDB;
import taldatix.viewer.PlLogInterface;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlPropertySet;
import taldatix.viewer.PlViewer;

public class PlModuleRX7Test {
  /**
   * An RX7 log of two blocks, at times 300 and 301, each holding one record: 0.25 s and 0.5 s in,
   * RPM MSB 11 and LSB 184, Battery 178, Analog Input 1 128.
   */
  public static byte[] rx7Log(String name, String type) throws Exception {
    PDB pdb = new PDB(name, "RX7L", type);
    // 0x01 0x2C is 1 * 256 + 44 = 300, and 25 gives 0.25 s; the next record's 0x2D and 50 give
    // 301.5.
    pdb.addRecord(new byte[] {0x01, 0x2C, 25, 11, (byte) 184, (byte) 178, (byte) 128, (byte) 0xFF});
    pdb.addRecord(new byte[] {0x01, 0x2D, 50, 11, (byte) 184, (byte) 178, (byte) 128, (byte) 0xFF});
    // The type argument lets the Conduit test compare against the upper-cased type that the
    // download writes.
    return bytes(pdb, new byte[] {0, 0, 0, 0, 0, 4, 0x7b, 0x7c, 0x64, (byte) 0xfa});
  }

  /**
   * The app info is set before writing, so it lands in the serialized bytes.
   */
  public static byte[] bytes(PDB pdb, byte[] appInfo) throws Exception {
    pdb.setAppInfo(appInfo);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    pdb.writeTo(bos);
    return bos.toByteArray();
  }

  // The viewer shows Time 300.25 and 301.5, RPM (11 * 256 + 184) * 2, Battery 178 / 12.75 and
  // Analog 128 * 5 / 255, each rounded as its parameter is
  public static void checkShownLog(PlViewer viewer) {
    JTable table = (JTable) ((JScrollPane) viewer.getContentPane().getComponent(0)).getViewport()
        .getView();
    String[] labels = {"Time", "RPM", "Battery", "Analog 1"};
    // RPM (11 * 256 + 184) * 2 = 3000 * 2 = 6000; Battery 178 / 12.75 = 13.96, shown as 14.0;
    // Analog 128 * 5 / 255 = 2.5098, shown as 2.51.
    float[][] values = {{300.25f, 6000f, 14.0f, 2.51f}, {301.5f, 6000f, 14.0f, 2.51f}};
    assertEquals("Log Viewer - Run 1", viewer.getTitle());
    assertEquals(labels.length, table.getColumnCount());
    assertEquals(values.length, table.getRowCount());
    for (int i = 0; i < labels.length; i++) {
      assertEquals(labels[i], table.getColumnName(i));
      for (int row = 0; row < values.length; row++)
        assertEquals(values[row][i], ((Float) table.getValueAt(row, i)).floatValue(), 0.0001f);
    }
  }

  @Test
  public void opensAnRx7LogThroughTheViewer() throws Exception {
    PlViewer viewer = new PlViewer(new String[0]);
    // The upper-case extension still reaches the RX7 filter.
    viewer.setCurrentLog(viewer.inputLog("run.PDB",
                                         new ByteArrayInputStream(rx7Log("Run 1", "Data"))));
    checkShownLog(viewer);
  }

  @Test
  public void aZeroIdEndsTheParameterListButNotTheRecord() throws Exception {
    // IDs RPM MSB, RPM LSB and Battery, then a zero where the count of 4 asks for a fourth
    PDB pdb = new PDB("Run 1", "RX7L", "Data");
    pdb.addRecord(new byte[] {0x01, 0x2C, 25, 11, (byte) 184, (byte) 178, 7, (byte) 0xFF});
    PlLogInterface log = new PlViewer(new String[0]).inputLog("run.pdb", new ByteArrayInputStream(
        bytes(pdb, new byte[] {0, 0, 0, 0, 0, 4, 0x7b, 0x7c, 0x64, 0})));
    // Three labels (Time, RPM, Battery) show that the zero id stopped the list, while column 2
    // still decodes from the same record.
    assertEquals(3, log.getLabels().length);
    assertEquals(300.25f, log.getSamples(0)[0], 0.0001f);
    assertEquals(14.0f, log.getSamples(2)[0], 0.0001f);
  }

  @Test
  public void refusesAPdbOfAnotherCreator() throws Exception {
    PlViewer viewer = new PlViewer(new String[0]);
    try {
      viewer.inputLog("memo.pdb", new ByteArrayInputStream(bytes(new PDB("Memo", "memo", "Data"), new byte[0])));
      fail();
    } catch (Exception e) {
      assertEquals("Not an RX7 PocketLOGGER PDB file", e.getMessage());
    }
  }

  @Test
  public void registeringAgainAddsNoDefaultTwice() throws Exception {
    PlViewer viewer = new PlViewer(new String[0]);
    PlPropertySet parameters = (PlPropertySet) viewer.getProperties().getProperty("parameter");
    int count = ((Vector) parameters.getValue()).size();
    PlPropertyObj rpm = parameters.getPropertyObj("Rpm");
    PlModuleRX7.Register(viewer, new String[0]);
    // The first registration added 18 defaults. The second must add none and keep the same Rpm
    // object, since checkProperty only adds where nothing stands.
    assertEquals(18, count);
    assertEquals(count, ((Vector) parameters.getValue()).size());
    assertSame(rpm, parameters.getPropertyObj("Rpm"));
  }
}
