package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Settings kept as one record per field. The ids are 1 to 4 for ints (address book flag, character
 * counter, count of messages sent, last message mode) and 5 to 9 for strings (username, password,
 * signature, last message, last recipient).
 */
public final class SettingsStore {

    // Dichiara il nome dello store.
    private String storeName;

    // Dichiara lo store.
    private RecordStore store;

    /**
     * Costruttore.
     *
     */
    public SettingsStore(String storeName) {
        this.storeName = storeName;
    }

    /**
     * Legge un dato di tipo intero dalla memoria.
     *
     */
    private synchronized int readInt(int field) throws AppException {

        // Se lo store è chiuso adesso tenta la riapertura.
        if (store == null) {
            open();
        }

        try {
            // Controlla se il record è presente.
            if (field > store.getNumRecords()) {
                // A field past the last record reads as 0 instead of failing. This check assumes
                // the record ids run from 1 with no gaps, which holds because open only adds
                // records and nothing here deletes them.
                return 0;
            }

            // Legge la relativa porzione di memoria.
            byte[] data = store.getRecord(field);

            // Decodifica il valore e lo restituisce.
            return Serializer.decodeInt(data);
        } catch (RecordStoreException e) {
            throw new StoreException(e.toString());
        }
    }

    /**
     * Scrive un dato di tipo intero in memoria.
     *
     */
    private synchronized void writeInt(int field, int value) throws AppException {
        // Se lo store è chiuso adesso tenta la riapertura.
        if (store == null) {
            open();
        }

        try {
            // Codifica il valore da scrivere.
            byte[] data = Serializer.encodeInt(value);

            // Controlla se il record è presente
            if (field > store.getNumRecords()) {
                // A missing field is never created on write. Only open adds records.
                throw new StoreException("Record non presente");
            }

            // Scrive nella porzione relativa nello store il nuovo valore.
            store.setRecord(field, data, 0, data.length);
        } catch (RecordStoreException e) {
            throw new StoreException(e.toString());
        }
    }

    /**
     * Legge un dato di tipo stringa dalla memoria.
     *
     */
    private synchronized String readString(int field) throws AppException {
        // Se lo store è chiuso adesso tenta la riapertura.
        if (store == null) {
            open();
        }

        try {
            // Controlla se il record è presente.
            if (field > store.getNumRecords()) {
                // A field past the last record reads as an empty string.
                return "";
            }

            // Legge la relativa porzione di memoria.
            byte[] data = store.getRecord(field);

            // Decodifica e restituisce il valore.
            return Serializer.decodeString(data);
        } catch (RecordStoreException e) {
            throw new StoreException(e.toString());
        }
    }

    /**
     * Scrive un dato di tipo stringa in memoria.
     *
     */
    private synchronized void writeString(int field, String value) throws AppException {
        // Se lo store è chiuso adesso tenta la riapertura.
        if (store == null) {
            open();
        }

        try {
            // Codifica il valore da scrivere.
            byte[] data = Serializer.encodeString(value);

            // Controlla se il record è presente.
            if (field > store.getNumRecords()) {
                throw new StoreException("Record non presente");
            }

            // Scrive nella porzione relativa nello store il nuovo valore.
            store.setRecord(field, data, 0, data.length);
        } catch (RecordStoreException e) {
            throw new StoreException(e.toString());
        }
    }

    /**
     * Dichiara se è attivata l'opzione della rubrica.
     *
     */
    public boolean isAddressBookEnabled() {
        try {

            // Any value other than 1 means disabled.
            return (getAddressBookFlag() == 1);
        } catch (AppException e) {
            // If the flag cannot be read, the address book counts as enabled.
            return true;
        }
    }

    /**
     * Ottiene l'impostazione del campo.
     *
     */
    public int getAddressBookFlag() throws AppException {
        return readInt(1);
    }

    /**
     * Imposta il campo.
     *
     */
    public void setAddressBookFlag(int n) throws AppException {
        writeInt(1, n);
    }

    /**
     * Ottiene l'impostazione del campo.
     *
     */
    public int getCharCounter() throws AppException {
        return readInt(2);
    }

    /**
     * Imposta il campo.
     *
     */
    public void setCharCounter(int n) throws AppException {
        writeInt(2, n);
    }

