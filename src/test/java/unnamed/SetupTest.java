/*
 * Drives the Setup forms through a simulated phone by typing into fields, ticking choices and
 * pressing commands. It then checks the alert text, the values kept in the midlet's settingsStore
 * and serviceStore, and how the main menu and the message editor change. Each test starts its own
 * Phone. The editor helper opens a fresh message editor so a test can see what a saved setting
 * does to it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The forms of Setup. */
public class SetupTest {

  @Test
  public void loginSavesAndWarnsOfEmptyFields() throws Exception {
    Phone phone = Phone.start();
    phone.setup("Login su Dorsatro");
    phone.press(LoginForm.saveCommand);
    // With both fields empty the username is reported first; the password message appears only
    // once a username is typed.
    assertEquals("Il campo username non pu\u00f2 essere vuoto", phone.alert());
    phone.type("Username:", "mario");
    phone.press(LoginForm.saveCommand);
    assertEquals("Il campo password non pu\u00f2 essere vuoto", phone.alert());
    phone.type("Password:", "segreta");
    phone.press(LoginForm.saveCommand);
    assertEquals("Impostazioni salvate correttamente", phone.alert());
    phone.screen(SetupMenu.class);
    assertEquals("mario", phone.midlet.settingsStore.getUsername());
    assertEquals("segreta", phone.midlet.settingsStore.getPassword());

    // Reopening the form shows the saved username, so the form is filled from settingsStore.
    phone.choose("Login su Dorsatro");
    assertEquals("mario", phone.field("Username:").getString());
  }

  @Test
  public void servicesKeepEachAccountAndOneDefault() throws Exception {
    Phone phone = Phone.start();
    phone.account("Vodafone.it", "vodauser", "vodapass", true);
    ServiceList list = phone.screen(ServiceList.class);
    // A service saved as default gains the " (DEF)" suffix on its row; Vodafone.it sits at row 2.
    assertEquals("Vodafone.it (DEF)", list.getString(2));

    phone.account("Rossoalice.it", "alice", "pw", true);
    List<String> rows = Phone.rows(phone.screen(ServiceList.class));
    // Saving a second default moves the mark: Rossoalice.it at row 0 gains it and Vodafone.it at
    // row 2 loses it, so only one row carries it.
    assertEquals("Rossoalice.it (DEF)", rows.get(0));
    assertEquals("Vodafone.it", rows.get(2));

    // The earlier account keeps its own username and password after another service is saved.
    phone.choose("Vodafone.it");
    assertEquals("vodauser", phone.field("Username:").getString());
    assertEquals("vodapass", phone.field("Password:").getString());
    phone.press(LoginForm.backCommand);

    // The Default command marks the selected service without opening it.
    phone.select("Supercasella Tim");
    phone.press(ServiceList.defaultCommand);
    phone.shows("Supercasella Tim (DEF)");
    // The account saved with username "alice" sits under store index 3 although its row is 0. It
    // loses its default flag to Supercasella Tim but keeps its username.
    assertFalse(phone.midlet.serviceStore.loadAccount(3).isDefault);
    assertEquals("alice", phone.midlet.serviceStore.loadAccount(3).username);

    phone.choose("Tin.it - Virgilio.it");
    // Clearing a filled field gives the same empty-field messages, in the same order, as on first
    // entry.
    phone.type("Username:", "");
    phone.press(LoginForm.saveCommand);
    assertEquals("Il campo username non pu\u00f2 essere vuoto", phone.alert());
    phone.type("Username:", "tin");
    phone.press(LoginForm.saveCommand);
    assertEquals("Il campo password non pu\u00f2 essere vuoto", phone.alert());
  }

