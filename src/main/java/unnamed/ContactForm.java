package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import dorsatro.ui.Dorsatro;

/**
 * Form for a contact's name, at most 30 characters, and phone number, at most 14.
 */
public class ContactForm extends Form {

    public static final Command saveCommand =
        new Command("Salva", Command.OK, 1);
    public static final Command backCommand =
        new Command("Indietro", Command.BACK, 2);

    // Nome.
    private TextField nameField;

    // Numero di telefono.
    private TextField numberField;

    public ContactForm(Dorsatro parent) {
        // Crea la finestra di dialogo
        super("Nuovo");

        // Aggiunge i campi di testo al form
        append(nameField = new TextField("Nome:", null, 30, TextField.ANY));
        // PHONENUMBER restricts input to phone-number characters.
        append(numberField = new TextField("Numero:", null, 14, TextField.PHONENUMBER));

        // Comandi fissi
        addCommand(saveCommand);
        addCommand(backCommand);

        // Registra il parent
        setCommandListener(parent);
    }

    /**
     * Switches the title from "Nuovo" to "Modifica" and fills both fields.
     */
    public final void loadContact(Contact contact) throws AppException {

        // Titolo
        setTitle("Modifica");

        // Imposta i campi della form
        nameField.setString(contact.name);
        numberField.setString(contact.number);
    }

    public final String getName() {
        return nameField.getString();
    }

    public final String getNumber() {
        return numberField.getString();
    }
}
