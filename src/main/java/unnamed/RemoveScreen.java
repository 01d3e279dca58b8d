/*
 * A ContactForm that also offers a delete command.
 */
package unnamed;

import javax.microedition.lcdui.Command;

import dorsatro.ui.Dorsatro;

public final class RemoveScreen extends ContactForm {
  public static final Command deleteCommand = new Command("Cancella", Command.SCREEN, 3);

  public RemoveScreen(Dorsatro midlet) {
    super(midlet);
    this.addCommand(deleteCommand);
  }
}
