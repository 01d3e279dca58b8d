/*
 * A general single-field editor with a note underneath, reused for different settings by passing
 * the title, label, initial text, capacity and TextField constraints. Both commands go to the
 * midlet. The class is not final, so it can be subclassed.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import dorsatro.ui.Dorsatro;

public class TextEntryForm extends Form {
  public static final Command saveCommand = new Command("Salva", Command.OK, 1);
  public static final Command backCommand = new Command("Indietro", Command.BACK, 2);
  private TextField textField;

  public TextEntryForm(Dorsatro midlet, String title, String label, String text, int maxChars, int constraints, String note) {
    super(title);
    this.append(this.textField = new TextField(label, text, maxChars, constraints));
    this.append(new StringItem(null, note));
    this.addCommand(saveCommand);
    this.addCommand(backCommand);
    this.setCommandListener(midlet);
  }

  /**
   * TextField.setString throws IllegalArgumentException when the text exceeds the capacity or
   * breaks the field's constraints.
   */
  public final void setText(String text) {
    this.textField.setString(text);
  }

  public final String getText() {
    return this.textField.getString();
  }
}
