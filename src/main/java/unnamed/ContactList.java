/*
 * Lists every stored contact as "name number" and maps the selected row back to a contact id
 * through a parallel array. populate rebuilds the rows and the id array together, so row i holds
 * contactIds[i], and getSelectedContactId reads that mapping. Both methods synchronize on the
 * list, so a lookup never sees a half-built list. Edit and delete commands are offered only while
 * there is at least one row.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import dorsatro.ui.Dorsatro;

public final class ContactList extends List {

    public static final Command editCommand =
        new Command("Modifica", Command.OK, 1);
    public static final Command deleteCommand =
        new Command("Cancella", Command.SCREEN, 2);
    public static final Command addContactCommand =
        new Command("Aggiungi", Command.SCREEN, 3);
    public static final Command backCommand =
        new Command("Indietro", Command.BACK, 4);
    public static final Command importCommand =
        new Command("Importa da file", Command.SCREEN, 5);

    private long[] contactIds;

    public ContactList(Dorsatro parent) {
        super("Rubrica Dorsatro", Choice.IMPLICIT);

        // Comandi
        addCommand(addContactCommand);
        addCommand(backCommand);
        addCommand(importCommand);

        // Registra il parent
        setCommandListener(parent);
    }

    public synchronized long getSelectedContactId() {
        int index = getSelectedIndex();

        // Returns -1 when populate has not run yet or no row is selected, since getSelectedIndex
        // gives -1 on an empty list.
        if (contactIds != null && index >= 0 && index < contactIds.length) {
            return contactIds[index];
        }

        return -1;
    }

    public synchronized void populate(AddressStore addressStore, long contactId) throws AppException {
        // Svuota la lista mediante un ciclo
        for (int i=0, n=size(); i<n; ++i) {
            // Deleting index 0 n times empties the list, because each delete shifts the remaining
            // rows up.
            delete(0);
        }

        // Elimina i comandi di modifica e cancellazione
        removeCommand(editCommand);
        // Removed first so they stay off when the store turns out to be empty; they are added back
        // below only when rows exist.
        removeCommand(deleteCommand);

        // Inserisce nella lista i contatti
        contactIds = addressStore.listIds();
        int n;
        if ((n=contactIds.length) > 0) {
            int index = 0;
            for (int i=0; i<n; ++i) {
                Contact c = addressStore.getRecord(contactIds[i]);
                append(c.name + " " + c.number, null);

                // Preseleziona il campo con l'id del contatto specificato
                if (c.id == contactId) {
                    // If no contact has contactId, for example -1, index stays 0 and the first row
                    // is selected.
                    index = i;
                }
            }
            setSelectedIndex(index, true);

            // Aggiunge i comandi di modifica e cancellazione
            addCommand(editCommand);
            addCommand(deleteCommand);
        }
    }
}
