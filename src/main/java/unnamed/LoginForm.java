/*
 * Login screen with a case-sensitivity notice, username and masked password fields, an extra info
 * line and save/back commands. Presses of either command go to the listener given at construction.
 * Setters fill the fields, and getters return whatever the user typed.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import dorsatro.ui.Dorsatro;

public class LoginForm extends Form {

    public static final Command saveCommand =
        new Command("Salva", Command.OK, 1);
    public static final Command backCommand =
        new Command("Indietro", Command.BACK, 2);

    private TextField usernameField;
    private TextField passwordField;

    /**
     * info is shown under the password field; the auto-login subclass passes null for both info
     * and parent.
     */
    public LoginForm(Dorsatro parent, String info) {
        // Costruttore superclasse Form
        super("Login");

        // Informativa
        append(new StringItem("Attenzione: ", "Digita correttamente le maiuscole e le minuscole."));

        // Username
        append(usernameField = new TextField("Username:", null, 50, TextField.ANY));

        // Password
        append(passwordField = new TextField("Password:", null, 50, TextField.ANY | TextField.PASSWORD));

        // Informativa addizionale
        append(new StringItem(null, info));

        // Comandi disponibili
        addCommand(saveCommand);
        // Save is an OK command and back a BACK command, so the device places them on its usual
        // keys.
        addCommand(backCommand);

        // Registra il parent
        setCommandListener(parent);
    }

    public void setUsername(String value) {
        // TextField.setString throws IllegalArgumentException if value is longer than the field's
        // 50-character maximum.
        usernameField.setString(value);
    }

    public void setPassword(String value) {
        passwordField.setString(value);
    }

    public String getUsername() {
        return usernameField.getString();
    }

    public String getPassword() {
        return passwordField.getString();
    }

}
