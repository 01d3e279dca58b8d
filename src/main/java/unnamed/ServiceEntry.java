package unnamed;

/**
 * An operator offered for sending: maxChars is its character limit and codeLength the length of
 * the image code that it may ask for.
 */
public final class ServiceEntry {
  public int id;
  public String name;
  public int maxChars;
  public byte codeLength;

  public ServiceEntry(int id, String name, int maxChars, byte codeLength) {
    this.id = id;
    this.name = name;
    this.maxChars = maxChars;
    this.codeLength = codeLength;
  }
}
