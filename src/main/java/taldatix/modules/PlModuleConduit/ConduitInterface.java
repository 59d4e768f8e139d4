/*
 * Presents a dialog that downloads PocketLOGGER logs from a PDA over a serial port and loads one
 * into the viewer. The names of logs found on the device live in a Vector held by the registry
 * property "pda.logs", which the Refresh worker refills. Refresh starts a PDAListThread that
 * connects, fetches the database list, stores the matching names and notifies property listeners.
 * Open starts a PDAGetThread that downloads the selected database, optionally saves it as a .pdb
 * file, then hands the bytes to the registry as the current log. Each worker builds its own
 * PDAConduit and calls connect before any request and, on success, disconnect after.
 */
package taldatix.modules.PlModuleConduit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import taldatix.viewer.PlLogInterface;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlRegistryInterface;

class ConduitInterface
    extends JDialog {
  private PlRegistryInterface myReg = null;
  private String myPort = null;
  /**
   * Default rate, replaced by the constructor argument; PDAConduit renegotiates only when the rate
   * differs from 9600.
   */
  private long myBaud = 9600;
  /**
   * Directory for saved copies of downloads; null turns auto-saving off.
   */
  private String myAutoSave = null;
  private JList myJList = null;
  private JLabel myJStatus;
  private JButton myJOpen;
  /**
   * Registry property whose value is the Vector of log names; PDAListThread clears and refills
   * that same Vector in place.
   */
  private PlPropertyObj myList = null;

  public ConduitInterface(PlRegistryInterface reg, String port, long baud,
                          String autoSave) throws Exception {
    setTitle("PDA Download");
    myReg = reg;
    myPort = port;
    myBaud = baud;
    myAutoSave = autoSave;
    // Reuses the list stored under "pda.logs" if present; otherwise creates an empty one named
    // "logs" and adds it under "pda", so the first dialog starts with an empty list.
    myList = myReg.getProperties().getPropertyObj("pda.logs");
    if (myList == null) {
      myList = new PlPropertyObj("logs", new Vector());
      myReg.getProperties().addProperty("pda", myList);
    }

    // reset builds the list, status label and Open button that the worker threads later use, so it
    // has to run before the dialog is shown.
    reset();
    show();
  }

  private void reset() {
    JPanel pan;
    GridBagConstraints gbc;
    JScrollPane scroll;
    JButton but;

    pan = new JPanel(new GridBagLayout());
    gbc = new GridBagConstraints();
    // One GridBagConstraints is reused for every cell, so each component inherits the settings
    // left by the previous one unless changed; row 0 holds the list across all three columns and
    // takes all spare space.
    gbc.insets = new Insets(14, 20, 14, 20);
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.gridwidth = 3;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.CENTER;

    myJList = new JList( (Vector) myList.getValue());
    myJList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Keeps Open enabled only while an entry is selected, since the Open action passes the
    // selected value as the database name.
    myJList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent event) {
        if (myJList.getSelectedIndex() == -1) {
          myJOpen.setEnabled(false);
        }
        else {
          myJOpen.setEnabled(true);
        }
      }
    });
    scroll = new JScrollPane(myJList);
    scroll.setPreferredSize(new Dimension(350, 300));
    scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.
                                      VERTICAL_SCROLLBAR_AS_NEEDED);
    scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.
                                        HORIZONTAL_SCROLLBAR_NEVER);
    pan.add(scroll, gbc);

    // A single space rather than an empty string keeps the status row's height when idle; the
    // worker threads write prompts here and reset it to " " when done.
    myJStatus = new JLabel(" ");
    myJStatus.setHorizontalAlignment(SwingConstants.CENTER);
    myJStatus.setForeground(Color.black);
    gbc.gridy = 1;
    // The status row does not grow vertically, so extra height goes to the list.
    gbc.weighty = 0.0;
    pan.add(myJStatus, gbc);

    myJOpen = new JButton("Open");
    myJOpen.setToolTipText("Downloads the selected log");
    myJOpen.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        // Each click starts a fresh worker thread that opens its own connection.
        new PDAGetThread(ConduitInterface.this,
                         (String) myJList.getSelectedValue()).start();
      }
    });
    myJOpen.setEnabled(false);
    // Buttons keep their natural size and sit one per column in row 2.
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.gridy = 2;
    pan.add(myJOpen, gbc);

    but = new JButton("Refresh");
    but.setToolTipText("Refreshes the list of logs available for download");
    but.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        new PDAListThread(ConduitInterface.this).start();
      }
    });
    gbc.gridx = 1;
    pan.add(but, gbc);

    but = new JButton("Cancel");
    but.setToolTipText("Closes the window");
    but.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        // Cancel only hides the dialog; a worker thread already running keeps going.
        hide();
      }
    });
    gbc.gridx = 2;
    pan.add(but, gbc);

    getContentPane().add("Center", pan);
    pack();
  }

  /**
   * Background job that reads the device's database list and replaces the stored log names with
   * those that pass the filter below.
   */
  static class PDAListThread
      extends Thread {
    private ConduitInterface owner = null;

    PDAListThread(ConduitInterface ci) {
      owner = ci;
    }

    public void run() {
      // A new conduit per run uses the port, registry and baud rate held by the dialog.
      PDAConduit cd = new PDAConduit(owner.myPort, owner.myReg);
      cd.setBaudrate(owner.myBaud);
      try {
        // The prompt is set before connect, which reads the handshake packets the PDA sends once
        // HotSync is pressed.
        owner.myJStatus.setText("Please press the HotSync button now");
        cd.connect();
        owner.myJStatus.setText("Downloading list");
        PDBInfo[] ar = cd.getDBList();
        // Disconnecting before filtering frees the serial link as soon as the list has been read.
        cd.disconnect();

        // The stored Vector is cleared only after a successful download, so a failed refresh
        // leaves the previous names in place.
        Vector avail = (Vector) owner.myList.getValue();
        avail.clear();
        for (int i = 0; i < ar.length; i++) {
          // Only databases of type "data" created by "gfms", "obd2" or "rx7l" are listed,
          // compared case-insensitively.
          if ( (ar[i].getCreator().equalsIgnoreCase("gfms") ||
                ar[i].getCreator().equalsIgnoreCase("rx7l") ||
                ar[i].getCreator().equalsIgnoreCase("obd2")) &&
              ar[i].getType().equalsIgnoreCase("data")) {
            avail.add(ar[i].getName());
            owner.myReg.
                logMessage("Found PocketLOGGER log: " +
                           ar[i].getName());
          }
        }
        // setListData redraws the list from the refilled Vector; changed() and notifyListeners()
        // then tell registry listeners the property was updated.
        owner.myJList.setListData(avail);
        owner.myList.changed();
        owner.myReg.getProperties().notifyListeners();
      }
      catch (Exception e) {
        // abort closes the port; the error is shown in a dialog and the status line is still reset
        // below.
        cd.abort();
        e.printStackTrace();
        JOptionPane.showMessageDialog(owner, "Error: " + e.getMessage(),
                                      "PDA Download Error",
                                      JOptionPane.ERROR_MESSAGE);
      }
      owner.myJStatus.setText(" ");
    }
  }

  /**
   * Background job that downloads the named database, optionally saves it, and loads it as the
   * viewer's current log.
   */
  static class PDAGetThread
      extends Thread {
    private ConduitInterface owner = null;
    private String myDB = null;

    public PDAGetThread(ConduitInterface ci, String db) {
      owner = ci;
      myDB = db;
    }

    public void run() {
      PDAConduit cd = new PDAConduit(owner.myPort, owner.myReg);
      cd.setBaudrate(owner.myBaud);
      try {
        owner.myJStatus.setText("Please press the HotSync button now");
        cd.connect();
        owner.myJStatus.setText("Retrieving log information");
        PDBInfo info = cd.getDBInfo(myDB);
        // getDBInfo returns null when no database on the device has exactly this name.
        if (info == null) {
          throw new Exception("Unable to retrieve info for " + myDB);
        }

        owner.myJStatus.setText("Downloading log");
        PDB db = cd.getDatabase(info);
        cd.disconnect();

        // The database is serialized once to memory so the same bytes can go to both the saved
        // file and the registry.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        db.writeTo(bos);

        if (owner.myAutoSave != null) {
          // Each file separator character in the database name becomes '_'; with "/" as separator,
          // "trip/1" is saved as "trip_1.pdb" in the auto-save directory.
          char separator = System.getProperty("file.separator").charAt(0);
          String fileName = myDB.replace(separator, '_');
          String outName = owner.myAutoSave
              + System.getProperty("file.separator") + fileName + ".pdb";
          FileOutputStream fos = new FileOutputStream(outName);
          try {
            fos.write(bos.toByteArray());
          }
          finally {
            fos.close();
          }
        }

        // The log is named after the database with ".pdb" added, matching the saved file's suffix.
        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
        PlLogInterface log = owner.myReg.inputLog(myDB + ".pdb", bis);
        // The dialog closes only after the log is loaded; on any failure it stays open with the
        // error shown.
        owner.myReg.setCurrentLog(log);
        owner.hide();
      }
      catch (Exception e) {
        cd.abort();
        e.printStackTrace();
        JOptionPane.showMessageDialog(owner, "Error: " + e.getMessage(),
                                      "PDA Download Error",
                                      JOptionPane.ERROR_MESSAGE);
      }
      owner.myJStatus.setText(" ");
    }
  }
}
