/*
 * Main window: the constructor builds File > Open and the table, then lets the RX7 and Conduit
 * modules register commands, input filters and parameter defaults. Open hands the chosen file to
 * the first input filter whose extensions match and shows the returned log as a table. Menus are
 * found or created by name, so modules share them. Input filters sit in two parallel vectors whose
 * indexes must stay aligned.
 */
package taldatix.viewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

import taldatix.modules.PlModuleConduit.PlModuleConduit;
import taldatix.modules.PlModuleRX7.PlModuleRX7;

/**
 * The viewer's main window: it registers the modules, opens logs through their input filters and
 * shows the current log as a table.
 */
public class PlViewer extends JFrame implements PlRegistryInterface {
  /**
   * Property root for getProperties; the parameter set is put under it before any module
   * registers.
   */
  private PlPropertySet myProperties = new PlPropertySet("properties");
  // The input filters and, at the same index, the file filter of their extensions
  private Vector myInputFilters = new Vector();
  private Vector myFileFilters = new Vector();
  private JTable myTable = new JTable();

  public static void main(String[] args) throws Exception {
    new PlViewer(args).setVisible(true);
  }

  // Builds the window and registers the modules with the command-line options
  public PlViewer(String[] args) throws Exception {
    super("Log Viewer");
    setDefaultCloseOperation(EXIT_ON_CLOSE);
    setJMenuBar(new JMenuBar());
    JMenuItem open = new JMenuItem("Open...", 'O');
    open.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        openFile();
      }
    });
    getMenu("File").add(open);
    getContentPane().add(new JScrollPane(myTable));
    setSize(800, 500);

    // The modules add their parameter defaults to this set
    myProperties.addProperty(new PlPropertySet("parameter"));
    // Modules parse their options from args here, so a malformed option throws out of this
    // constructor, as a non-numeric baud does.
    PlModuleRX7.Register(this, args);
    PlModuleConduit.Register(this, args);
  }

  /**
   * Returns the first menu whose text matches exactly, or else a new one appended to the bar.
   */
  private JMenu getMenu(String name) {
    JMenuBar bar = getJMenuBar();
    for (int i = 0; i < bar.getMenuCount(); i++)
      if (bar.getMenu(i).getText().equals(name))
        return bar.getMenu(i);
    return bar.add(new JMenu(name));
  }

  private void openFile() {
    JFileChooser chooser = new JFileChooser();
    for (int i = 0; i < myFileFilters.size(); i++)
      chooser.addChoosableFileFilter((FileNameExtensionFilter) myFileFilters.get(i));
    if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
      return;
    File file = chooser.getSelectedFile();
    try {
      FileInputStream fis = new FileInputStream(file);
      // The stream is closed even when the filter throws; the exception then reaches the catch and
      // is shown in a dialog.
      try {
        setCurrentLog(inputLog(file.getName(), fis));
      } finally {
        fis.close();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      JOptionPane.showMessageDialog(this, "Error: " + ex.getMessage(), "Open Error",
                                    JOptionPane.ERROR_MESSAGE);
    }
  }

  public void logMessage(String message) {
    System.out.println(message);
  }

  public void addCommand(PlMenuCommand command, String menu, Object unused, boolean unusedFlag) {
    command.putValue(Action.SHORT_DESCRIPTION, command.getDescription());
    getMenu(menu).add(command);
  }

  public JFrame getFrame() {
    return this;
  }

  public PlPropertySet getProperties() {
    return myProperties;
  }

  /**
   * The first match in registration order wins; FileNameExtensionFilter compares extensions
   * case-insensitively, so run.PDB and run.pdb reach the same filter.
   */
  public PlLogInterface inputLog(String fileName, InputStream is) throws Exception {
    for (int i = 0; i < myInputFilters.size(); i++)
      if (((FileNameExtensionFilter) myFileFilters.get(i)).accept(new File(fileName)))
        return ((PlInputFilter) myInputFilters.get(i)).inputLog(is);
    throw new Exception("No input filter for " + fileName);
  }

  // Shows the log as a table, one column per label and one row per sample
  public void setCurrentLog(final PlLogInterface log) {
    setTitle("Log Viewer - " + log.getLogName());
    // The model reads the log on each call instead of copying it.
    myTable.setModel(new AbstractTableModel() {
      public int getColumnCount() {
        return log.getLabels().length;
      }

      public String getColumnName(int column) {
        return log.getLabels()[column];
      }

      public int getRowCount() {
        // Rows follow column 0; a log without labels shows none instead of reading an absent
        // column. Every other column must hold at least as many samples as column 0.
        return log.getLabels().length == 0 ? 0 : log.getSamples(0).length;
      }

      public Object getValueAt(int row, int column) {
        return Float.valueOf(log.getSamples(column)[row]);
      }
    });
  }

  /**
   * Both vectors grow together, so index i names the same filter in each.
   */
  public void addInputFilter(PlInputFilter filter, String[] extensions, String description) {
    myInputFilters.add(filter);
    myFileFilters.add(new FileNameExtensionFilter(description, extensions));
  }
}
