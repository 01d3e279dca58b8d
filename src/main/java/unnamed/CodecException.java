/*
 * AppException raised by Serializer when reading or writing fails; it carries an optional message.
 */
package unnamed;

public final class CodecException extends AppException {
  public CodecException() {
  }

  public CodecException(String message) {
    super(message);
  }
}