  @Test
  public void vodafoneMailAsksOnlyForTheEmail() throws Exception {
    Phone phone = Phone.start();
    phone.setup("Servizi");
    phone.choose("Vodafone mail");
    // Vodafone mail opens the single-field e-mail form, and an empty address is reported as an
    // empty username.
    phone.screen(EmailInputForm.class);
    phone.press(TextEntryForm.saveCommand);
    assertEquals("Il campo username non pu\u00f2 essere vuoto", phone.alert());
    phone.type("Indirizzo e-mail", "me@example.org");
    phone.tick("", "Default", true);
    phone.press(TextEntryForm.saveCommand);
    assertEquals("Impostazioni salvate correttamente", phone.alert());
    phone.shows("Vodafone mail (DEF)");
    // The address is stored as the account's username.
    assertEquals("me@example.org", phone.midlet.serviceStore.loadAccount(7).username);
  }

  @Test
  public void addressBookTypeDecidesTheRubricaRow() {
    Phone phone = Phone.start();
    phone.setup("Tipo di rubrica");
    phone.tick("", "Ultimi numeri", true);
    phone.press(AddressBookTypeForm.saveCommand);
    phone.alert();
    assertTrue(Phone.rows(phone.mainMenu()).contains("Rubrica Dorsatro"));

    phone.choose("Tipo di rubrica");
    phone.tick("", "Nuovo numero", true);
    phone.press(AddressBookTypeForm.saveCommand);
    phone.alert();
    assertFalse(Phone.rows(phone.mainMenu()).contains("Rubrica Dorsatro"));
  }

  @Test
  public void characterCounterCountsInTheEditorTitle() throws Exception {
    Phone phone = Phone.start();
    phone.readyToWrite();
    // With the counter off, the editor shows its plain title.
    assertEquals("Testo SMS:", editor(phone).getTitle());

    phone.setup("Contacaratteri");
    phone.tick("", "Abilitato", true);
    phone.press(SmsCounterForm.saveCommand);
    phone.alert();
    final TextBox box = editor(phone);
    // Once enabled, the title counts typed characters against 360: "Ciao!" is 5 characters, so
    // "5/360".
    assertEquals("0/360", box.getTitle());
    box.setString("Ciao!");
    phone.shows("5/360");
  }

  @Test
  public void signaturePrefillsNewMessages() throws Exception {
    Phone phone = Phone.start();
    phone.readyToWrite();
    phone.setup("Firma");
    phone.type("Firma", "-- Mario");
    phone.press(TextEntryForm.saveCommand);
    phone.alert();
    // A saved signature becomes the starting text of a new message.
    assertEquals("-- Mario", editor(phone).getString());

    phone.menu("Scrivi messaggio");
    // Unticking "Usa la firma" on the new-message form leaves the editor empty.
    phone.tick(null, "Usa la firma", false);
    phone.type("A:", "3331234567");
    phone.press(NewMessageForm.writeCommand);
    assertEquals("", phone.screen(MessageEditor.class).getString());
  }

  @Test
  public void lastMessageTypeDecidesTheMenuRowAndTheEditorCommand() throws Exception {
    Phone phone = Phone.start();
    phone.readyToWrite();
    // Row i is Tipo i+1, giving {menu row shown, editor command shown}: Tipo 1 both, Tipo 2 menu
    // only, Tipo 3 editor only, Tipo 4 neither.
    boolean[][] menuAndEditor = {{true, true}, {true, false}, {false, true}, {false, false}};
    for (int type = 0; type < 4; type++) {
      phone.setup("Ultimo messaggio");
      phone.tick("", "Tipo " + (type + 1), true);
      phone.press(LastMessageForm.saveCommand);
      phone.alert();
      // The message names the type, so a failure shows which setting broke.
      assertEquals("Tipo " + (type + 1), menuAndEditor[type][0], Phone.rows(phone.mainMenu()).contains("Ultimo messaggio"));
      assertEquals("Tipo " + (type + 1), menuAndEditor[type][1], Phone.commands(editor(phone)).contains("Ultimo messaggio"));
    }
  }

  /** Opens the editor for a new message to a valid number. */
  static MessageEditor editor(Phone phone) {
    // The number 3331234567 lets the write command reach the editor.
    phone.menu("Scrivi messaggio");
    phone.type("A:", "3331234567");
    phone.press(NewMessageForm.writeCommand);
    return phone.screen(MessageEditor.class);
  }
}
