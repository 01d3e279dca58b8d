/*
 * Text entry screen for the e-mail address the user registered with, plus a Default checkbox.
 * setEmail and getEmail delegate to the superclass text accessors.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import dorsatro.ui.Dorsatro;

public final class EmailInputForm extends TextEntryForm {

    private ChoiceGroup defaultChoice;

    public EmailInputForm(Dorsatro parent) {
        // Constructor of the superclass
        super(parent, "E-mail", "Indirizzo e-mail", null,
              50, TextField.ANY, "");

        // Information
        append(new StringItem(null, "Devi inserire l'indirizzo e-mail con cui"
                              + " ti sei registrato sul sito www.190.it."));

        String[] es = { "Default" };
        // A MULTIPLE group with one option behaves as a single checkbox, read back at index 0.
        append(defaultChoice = new ChoiceGroup("", Choice.MULTIPLE, es, null));

        // Registra il parent
        setCommandListener(parent);
    }

    public void setDefaultSelected(boolean value) {
        boolean[] flags = { value };
        // setSelectedFlags needs an array exactly as long as the group, hence one element for the
        // one option.
        defaultChoice.setSelectedFlags(flags);
    }

    public boolean isDefaultSelected() {
        return defaultChoice.isSelected(0);
    }

    public void setEmail(String value) {
        super.setText(value);
    }

    public String getEmail() {
        return super.getText();
    }

}
