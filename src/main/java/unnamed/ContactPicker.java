/*
 * Lists stored contacts as "name number" so the user can choose one, keeping contactIds[i] as the
 * id of row i so getSelectedContactId can map the current row back to an id. Unlike the full
 * contact list it offers only add and back commands.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import dorsatro.ui.Dorsatro;

public final class ContactPicker extends List {

    public static final Command addContactCommand =
        new Command("Aggiungi", Command.SCREEN, 1);
    public static final Command backCommand =
        new Command("Indietro", Command.BACK, 2);

    private long[] contactIds;

    public ContactPicker(Dorsatro parent) {
        super("Rubrica Dorsatro", Choice.IMPLICIT);

        // Comandi
        addCommand(addContactCommand);
        addCommand(backCommand);

        // Registra il parent
        setCommandListener(parent);
    }

    public synchronized long getSelectedContactId() {
        int index = getSelectedIndex();

        // -1 covers both a list not yet populated and one with no selection.
        if (contactIds != null && index >= 0 && index < contactIds.length) {
            return contactIds[index];
        }

        return -1;
    }

    public synchronized void populate(AddressStore addressStore, long contactId) throws AppException {
        // Svuota la lista mediante un ciclo
        for (int i=0, n=size(); i<n; ++i) {
            delete(0);
        }

        // Inserisce nella lista i contatti
        contactIds = addressStore.listIds();
        int n;
        if ((n=contactIds.length) > 0) {
            // Starts at 0, so the first row is preselected when no contact has the given id.
            int index = 0;
            for (int i=0; i<n; ++i) {
                Contact c = addressStore.getRecord(contactIds[i]);
                append(c.name + " " + c.number, null);

                // Preseleziona il campo con l'id del contatto specificato
                if (c.id == contactId) {
                    index = i;
                }
            }
            setSelectedIndex(index, true);
        }
    }
}
