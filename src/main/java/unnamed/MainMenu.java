/*
 * Main menu whose optional rows, last message and address book, depend on flags read from the
 * parent's settings store. Rows get icons, or none at all if any image fails to load.
 * getSelectedAction turns the visible row index into a fixed action number that skips hidden rows.
 * refresh re-reads the flags and rebuilds the rows, keeping flags and rows in step after settings
 * change.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import dorsatro.ui.Dorsatro;

public final class MainMenu extends List {

    public static final Command exitCommand =
        new Command("Esci", Command.EXIT, 1);

    private boolean hasLastMessage;
    private boolean hasContacts;

    public MainMenu(Dorsatro parent) {
        super("Dorsatro", Choice.IMPLICIT);
        readSettings(parent);
        appendItems();

        addCommand(exitCommand);

        setCommandListener(parent);
    }

    private void readSettings(Dorsatro parent) {
        // Legge la voce in configurazione sull'ultimo messaggio
        hasLastMessage = true;
        try {
            hasLastMessage = parent.settingsStore.isLastMessageInMenu();
        } catch (AppException e) {
        }

        // Legge la voce in configurazione sulla rubrica
        hasContacts = parent.settingsStore.isAddressBookEnabled();
    }

    private void clearItems() {
        // Svuota la lista mediante un ciclo
        for (int i=0, n=size(); i<n; ++i) {
            delete(0);
        }
    }

    /**
     * If any icon fails to load, the rows already added are cleared and every row is added again
     * without images, so icon and plain rows never mix.
     */
    private void appendItems() {
        try {
            // Aggiunge le voci con le icone
            append("Scrivi messaggio", Image.createImage("/scrivi.png"));
            if (hasLastMessage) {
                append("Ultimo messaggio", Image.createImage("/ultimo.png"));
            }
            if (hasContacts) {
                append("Rubrica Dorsatro", Image.createImage("/rubrica.png"));
            }
            append("Setup", Image.createImage("/setup.png"));
            append("Info", Image.createImage("/info.png"));
        } catch (IOException e) {
            // Svuota la lista mediante un ciclo
            clearItems();

            // Aggiunge tutte le voci senza icone
            append("Scrivi messaggio", null);
            if (hasLastMessage) {
                append("Ultimo messaggio", null);
            }
            if (hasContacts) {
                append("Rubrica Dorsatro", null);
            }
            append("Setup", null);
            append("Info", null);
        }
    }

    /**
     * Action numbers: 0 write, 1 last message, 2 address book, 3 setup, 4 info; -1 stays -1 when
     * nothing is selected.
     */
    public synchronized int getSelectedAction() {
        int i = getSelectedIndex();

        // Aggiusta l'indice in caso di voci inattive
        if (!hasLastMessage && i >= 1) {
            i++;
        }
        // Checks the already shifted index: with both rows hidden, visible row 1 (Setup) becomes 2
        // and then 3.
        if (!hasContacts && i >= 2) {
            i++;
        }

        // Valore dell'azione scelta
        return i;
    }

    public void refresh(Dorsatro parent) {
        readSettings(parent);
        clearItems();
        appendItems();
    }

}
