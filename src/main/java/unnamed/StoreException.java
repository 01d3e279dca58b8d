package unnamed;

/**
 * A record store failed; the message carries the RecordStoreException text.
 */
public final class StoreException extends AppException {
  public StoreException(String message) {
    super(message);
  }
}
