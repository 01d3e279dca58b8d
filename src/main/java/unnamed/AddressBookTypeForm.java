/*
 * Lets the user choose between two address book modes in an exclusive choice, with a help note
 * below it. The integer passed in is mapped onto the two options when the form is built, and
 * getType maps the current selection back onto the same scale. The midlet passed in receives both
 * commands.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import dorsatro.ui.Dorsatro;

public final class AddressBookTypeForm extends Form {
  public static final Command saveCommand = new Command("Salva", Command.OK, 1);
  public static final Command backCommand = new Command("Indietro", Command.BACK, 2);
  private ChoiceGroup typeGroup;

  public AddressBookTypeForm(Dorsatro midlet, int fieldType) {
    super("Tipo di rubrica");
    String[] typeNames = new String[]{"Ultimi numeri", "Nuovo numero"};
    // EXCLUSIVE keeps exactly one option selected.
    this.append(this.typeGroup = new ChoiceGroup("", Choice.EXCLUSIVE, typeNames, null));
    this.applyType(fieldType);
    this.append(new StringItem(null, "La scelta del tipo di rubrica da utilizzare dipende dal tuo cellulare. SOLO in alcuni modelli (es nokia serie 60) settando \"Nuovo numero\" è possible accedere direttamente alla rubrica della sim e del telefono. Se il tuo cellulare non ti fa accedere alla sim devi impostare \"Ultimi numeri\" per poter utilizzare la rubrica di Dorsatro."));
    this.addCommand(saveCommand);
    this.addCommand(backCommand);
    this.setCommandListener(midlet);
  }

  /**
   * A fieldType of 0 selects the second option; any other value selects the first. The flags start
   * as all true, but both slots are always overwritten, so exactly one option ends up set.
   */
  private void applyType(int fieldType) {
    boolean[] typeFlags = new boolean[]{true, true};
    if (fieldType == 0) {
      typeFlags[0] = false;
      typeFlags[1] = true;
    } else {
      typeFlags[0] = true;
      typeFlags[1] = false;
    }

    this.typeGroup.setSelectedFlags(typeFlags);
  }

  public final int getType() {
    // Inverts applyType: first option gives 1, second gives 0. A form built with 0 and left
    // unchanged returns 0; one built with 5 returns 1.
    return this.typeGroup.isSelected(0) ? 1 : 0;
  }
}
