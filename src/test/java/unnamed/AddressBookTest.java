/*
 * Drives the address book screens the way a user would, through Phone: adding, editing and
 * deleting contacts, the contact form's input checks, and the import. Each test starts a fresh
 * MIDlet and turns the address book on first, because with the flag at 0 the main menu has no
 * address book row, as MenuTest shows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Rubrica Dorsatro: the contacts, their checks and the import from rubrica.txt. */
public class AddressBookTest {

  /**
   * Sets the address book flag in the settings store, then calls refresh so the main menu rebuilds
   * its rows from the new setting before a test chooses the address book row.
   */
  static Phone withAddressBook() throws AppException {
    Phone phone = Phone.start();
    phone.midlet.settingsStore.setAddressBookFlag(1);
    phone.mainMenu().refresh(phone.midlet);
    return phone;
  }

  @Test
  public void addEditAndDeleteContacts() throws Exception {
    Phone phone = withAddressBook();
    phone.menu("Rubrica Dorsatro");
    ContactList list = phone.screen(ContactList.class);
    // With no contacts yet, the list offers no delete command; this is checked before the first
    // save.
    assertFalse(Phone.commands(list).contains("Cancella"));

    phone.press(ContactList.addContactCommand);
    phone.type("Nome:", "Anna");
    phone.type("Numero:", "3331234567");
    phone.press(ContactForm.saveCommand);
    assertEquals("Contatto salvato correttamente", phone.alert());
    phone.shows("Anna 3331234567");

    // Choosing a row opens the edit screen already filled with the contact. Saving there replaces
    // the entry rather than adding a second one, as the single row afterwards shows.
    phone.choose("Anna 3331234567");
    assertEquals("Modifica", phone.screen(RemoveScreen.class).getTitle());
    assertEquals("Anna", phone.field("Nome:").getString());
    phone.type("Numero:", "+393471234567");
    phone.press(ContactForm.saveCommand);
    phone.alert();
    assertEquals(Collections.singletonList("Anna +393471234567"), Phone.rows(phone.screen(ContactList.class)));

    phone.choose("Anna +393471234567");
    phone.press(RemoveScreen.deleteCommand);
    assertEquals("Contatto cancellato correttamente", phone.alert());
    assertEquals(0, phone.screen(ContactList.class).size());

    // This second deletion uses the list's own command on a selected row, not the edit screen.
    phone.press(ContactList.addContactCommand);
    phone.type("Nome:", "Bruno");
    phone.type("Numero:", "3391234567");
    phone.press(ContactForm.saveCommand);
    phone.alert();
    phone.select("Bruno 3391234567");
    phone.press(ContactList.deleteCommand);
    assertEquals("Contatto cancellato correttamente", phone.alert());
    assertEquals(0, phone.screen(ContactList.class).size());
  }

  /** The name and number checks of the contact form; the number rules are the recipient's too. */
  @Test
  public void contactFormChecksNameAndItalianMobileNumber() throws Exception {
    Phone phone = withAddressBook();
    phone.menu("Rubrica Dorsatro");
    phone.press(ContactList.addContactCommand);
    phone.press(ContactForm.saveCommand);
    assertEquals("Il campo nome non pu\u00f2 essere vuoto", phone.alert());
    phone.type("Nome:", "Anna");
    phone.press(ContactForm.saveCommand);
    assertEquals("Il campo numero non pu\u00f2 essere vuoto", phone.alert());
    // Each case pairs a number with the alert it must raise: a non-digit character, 8 and 11
    // digits, a bad prefix, a foreign country code, and the same bad prefix behind +39. The number
    // is passed as the assertion message, so a failure names its case.
    String[][] cases = {
        {"333*234567", "Il campo del numero di telefono non pu\u00f2 contenere caratteri"},
        {"33312345", "Il numero di telefono inserito non \u00e8 valido"},
        {"33312345678", "Il numero di telefono inserito non \u00e8 valido"},
        {"3101234567", "Il numero di telefono inserito non \u00e8 valido"},
        {"+441234567890", "I numeri internazionali non sono supportati"},
        {"+39310123456", "Il numero di telefono inserito non \u00e8 valido"},
    };
    for (String[] c : cases) {
      phone.type("Numero:", c[0]);
      phone.press(ContactForm.saveCommand);
      assertEquals(c[0], c[1], phone.alert());
    }
    // A nine-digit number is accepted, so the check does not demand exactly ten digits.
    phone.type("Numero:", "393123456");
    phone.press(ContactForm.saveCommand);
    assertEquals("Contatto salvato correttamente", phone.alert());
  }

  @Test
  public void importAddsEachNewValidLineOnce() throws Exception {
    Phone phone = withAddressBook();
    phone.menu("Rubrica Dorsatro");
    // The test expects the bundled file to yield exactly two new contacts, in this order.
    phone.press(ContactList.importCommand);
    String text = phone.alert();
    assertTrue(text, text.startsWith("Importazione effettuata correttamente."));
    assertTrue(text, text.endsWith("Aggiunti 2 contatti"));
    assertEquals(Arrays.asList("Anna 3331234567", "Bruno +393471234567"), Phone.rows(phone.screen(ContactList.class)));

    // A second import finds only numbers that are already stored, so it adds nothing and the list
    // keeps two rows.
    phone.press(ContactList.importCommand);
    assertEquals("Non sono stati trovati dei nuovi contatti da importare.", phone.alert());
    assertEquals(2, phone.screen(ContactList.class).size());
  }
}
