package unnamed;

public final class StringPair {
  public String first;
  public String second;

  /**
   * The type argument is accepted but never stored.
   */
  public StringPair(String first, String second, int type) {
    this.first = first;
    this.second = second;
  }
}
