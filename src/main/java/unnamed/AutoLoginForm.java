/*
 * Adds a one-option Default checkbox to the login form; callers set and read its single flag, and
 * the fields and commands come from the superclass.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;

import dorsatro.ui.Dorsatro;

public final class AutoLoginForm extends LoginForm {

    private ChoiceGroup defaultChoice;

    public AutoLoginForm(Dorsatro parent) {
        // Passes null as both listener and info text, so the real listener is registered below
        // instead.
        super(null, null);

        String[] es = { "Default" };
        append(defaultChoice = new ChoiceGroup("", Choice.MULTIPLE, es, null));

        // Registra il parent
        setCommandListener(parent);
    }

    public void setDefaultSelected(boolean value) {
        boolean[] flags = { value };
        defaultChoice.setSelectedFlags(flags);
    }

    public boolean isDefaultSelected() {
        return defaultChoice.isSelected(0);
    }

}
