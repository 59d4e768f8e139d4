package taldatix.viewer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * A menu item that a module adds through PlRegistryInterface.addCommand.
 */
public abstract class PlMenuCommand extends AbstractAction {
  public PlMenuCommand(String name, char mnemonic) {
    super(name);
    putValue(MNEMONIC_KEY, Integer.valueOf(Character.toUpperCase(mnemonic)));
  }

  // A short description of the menu item
  public abstract String getDescription();

  // Called when the menu item is chosen
  public abstract void Execute();

  public void actionPerformed(ActionEvent event) {
    Execute();
  }
}
