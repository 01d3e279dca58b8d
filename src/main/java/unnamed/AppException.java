package unnamed;

/**
 * The program's checked exception: stores, codecs and forms throw it, and the screens catch it.
 */
public class AppException extends Exception {
  public AppException() {
  }

  public AppException(String message) {
    super(message);
  }
}
