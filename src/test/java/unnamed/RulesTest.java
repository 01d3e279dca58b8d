/*
 * Tests the codecs and stores beneath the screens without driving the UI. It checks encoded sizes
 * and round trips, rejection of records cut short, the defaults of a fresh settings store, and the
 * recent-numbers list, which holds five ids newest first and moves a repeated id to the front.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/** The rules that the stores rest on: record layouts, settings' defaults, recent numbers. */
public class RulesTest {

  @Test
  public void recordLayoutsRoundTripAndRejectShortRecords() throws Exception {
    // Eighteen bytes fits an eight-byte id plus two three-character strings at two length bytes
    // each. That is the same per-string cost the account check below spells out as 3, 4 and 2.
    byte[] contact = Serializer.encodeAddress(new Contact(42L, "Ana", "123"));
    assertEquals(18, contact.length);
    Contact decoded = Serializer.decodeAddress(contact);
    assertEquals(42L, decoded.id);
    assertEquals("Ana", decoded.name);
    assertEquals("123", decoded.number);

    byte[] account = Serializer.encodeService(new Credentials(7, (byte) 10, true, "u", "pw", ""));
    assertEquals(6 + 3 + 4 + 2, account.length);
    // The first six bytes are the id 7 in four big-endian bytes, then the type byte 10, then 1 for
    // the default flag.
    assertArrayEquals(new byte[] {0, 0, 0, 7, 10, 1}, Arrays.copyOf(account, 6));
    Credentials credentials = Serializer.decodeService(account);
    assertTrue(credentials.isDefault);
    assertEquals("pw", credentials.password);

    // Zero and negative ids must survive the round trip. decodeIds is told the count, here 3.
    long[] ids = {5L, 0L, -1L};
    assertArrayEquals(ids, Serializer.decodeIds(Serializer.encodeIds(ids), 3));
    assertEquals(-3, Serializer.decodeInt(Serializer.encodeInt(-3)));

    // Ten bytes of the contact and five of the account are too short. Each decode must throw
    // CodecException rather than return a partial record.
    try {
      Serializer.decodeAddress(Arrays.copyOf(contact, 10));
      fail("a contact cut short decoded");
    } catch (CodecException expected) {
    }
    try {
      Serializer.decodeService(Arrays.copyOf(account, 5));
      fail("an account cut short decoded");
    } catch (CodecException expected) {
    }
  }

  @Test
  public void newSettingsHaveTheirDefaults() throws Exception {
    // A fresh start gives new in-memory stores, so every getter returns its default.
    SettingsStore settings = Phone.start().midlet.settingsStore;
    assertEquals(0, settings.getAddressBookFlag());
    assertEquals(0, settings.getCharCounter());
    assertEquals(0, settings.getSentCount());
    assertEquals(0, settings.getMode());
    assertEquals("", settings.getUsername());
    assertEquals("", settings.getLastRecipient());
    assertFalse(settings.isAddressBookEnabled());
    assertTrue(settings.isLastMessageInMenu());
    assertTrue(settings.isLastMessageInEditor());
    assertFalse(settings.isCharCounterEnabled());

    // A pause closes the store; a screen that still holds it, such as SendForm, reads on.
    settings.setUsername("mario");
    settings.close();
    assertEquals("mario", settings.getUsername());
  }

  @Test
  public void recentNumbersKeepTheLastFiveNewestFirst() throws Exception {
    Phone.start();
    // A store name of its own keeps this list apart from the program's recent numbers.
    RecentIdStore recent = new RecentIdStore("TEST_RECENT");
    for (long id = 1; id <= 6; id++) {
      recent.add(id);
    }
    // Six ids go into five slots, so the oldest id, 1, is dropped.
    assertArrayEquals(new long[] {6, 5, 4, 3, 2}, recent.recentIds);
    recent.add(4);
    // Adding 4 again moves it to the front instead of storing it twice.
    assertArrayEquals(new long[] {4, 6, 5, 3, 2}, recent.recentIds);
    recent.remove(5);
    recent.remove(99);
    // Removing 5 closes the gap and fills the tail with 0. Removing 99, which is absent, changes
    // nothing.
    assertArrayEquals(new long[] {4, 6, 3, 2, 0}, recent.recentIds);
    // Reopening the store under the same name reads back the same ids, so each change was
    // persisted.
    assertArrayEquals(recent.recentIds, new RecentIdStore("TEST_RECENT").recentIds);
  }
}
