/*
 * Walks the path from the main menu's write row to the message editor. It covers the two warnings
 * for a missing site login or service, the recipient check, picking recipients from the address
 * book and the recent numbers, and the service choice that sets the editor's length limit. The
 * recipient the editor receives is read by reflection from the MIDlet's draft field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Scrivi messaggio, from the main menu up to the editor. */
public class NewMessageTest {

  @Test
  public void warnsOfNoSiteLoginThenOfNoService() {
    Phone phone = Phone.start();
    phone.menu("Scrivi messaggio");
    // Without a site login the write row only shows an alert. Once the login is set, the next
    // alert is about the missing service, and the program returns to the main menu.
    assertEquals("Per poter spedire gli SMS devi inserire lo username e la password in \"Setup -> Login su Dorsatro\".", phone.alert());
    phone.siteLogin("mario", "segreta");
    phone.menu("Scrivi messaggio");
    assertTrue(phone.alert().startsWith("Per poter spedire gli SMS devi devi configurare almeno un servizio"));
    phone.screen(MainMenu.class);
  }

  @Test
  public void recipientNumberIsCheckedBeforeTheEditor() {
    Phone phone = Phone.start();
    phone.readyToWrite();
    phone.menu("Scrivi messaggio");
    // This ten-digit number fails the check. The later number with +39 passes and is kept as
    // typed, plus sign included.
    phone.type("A:", "3501234567");
    phone.press(NewMessageForm.writeCommand);
    assertEquals("Il numero di telefono inserito non \u00e8 valido", phone.alert());
    phone.type("A:", "+393331234567");
    phone.press(NewMessageForm.writeCommand);
    phone.screen(MessageEditor.class);
    assertEquals("+393331234567", ((StringPair) Phone.get(phone.midlet, "draft")).number);
  }

  @Test
  public void recipientComesFromTheAddressBookAndTheRecentNumbers() throws Exception {
    Phone phone = AddressBookTest.withAddressBook();
    phone.readyToWrite();
    AddressStore contacts = (AddressStore) Phone.get(phone.midlet, "contactStore");
    // Contacts are saved straight into the store with fixed ids, so their list rows are known in
    // advance.
    contacts.saveRecord(new Contact(11, "Anna", "3331234567"));
    contacts.saveRecord(new Contact(12, "Bruno", "3471234567"));

    phone.menu("Scrivi messaggio");
    // With no recipient chosen, pressing write only raises an alert.
    phone.press(NewMessageForm.writeCommand);
    assertEquals("Devi selezionare almeno un destinatario", phone.alert());

    phone.press(NewMessageForm.addressBookCommand);
    phone.choose("Bruno 3471234567");
    // A recent id whose contact can't be read is left out of the list, between Anna and Bruno.
    ((RecentIdStore) Phone.get(phone.midlet, "recentNumbers")).add(99);
    phone.press(NewMessageForm.addressBookCommand);
    phone.choose("Anna 3331234567");
    // Item 0 of the form is the recipients group. Anna, picked last, comes first, so the most
    // recent pick leads.
    ChoiceGroup recipients = (ChoiceGroup) phone.screen(NewMessageForm.class).get(0);
    assertEquals(Arrays.asList("Anna 3331234567", "Bruno 3471234567"), Phone.rows(recipients));

    // A new number replaces item 0 with a text field. The recent numbers command brings back a
    // choice group, where row 1 is Bruno.
    phone.press(NewMessageForm.newNumberCommand);
    assertTrue(phone.screen(Form.class).get(0) instanceof TextField);
    phone.press(NewMessageForm.recentNumbersCommand);
    recipients = (ChoiceGroup) phone.screen(Form.class).get(0);
    recipients.setSelectedIndex(1, true);
    phone.press(NewMessageForm.writeCommand);
    phone.screen(MessageEditor.class);
    assertEquals("3471234567", ((StringPair) Phone.get(phone.midlet, "draft")).number);

    // Writing to Bruno made him the most recent number.
    phone.press(MessageEditor.backCommand);
    // Going back shows the recent list again, now with Bruno ahead of Anna.
    assertEquals(Arrays.asList("Bruno 3471234567", "Anna 3331234567"), Phone.rows((ChoiceGroup) phone.screen(Form.class).get(0)));
  }

  @Test
  public void serviceListOffersConfiguredServicesAndTheEditorTakesTheirLimit() throws Exception {
    Phone phone = Phone.start();
    phone.readyToWrite();
    phone.menu("Setup");
    phone.screen(SetupMenu.class);
    // The default is moved to a service that has no account, so the write screen must still offer
    // only configured services.
    phone.choose("Servizi");
    phone.select("Rossoalice.it");
    phone.press(ServiceList.defaultCommand);
    phone.shows("Rossoalice.it (DEF)");

    // One service: a label instead of a choice, even with an unconfigured default.
    phone.menu("Scrivi messaggio");
    assertTrue(phone.shows("Servizio: Vodafone.it").contains("[Usa la firma]"));

    // A second configured account, marked default, turns the service label into a choice, with the
    // new account selected at index 1.
    phone.account("Tin.it - Virgilio.it", "tin", "pw", true);
    phone.menu("Scrivi messaggio");
    ChoiceGroup services = (ChoiceGroup) phone.screen(NewMessageForm.class).get(1);
    assertEquals(Arrays.asList("Vodafone.it", "Tin.it - Virgilio.it"), Phone.rows(services));
    assertEquals(1, services.getSelectedIndex());
    // These are the expected limits for each service row in order. The editor's maxLength field
    // and its TextBox maximum must agree, and setting 400 characters leaves exactly the limit in
    // the editor.
    int[] limits = {360, 154};
    for (int i = 0; i < limits.length; i++) {
      services.setSelectedIndex(i, true);
      phone.type("A:", "3331234567");
      phone.press(NewMessageForm.writeCommand);
      MessageEditor editor = phone.screen(MessageEditor.class);
      assertEquals(limits[i], editor.maxLength);
      assertEquals(limits[i], editor.getMaxSize());
      editor.setText(String.join("", Collections.nCopies(400, "x")));
      assertEquals(limits[i], editor.getText().length());
      // Going back returns to the write form, so the next service row can be chosen.
      phone.press(MessageEditor.backCommand);
    }
  }
}
