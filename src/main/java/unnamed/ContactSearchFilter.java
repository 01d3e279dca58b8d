/*
 * Decodes stored contact records so a record enumeration can select them by id, name or number and
 * order them by name.
 */
package unnamed;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;

public final class ContactSearchFilter implements RecordFilter, RecordComparator {

    private long id;
    private String name;
    private String number;

    public ContactSearchFilter(long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public boolean matches(byte[] data) {
        Contact contact = null;
        try {
            // Estrae il record.
            contact = Serializer.decodeAddress(data);
        } catch (CodecException e) {
            // Records that fail to decode are never selected.
            return false;
        }

        // The criteria are alternatives: a record matches if any criterion that is set equals its
        // field. Id 0 and null strings count as unset, so with none set nothing matches.
        if (id != 0 && contact.id == id) {
            return true;
        } else if (name != null && name.equals(contact.name)) {
            return true;
        } else if (number != null && number.equals(contact.number)) {
            return true;
        }
        return false;
    }

    public int compare(byte[] data1, byte[] data2) {
        Contact contact1 = null;
        Contact contact2 = null;

        try {
            // Estrae i record
            contact1 = Serializer.decodeAddress(data1);
            contact2 = Serializer.decodeAddress(data2);
        } catch (CodecException e) {
            // A decode failure ranks the pair as equivalent instead of aborting the enumeration.
            return RecordComparator.EQUIVALENT;
        }

        // Confronta i nomi
        String s1 = contact1.name;
        String s2 = contact2.name;
        // compareTo orders by UTF-16 code units, so uppercase sorts first: "Zoe" precedes "anna".
        int diff = s1.compareTo(s2);

        if (diff < 0) {
            return RecordComparator.PRECEDES;
        } else if (diff > 0) {
            return RecordComparator.FOLLOWS;
        } else {
            return RecordComparator.EQUIVALENT;
        }
    }
}
