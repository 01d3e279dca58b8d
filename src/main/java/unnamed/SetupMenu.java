/*
 * A fixed six-entry settings menu whose entries the listener tells apart by the index from
 * getSelection. The insert order 0 to 5 is therefore what the listener depends on, and reordering
 * entries changes which setting each index opens.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import dorsatro.ui.Dorsatro;

public final class SetupMenu extends List {
  public static final Command editCommand = new Command("Modifica", Command.OK, 1);
  public static final Command backCommand = new Command("Indietro", Command.BACK, 2);

  public SetupMenu(Dorsatro midlet) {
    super("Setup", Choice.IMPLICIT);
    this.addCommand(editCommand);
    this.addCommand(backCommand);
    this.insert(0, "Servizi", null);
    this.insert(1, "Login su Dorsatro", null);
    this.insert(2, "Tipo di rubrica", null);
    this.insert(3, "Contacaratteri", null);
    this.insert(4, "Firma", null);
    this.insert(5, "Ultimo messaggio", null);
    this.setCommandListener(midlet);
  }

  public final int getSelection() {
    return this.getSelectedIndex();
  }

  /**
   * Selects the given index, for instance to restore the earlier position when the menu is shown
   * again.
   */
  public final void setSelection(int index) {
    this.setSelectedIndex(index, true);
  }
}
