package unnamed;

/**
 * Plain holder; operatorType is stored in type.
 */
public final class ServiceEntry {
  public int id;
  public String name;
  public int index;
  public byte type;

  public ServiceEntry(int id, String name, int index, byte operatorType) {
    this.id = id;
    this.name = name;
    this.index = index;
    this.type = operatorType;
  }
}
