package unnamed;

/**
 * A service's account as MessageStore keeps it, one record per service id. isDefault marks the
 * service that the new message screen selects first.
 */
public final class Credentials {
  public int id;
  public byte type;
  public boolean isDefault;
  public String username;
  public String password;
  public String url;

  public Credentials(int id, byte type, boolean isDefault, String username, String password, String url) {
    this.id = id;
    this.type = type;
    this.isDefault = isDefault;
    this.username = username;
    this.password = password;
    this.url = url;
  }
}
