/*
 * Pairs a number string with a text string in two public fields.
 */
package unnamed;

public final class StringPair {
  public String number;
  public String text;

  public StringPair(String number, String text, int type) {
    this.number = number;
    this.text = text;
  }
}
