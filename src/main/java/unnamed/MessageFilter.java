package unnamed;

import javax.microedition.rms.RecordFilter;

/**
 * Selects accounts by service id. An id of -1 selects by the default flag instead.
 */
public final class MessageFilter implements RecordFilter {
    private int id;
    private boolean isDefault;

    public MessageFilter(int id, boolean isDefault) {
        this.id = id;
        this.isDefault = isDefault;
    }

    public boolean matches(byte[] data) {
        Credentials account = null;
        try {
            // Estrae l'account.
            account = Serializer.decodeService(data);
        } catch (CodecException e) {
            // Records that cannot be decoded never match.
            return false;
        }

        if (id != -1) {
            // When an id is given, the default flag is ignored.
            return (account.id == id);
        } else {
            return (isDefault == account.isDefault);
        }
    }
}
