/*
 * Plugs a PDA download command into the viewer's Tools menu. Register reads -port, -baud and
 * -autosave from the arguments into static settings shared by every instance, logs them and adds
 * one command. Execute later builds a ConduitInterface from those settings on first use and shows
 * it.
 */
package taldatix.modules.PlModuleConduit;

import javax.swing.JOptionPane;

import taldatix.viewer.PlMenuCommand;
import taldatix.viewer.PlModule;
import taldatix.viewer.PlRegistryInterface;

// This module should enable a PDA download of the PLOG data to the desktop
public class PlModuleConduit extends PlMenuCommand {
  private static PlRegistryInterface myReg = null;
  private ConduitInterface myConduit = null;
  private static String myPort = "COM1";
  private static long myBaud = 9600;
  private static String myAutoSave = null;
  
  public static void Register(PlRegistryInterface reg, String[] args) throws Exception {
    myReg = reg;

    StringBuffer str = new StringBuffer();
    if (PlModule.getOption(args, "-port", str)) {
      myPort = str.toString();
    }
    myReg.logMessage("PlModuleConduit: Set port to "+myPort);
    if (PlModule.getOption(args, "-baud", str)) {
      // A non-numeric baud value throws NumberFormatException out of Register.
      myBaud = Long.parseLong(str.toString());
    }
    myReg.logMessage("PlModuleConduit: Set baud rate to "+myBaud);
    if (PlModule.getOption(args, "-autosave", str)) {
      myAutoSave = str.toString();
    }

    PlModuleConduit module = new PlModuleConduit();
    myReg.addCommand(module, "Tools", null, false);
  }
  
  public static void Unregister(PlRegistryInterface reg) {
  }
  
  public PlModuleConduit() {
    super("PDA Download", 'p');
  }
  
  // A short description of the menu item
  public String getDescription() {
    return "Download logs from PDA";
  }
  
  // Called when done clicking on menu item
  public void Execute() {
    try {
      // The interface is built once and reused on later clicks.
      if (myConduit == null)
        myConduit = new ConduitInterface(myReg, myPort, myBaud, myAutoSave);
      myConduit.show();
    } catch(Exception ex) {
      ex.printStackTrace();
      // Dropping the failed interface makes the next click try to build it again.
      myConduit = null;
      JOptionPane.showMessageDialog(myReg.getFrame(), "Error: "+ex.getMessage(), "PDA Download Error", JOptionPane.ERROR_MESSAGE);	
    }
  }
}
