package unnamed;

import javax.microedition.rms.RecordFilter;

/**
 * Selects messages by id. An id of -1 selects by the sent flag instead.
 */
public final class MessageFilter implements RecordFilter {
    private int id;
    private boolean flag;

    public MessageFilter(int id, boolean flag) {
        this.id = id;
        this.flag = flag;
    }

    public boolean matches(byte[] data) {
        Credentials message = null;
        try {
            // Estrae il messaggio.
            message = Serializer.decodeService(data);
        } catch (CodecException e) {
            // Records that cannot be decoded never match.
            return false;
        }

        if (id != -1) {
            // When an id is given, the flag is ignored.
            return (message.id == id);
        } else {
            return (flag == message.isDefault);
        }
    }
}
