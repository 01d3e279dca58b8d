package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Record store of the services' accounts, looked up by service id. It is opened lazily on first use.
 */
public final class MessageStore {

    // Nome dello store.
    private String storeName;

    // Dichiara lo store.
    private RecordStore store;

    // Crea un vettore per memorizzare la lista degli operatori
    // telefonici supportati con le corrispondenti lunghezze
    // massime dell'sms o procedure specifiche di troncamento del
    // messaggio.
    public Vector operators;

    public MessageStore(String storeName) {
        this.storeName = storeName;

        /*
         * Si inizializza l'array con la lista degli operatori telefonici
         * supportati insieme ai modi di conteggio della lunghezza
         * dell'sms.
         */
        operators = new Vector();
        // The third value is the character limit that remainingChars reads, the fourth the length of
        // the image code. Operator 6 instead uses a computed limit.
        operators.addElement(new ServiceEntry(3, "Rossoalice.it", 627, (byte) 5));
        operators.addElement(new ServiceEntry(9, "Supercasella Tim", 590, (byte) 5));
        operators.addElement(new ServiceEntry(4, "Vodafone.it", 360, (byte) 5));
        operators.addElement(new ServiceEntry(7, "Vodafone mail", 132, (byte) 10));
        operators.addElement(new ServiceEntry(8, "MMS Vodafone", 600, (byte) 10));
        operators.addElement(new ServiceEntry(6, "Tin.it - Virgilio.it", 160, (byte) 10));
    }

    /**
     * Replaces the first record with the same id, or adds a new one. So there is at most one
     * record per id, as long as all writes go through here.
     */
    public synchronized void saveAccount(Credentials account) throws AppException {

        // Se lo store è chiuso tenta l'apertura.
        if (store == null) {
            open();
        }

        // Crea un filtro per cercare l'account
        // con l'identificativo specificato nell'argomento.
        MessageFilter filter = new MessageFilter(account.id, false);
        RecordEnumeration results = null;

        try {
            // Esegue la ricerca con il filtro.
            results = store.enumerateRecords(filter, null, false);

            // Codifica l'account.
            byte[] data = Serializer.encodeService(account);

            // Se l'account con lo stesso identificativo
            // già è presente nello store si sovrascrive il
            // vecchio record.
            if (results.hasNextElement()) {
                // Only the first match is overwritten.
                store.setRecord(results.nextRecordId(), data, 0, data.length);
            } else {
                // Altrimenti si aggiunge un nuovo record.
                store.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            throw new StoreException(e.toString());
        } finally {
            // L'enumeratore va deallocato.
            if (results != null) {
                // The enumeration is destroyed even when the store call fails.
                results.destroy();
            }
        }
    }

    /**
     * Throws AppFailure when no record has this id.
     */
    public synchronized Credentials loadAccount(int id) throws AppException {

        // Se lo store è chiuso tenta l'apertura.
        if (store == null) {
            open();
        }

        // Crea un filtro per cercare l'account
        // con l'identificativo specificato nell'argomento.
        MessageFilter filter = new MessageFilter(id, false);
        RecordEnumeration results = null;

        try {
            // Esegue la ricerca con il filtro.
            results = store.enumerateRecords(filter, null, false);

            // Se non c'è nessuna corrispondenza si solleva
            // una failure.
            if (!results.hasNextElement()) {
                throw new AppFailure();
            }

            // Estrae, decodifica e restituisce l'account che
            // è l'unico presente nello store per ogni
            // identificativo del servizio.
            return Serializer.decodeService(results.nextRecord());
        } catch (RecordStoreException e) {
            throw new StoreException(e.toString());
        } finally {
            // L'enumeratore va deallocato.
            if (results != null) {
                results.destroy();
            }
        }
    }

    /**
     * Clears the default flag on every account and saves each one through saveAccount. saveAccount is
     * synchronized too, which works because Java monitors are reentrant.
     */
    public synchronized void clearDefaults() throws AppException {

        // Se lo store è chiuso tenta l'apertura.
        if (store == null) {
            open();
        }

        RecordEnumeration results = null;
        try {
            // Enumera tutti i record dello store.
            results = store.enumerateRecords(null, null, false);

            // Cicla per ogni record contenuto nello store.
            while (results.hasNextElement()) {
                // Decodifica l'account.
                byte[] data = results.nextRecord();
                Credentials account = Serializer.decodeService(data);

                // Toglie il servizio predefinito.
                account.isDefault = false;

                // Salva l'account
                saveAccount(account);
            }
        } catch (RecordStoreException e) {
            throw new StoreException(e.toString());
        } finally {
            // L'enumeratore va deallocato.
            if (results != null) {
                results.destroy();
            }
        }
    }

    /**
     * Linear search. If ids repeat, the first entry wins. Returns null for an unknown id.
     */
    public ServiceEntry findOperator(int operatorID) {

        // Ricerca sequenziale dell'operatore
        for (int i=0; i<operators.size(); ++i) {
            ServiceEntry entry = (ServiceEntry) operators.elementAt(i);

            // Se trova una corrispondenza
            if (operatorID == entry.id) {
                // Restituisce l'oggetto trovato
                return entry;
            }
        }
        return null;
    }

    /**
     * Any failure is ignored, including a store that was never opened.
     */
    public void close() {
        try {
            // Tenta la chiusura dello store ignorando
            // eventuali eccezioni.
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Apre lo store con caricamento dei dati
    // oppure creazione se non esiste.
    private void open() throws StoreException {
        try {

            // Passing true creates the store if it does not exist.
            store = RecordStore.openRecordStore(storeName, true);

        } catch (RecordStoreException e) {
            throw new StoreException(e.toString());
        }
    }

    /**
     * Returns the characters left for a service. An unknown id returns 160 and ignores
     * currentBytes. For operator 6, with a stored username of 20 chars and currentBytes 10, the result
     * is 157 - 20 - 10 = 127.
     */
    public int remainingChars(int serviceID, int currentBytes) {

        // Lunghezza da calcolare
        int length = 160;

        ServiceEntry entry;
        if ((entry = findOperator(serviceID)) != null) {

            // Se l'operatore utilizza un codice di troncamento
            if (entry.id == 6) {
                try {
                    // Ottiene i caratteri rimasti
                    length = 157 - loadAccount(serviceID).username.length();
                } catch (AppException e) {
                    // If no account is stored under this id, the full 157 is used.
                    length = 157;
                }
            } else {
                // ...altrimenti ottiene il numero massimo di caratteri
                // corrispondente all'id del servizio
                length = entry.maxChars;
            }

            // Sottrae il numero di caratteri
            length -= currentBytes;
        }

        // Restituisce la lunghezza
        return length;
    }

}
