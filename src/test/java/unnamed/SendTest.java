/*
 * Sends messages end to end through a gateway program launched as a separate JVM, which the
 * emulator reaches as its HTTP proxy, and checks both the screens and what the gateway prints. A
 * background thread gathers the gateway's output lines into a shared list. gatewaySaid polls that
 * list and removes each line it matches, so an expected line is taken only once. Helpers configure
 * a service and write a message, then each test drives the send, the image code exchange or the
 * last-message recall.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.ImageItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sending through the gateway's stand-in (stubs/), reached as the emulator's HTTP proxy. */
public class SendTest {
  /**
   * The gateway process is started once for the class and destroyed after all its tests.
   */
  static Process gateway;
  /**
   * The reader thread fills this list while the test thread reads and removes from it, so it is a
   * copy-on-write list that both threads can use without locking.
   */
  static final List<String> output = new CopyOnWriteArrayList<String>();

  @BeforeClass
  public static void startGateway() throws Exception {
    // Port 0 lets the gateway pick a free port, which it reports in its first output line.
    // Standard error is merged so that all output arrives on one stream.
    gateway = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "stubs/GatewayStandIn.java", "0").redirectErrorStream(true).start();
    final BufferedReader in = new BufferedReader(new InputStreamReader(gateway.getInputStream(), "UTF-8"));
    String first = in.readLine();
    assertTrue(first, first != null && first.startsWith("gateway stand-in listening on "));
    System.setProperty("http.proxyHost", "127.0.0.1");
    // The port is the last space-separated word of that first line. Setting these properties sends
    // the emulator's HTTP requests to the gateway.
    System.setProperty("http.proxyPort", first.substring(first.lastIndexOf(' ') + 1));
    Thread reader = new Thread() {
      public void run() {
        try {
          for (String line; (line = in.readLine()) != null;) {
            output.add(line);
          }
        } catch (Exception e) {
        }
      }
    };
    // As a daemon, the reader thread does not keep the JVM alive once the tests end.
    reader.setDaemon(true);
    reader.start();
  }

  @AfterClass
  public static void stopGateway() {
    gateway.destroy();
    // Clearing the properties keeps later test classes from using a proxy that is gone.
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }

  /** Waits for the gateway's output line that starts with the text. */
  static String gatewaySaid(final String start) {
    return Phone.until(start, new Callable<String>() {
      public String call() {
        for (String line : output) {
          if (line.startsWith(start)) {
            // Removing the matched line lets a later call wait for a fresh line with the same
            // start, as the image code test does twice.
            output.remove(line);
            return line;
          }
        }
        return null;
      }
    });
  }

  static Phone configured(String service, String username, String password) {
    Phone phone = Phone.start();
    phone.siteLogin("mario", "segreta");
    // The mail service opens a form with only an e-mail address field and its own save command, so
    // it cannot go through account.
    if (service.equals("Vodafone mail")) {
      phone.setup("Servizi");
      phone.choose(service);
      phone.type("Indirizzo e-mail", username);
      phone.press(TextEntryForm.saveCommand);
      phone.alert();
    } else {
      phone.account(service, username, password, false);
    }
    return phone;
  }

  static void write(Phone phone, String number, String text) {
    phone.menu("Scrivi messaggio");
    phone.type("A:", number);
    phone.press(NewMessageForm.writeCommand);
    // The editor text is set directly, then sending starts.
    phone.screen(MessageEditor.class).setText(text);
    phone.press(MessageEditor.sendCommand);
  }

  @Test
  public void sendsWithoutImageCodeAndCountsTheMessage() {
    Phone phone = configured("MMS Vodafone", "vodauser", "vodapass");
    write(phone, "3331234567", "Ciao,\nci vediamo alle 8?");
    String result = phone.shows("Messaggio spedito correttamente.");
    assertTrue(result, result.startsWith("SendForm: Messaggio spedito"));
    // The result screen shows the remaining count as digits on a line of its own after its label.
    assertTrue(result, result.matches("(?s).*SMS rimanenti: \n\\d+\n.*"));
    // The stand-in prints the text as it came, the new line included.
    assertEquals("outbox: sms service=8 to=3331234567 text=Ciao,", gatewaySaid("outbox: "));
    // The new line in the text splits the gateway's report into two output lines, which are read
    // one at a time.
    assertEquals("ci vediamo alle 8?", gatewaySaid("ci vediamo"));
    phone.press(SendForm.menuCommand);
    phone.choose("Info");
    // The successful send raises the sent count shown in Info to 1.
    phone.shows("Messaggi spediti correttamente: 1");
  }

  @Test
  public void vodafoneMailGoesOutAsAnEmail() {
    Phone phone = configured("Vodafone mail", "me@example.org", null);
    write(phone, "3471234567", "Arrivo");
    phone.shows("La mail contenente il messaggio \u00e8 stata spedita correttamente.");
    assertEquals("outbox: mail from me@example.org service=7 to=3471234567 text=Arrivo", gatewaySaid("outbox: "));
  }

  @Test
  public void imageCodeIsShownCheckedAndAnswered() {
    Phone phone = configured("Vodafone.it", "vodauser", "vodapass");
    write(phone, "3331234567", "Codice");
    ImageCodeForm form = phone.screen(ImageCodeForm.class);
    // Item 1 of the form holds the image the gateway served for the code.
    assertTrue(form.get(1) instanceof ImageItem);
    // The gateway prints the code as the third space-separated word of its line.
    String code = gatewaySaid("image code ").split(" ")[2];
    // Dropping the first character changes the length, and the form rejects that with an alert
    // before sending.
    phone.type("Codice", code.substring(1));
    phone.press(ImageCodeForm.sendCommand);
    assertEquals("La lunghezza del codice inserito non corrisponde a quella dell'immagine", phone.alert());
    // Changing only the first character keeps the length, so the code reaches the gateway and the
    // mismatch comes back on the result screen.
    phone.type("Codice", code.charAt(0) == '0' ? "1" + code.substring(1) : "0" + code.substring(1));
    phone.press(ImageCodeForm.sendCommand);
    phone.shows("I caratteri inseriti non corrispondono all'immagine che \u00e8 stata visualizzata.");

    // Going back and sending again starts a new exchange, so the next image code line from the
    // gateway is the one used.
    phone.press(SendForm.backCommand);
    phone.press(MessageEditor.sendCommand);
    phone.screen(ImageCodeForm.class);
    phone.type("Codice", gatewaySaid("image code ").split(" ")[2]);
    phone.press(ImageCodeForm.sendCommand);
    phone.shows("Messaggio spedito correttamente.");
    assertEquals("outbox: sms service=4 to=3331234567 text=Codice", gatewaySaid("outbox: "));
  }

  @Test
  public void wrongSiteLoginIsExplained() {
    Phone phone = configured("MMS Vodafone", "vodauser", "vodapass");
    // The site login is replaced with a wrong password after the service is set up, and the result
    // screen must point the user to that setup entry.
    phone.siteLogin("mario", "sbagliata");
    write(phone, "3331234567", "Ciao");
    phone.shows("Lo username o la password inserite in: \"Setup -> Login su Dorsatro\" sono incorretti");
  }

  @Test
  public void lastMessageBringsBackTheRecipientAndTheText() {
    Phone phone = configured("MMS Vodafone", "vodauser", "vodapass");
    write(phone, "3391234567", "Il solito posto");
    phone.shows("Messaggio spedito correttamente.");
    // The outbox line is consumed so that it does not linger in the output list the class's tests
    // share.
    gatewaySaid("outbox: ");

    // The last-message row fills in the recipient of the message just sent, and the editor opens
    // with its text. Clearing the text and then using the last-message command restores it.
    phone.menu("Ultimo messaggio");
    assertEquals("3391234567", phone.field("A:").getString());
    phone.press(NewMessageForm.writeCommand);
    MessageEditor editor = phone.screen(MessageEditor.class);
    assertEquals("Il solito posto", editor.getString());
    phone.press(MessageEditor.clearTextCommand);
    assertEquals("", editor.getString());
    phone.press(MessageEditor.lastMessageCommand);
    assertEquals("Il solito posto", editor.getString());
  }
}