    /**
     * Ottiene l'impostazione del campo.
     *
     */
    public int getSentCount() throws AppException {
        return readInt(3);
    }

    /**
     * Imposta il campo.
     *
     */
    public void setSentCount(int n) throws AppException {
        writeInt(3, n);
    }

    /**
     * Ottiene l'impostazione del campo.
     *
     */
    public String getUsername() throws AppException {
        return readString(5);
    }

    /**
     * Imposta il campo.
     *
     */
    public void setUsername(String username) throws AppException {
        writeString(5, username);
    }

    /**
     * Ottiene l'impostazione del campo.
     *
     */
    public String getPassword() throws AppException {
        return readString(6);
    }

    /**
     * Imposta il campo.
     *
     */
    public void setPassword(String password) throws AppException {
        writeString(6, password);
    }

    /**
     * Ottiene l'impostazione del campo.
     *
     */
    public String getSignature() throws AppException {
        return readString(7);
    }

    /**
     * Imposta il campo.
     *
     */
    public void setSignature(String signature) throws AppException {
        writeString(7, signature);
    }

    /**
     * Ottiene l'impostazione del campo.
     *
     */
    public String getLastMessage() throws AppException {
        return readString(8);
    }

    /**
     * Imposta il campo.
     *
     */
    public void setLastMessage(String text) throws AppException {
        writeString(8, text);
    }

    /**
     * Ottiene l'impostazione del campo.
     *
     */
    public String getLastRecipient() throws AppException {
        return readString(9);
    }

    /**
     * Imposta il campo.
     *
     */
    public void setLastRecipient(String number) throws AppException {
        writeString(9, number);
    }

    /**
     * Ottiene l'impostazione del campo.
     *
     */
    public int getMode() throws AppException {
        return readInt(4);
    }

    /**
     * Imposta il campo.
     *
     */
    public void setMode(int n) throws AppException {
        writeInt(4, n);
    }

    /**
     * Dichiara se è attivata l'opzione di salvataggio dell'ultimo
     * messaggio scritto.
     *
     */
    public boolean isLastMessageInMenu() throws AppException {
        // Mode 0 enables both this and the editor's command, mode 1 enables only this. The mode is
        // read from the store on each call.
        return (getMode() == 0 || getMode() == 1);
    }

    /**
     * Dichiara se l'ultimo messaggio si recupera dalla scrittura del testo.
     *
     */
    public boolean isLastMessageInEditor() throws AppException {
        // Mode 0 or 2. Mode 1 keeps the last message in the main menu only.
        return (getMode() == 0 || getMode() == 2);
    }

    /**
     * Read failures count as false.
     */
    public boolean isCharCounterEnabled() {
        try {
            return (getCharCounter() == 1);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Chiude lo store.
     *
     */
    public synchronized void close() {
        try {
            // Tenta la chiusura dello store ignorando
            // eventuali eccezioni.
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // The next read or write opens it again.
        store = null;
    }

    /**
     * Caricamento dei dati.
     *
     */
    private void open() throws StoreException {
        // Creates the store if it is missing.
        try {
            // Apre lo store con possibile creazione
            store = RecordStore.openRecordStore(storeName, true);
        } catch (RecordStoreException e) {
            throw new StoreException(e.toString());
        }

        try {
            // Controlla se lo store è stato appena creato.
            if (store.getNumRecords() == 0) {
                // Crea e scrive dati predefiniti nei record
                byte[] data = Serializer.encodeInt(0);
                // These adds must stay in this order. Record ids are assigned in sequence, so
                // these four become the int fields 1 to 4, all set to 0.
                store.addRecord(data, 0, data.length);
                store.addRecord(data, 0, data.length);
                store.addRecord(data, 0, data.length);
                store.addRecord(data, 0, data.length);

                data = Serializer.encodeString("");
                // Ids 5 to 9 become the string fields, each an empty string. Seeding happens only
                // when the store has no records.
                store.addRecord(data, 0, data.length);
                store.addRecord(data, 0, data.length);
                store.addRecord(data, 0, data.length);
                store.addRecord(data, 0, data.length);
                store.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            throw new StoreException(e.toString());
        } catch (AppException e) {
            throw new StoreException(e.toString());
        }
    }
}
