/*
 * An enable/disable toggle for the character counter, with a note below it. The integer passed in
 * is mapped onto the two options, and getSetting maps the selection back onto the same scale. The
 * midlet passed in receives both commands.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import dorsatro.ui.Dorsatro;

public final class SmsCounterForm extends Form {
  public static final Command saveCommand = new Command("Salva", Command.OK, 1);
  public static final Command backCommand = new Command("Indietro", Command.BACK, 2);
  private ChoiceGroup optionGroup;

  public SmsCounterForm(Dorsatro midlet, int setting) {
    super("Contacaratteri");
    String[] options = new String[]{"Abilitato", "Disabilitato"};
    this.append(this.optionGroup = new ChoiceGroup("", Choice.EXCLUSIVE, options, null));
    this.applySetting(setting);
    this.addCommand(saveCommand);
    this.addCommand(backCommand);
    this.setCommandListener(midlet);
  }

  /**
   * A setting of 1 selects "Abilitato"; any other value selects "Disabilitato". The help note is
   * also appended here, so each call adds another note; the constructor calls it once.
   */
  private void applySetting(int setting) {
    boolean[] selections = new boolean[]{true, true};
    if (setting == 1) {
      selections[0] = true;
      selections[1] = false;
    } else {
      selections[0] = false;
      selections[1] = true;
    }

    this.optionGroup.setSelectedFlags(selections);
    this.append(new StringItem(null, "Il contacaratteri permette di visualizzare il numero di caratteri digitati durante la creazione di un nuovo SMS. In alcuni modelli (es nokia serie 60) il contacaratteri non è necessario perché il telefono ne crea uno automaticamente. In questi casi, o se si verificano problemi durante la scrittura del messaggio, si consiglia di impostare questa opzione su: 'Disabilitato'."));
  }

  /**
   * Returns 1 when the first option is selected, otherwise 0, so the values 0 and 1 round-trip
   * through applySetting unchanged.
   */
  public final int getSetting() {
    return this.optionGroup.isSelected(0) ? 1 : 0;
  }
}
