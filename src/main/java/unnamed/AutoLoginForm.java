package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;

import dorsatro.ui.Dorsatro;

public final class AutoLoginForm extends LoginForm {

    private ChoiceGroup autoLoginChoice;

    public AutoLoginForm(Dorsatro parent) {
        // Both arguments are null, so the info item is empty. The listener set by LoginForm is
        // replaced below.
        super(null, null);

        String[] es = { "Default" };
        append(autoLoginChoice = new ChoiceGroup("", Choice.MULTIPLE, es, null));

        // Registra il parent
        setCommandListener(parent);
    }

    public void setAutoLogin(boolean value) {
        boolean[] flags = { value };
        autoLoginChoice.setSelectedFlags(flags);
    }

    public boolean isAutoLogin() {
        // The single checkbox is at index 0.
        return autoLoginChoice.isSelected(0);
    }

}
