package unnamed;

/**
 * An address book entry. The id finds the record in AddressStore.
 */
public final class Contact {
  public long id;
  public String name;
  public String number;

  public Contact(long id, String name, String number) {
    this.id = id;
    this.name = name;
    this.number = number;
  }
}
