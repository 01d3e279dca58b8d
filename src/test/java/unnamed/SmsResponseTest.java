/*
 * Checks how SmsResponse.parseResponse reads gateway answers. Status 20 yields the remaining
 * count, the new-version flag and a notice. Status 100 yields the server id, session key and image
 * URL. Malformed answers set status 15, and empty or null ones set 14.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** How the gateway's answer is read: the status before the first '_', then '_'-ended arguments. */
public class SmsResponseTest {

  static SmsResponse parse(String answer) {
    SmsResponse response = new SmsResponse();
    response.parseResponse(answer);
    return response;
  }

  @Test
  public void sentAnswerCarriesRemainingFlagsAndNotice() {
    SmsResponse full = parse("20_42_1_Novit\u00e0 sul sito_");
    assertEquals(20, full.statusCode);
    assertEquals(42, full.remaining);
    assertTrue(full.newVersion);
    assertEquals("Novit\u00e0 sul sito", full.notice);

    // Only flag 1 sets newVersion; here 2 leaves it false, and no fourth argument means no notice.
    SmsResponse plain = parse("20_7_2_");
    assertEquals(7, plain.remaining);
    assertFalse(plain.newVersion);
    assertFalse(plain.hasNotice());

    SmsResponse bare = parse("20_");
    assertEquals(20, bare.statusCode);
    assertFalse(bare.hasRemaining());

    // A non-numeric count leaves hasRemaining false.
    assertFalse(parse("20_molti_x_").hasRemaining());
    // An argument without its closing '_' is not read.
    assertFalse(parse("20_5").hasRemaining());
  }

  @Test
  public void imageCodeAnswerNeedsIdKeyAndUrl() {
    SmsResponse image = parse("100_17_k3y_http://m.smsapp.example/i.php?w=17_");
    assertEquals(100, image.statusCode);
    assertEquals(17L, image.serverId);
    assertEquals("k3y", image.sessionKey);
    assertEquals("http://m.smsapp.example/i.php?w=17", image.imageUrl);

    // An image answer needs exactly a numeric id, a key and a non-empty URL. A missing URL, an
    // empty URL, an extra argument or a non-numeric id all give 15.
    assertEquals(15, parse("100_17_k3y_").statusCode);
    assertEquals(15, parse("100_17_k3y__").statusCode);
    assertEquals(15, parse("100_17_k3y_url_extra_").statusCode);
    assertEquals(15, parse("100_id_k3y_url_").statusCode);
  }

  @Test
  public void statusHasTwoOrThreeDigitsElseTheAnswerIsMalformed() {
    assertEquals(66, parse("66_").statusCode);
    assertEquals(101, parse("101_").statusCode);
    // Status 101 carries no image URL.
    assertNull(parse("101_").imageUrl);
    // One digit, four digits, a missing '_' or non-digits all give 15.
    assertEquals(15, parse("6_").statusCode);
    assertEquals(15, parse("1000_").statusCode);
    assertEquals(15, parse("20").statusCode);
    assertEquals(15, parse("ok_").statusCode);
    assertEquals(15, parse("<html>_</html>").statusCode);
    assertEquals(14, parse("").statusCode);
    assertEquals(14, parse(null).statusCode);
  }
}
