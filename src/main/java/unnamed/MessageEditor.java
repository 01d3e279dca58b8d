/*
 * SMS text editor whose length limit is the message store's limit for the chosen service, capped
 * by what the platform TextBox accepts. The constructor trims the initial text to that limit and
 * sets the title to a length/limit counter or a fixed label. maxLength is public so the title
 * updater can read the limit.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import dorsatro.ui.Dorsatro;

public final class MessageEditor extends TextBox {

    public static final Command sendCommand =
            new Command("Invia", Command.OK, 1);
    public static final Command clearTextCommand =
            new Command("Cancella testo", Command.SCREEN, 2);
    public static final Command lastMessageCommand =
            new Command("Ultimo messaggio", Command.SCREEN, 2);
    public static final Command backCommand =
            new Command("Indietro", Command.BACK, 4);

    public int maxLength = 160;

    public MessageEditor(Dorsatro parent, ServiceEntry serviceEntry,
                         String text, MessageStore messageStore,
                         boolean lastMessageEnabled, boolean counterEnabled) {

        // Inizializza un campo editabile con titolo vuoto e testo vuoto
        super("", "", 1, TextField.ANY);

        // Definisce la lunghezza massima all'interno del campo
        maxLength = messageStore.remainingChars(serviceEntry.id, 0);
        int size;

        // setMaxSize returns the capacity actually granted, which may be smaller: asking 627 on a
        // device allowing 500 leaves maxLength at 500.
        if ((size = setMaxSize(maxLength)) < maxLength) {
            maxLength = size;
        }

        // Imposta la lunghezza del testo da mostrare
        try {
            // A null text throws here and the catch leaves the box empty.
            if (text.length() > maxLength) {
                setString(text.substring(0, maxLength));
            } else {
                setString(text);
            }
        } catch (Exception e) {
        }

        // Imposta il campo del titolo
        if (counterEnabled) {
            // Example: 40 characters with a 160 limit gives the title "40/160".
            setTitle(getString().length() + "/" + maxLength);
        } else {
            setTitle("Testo SMS:");
        }

        // Aggiunge i comandi specificati
        addCommand(sendCommand);
        addCommand(clearTextCommand);
        if (lastMessageEnabled) {
            addCommand(lastMessageCommand);
        }
        addCommand(backCommand);

        // Registra il parent
        setCommandListener(parent);
    }

    public String getText() {
        return getString();
    }

    public void setText(String text) {
        // Applies the same truncation as the constructor, so setString never gets more than the
        // capacity.
        setString(text.length() > maxLength ? text.substring(0, maxLength) : text);
    }
}
