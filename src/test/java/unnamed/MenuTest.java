/*
 * Checks the main menu against the running MIDlet: its default rows and the exit command, the
 * counters on the Info screen, that a pause and resume keep the shown form and its stores usable,
 * and how each visible row maps to a fixed action code as settings hide rows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

/** The main menu, Info, and pausing and resuming the program. */
public class MenuTest {

  @Test
  public void mainMenuShowsItsRowsAndEsciEndsTheProgram() {
    final Phone phone = Phone.start();
    assertEquals(Arrays.asList("Scrivi messaggio", "Ultimo messaggio", "Setup", "Info"), Phone.rows(phone.mainMenu()));
    phone.press(MainMenu.exitCommand);
    // The test polls until the bridge has no context left for the MIDlet, which marks that the
    // MIDlet has ended.
    Phone.until("the MIDlet to end", new Callable<Boolean>() {
      public Boolean call() {
        return MIDletBridge.getMIDletContext(phone.midlet) == null ? Boolean.TRUE : null;
      }
    });
  }

  @Test
  public void infoShowsTheVersionAndTheCountOfMessagesSent() throws Exception {
    Phone phone = Phone.start();
    // The counter is written straight into the store, and the Info screen must show it.
    phone.midlet.settingsStore.setSentCount(3);
    phone.choose("Info");
    String info = phone.shows("Versione: 1.51");
    assertTrue(info, info.contains("Messaggi spediti correttamente: 3"));
    phone.press(AboutForm.backCommand);
    phone.screen(MainMenu.class);
  }

  @Test
  public void pauseAndResumeKeepTheCurrentScreenAndItsStores() throws Exception {
    Phone phone = Phone.start();
    phone.setup("Login su Dorsatro");
    LoginForm form = phone.screen(LoginForm.class);
    MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
    // Calling pauseApp and startApp directly mimics the platform. The sleep gives the resume time
    // to act before the current screen is compared.
    access.pauseApp();
    access.startApp();
    Thread.sleep(200);
    assertSame(form, phone.current());
    phone.type("Username:", "mario");
    phone.type("Password:", "segreta");
    phone.press(LoginForm.saveCommand);
    assertEquals("Impostazioni salvate correttamente", phone.alert());
    assertEquals("mario", phone.midlet.settingsStore.getUsername());
  }

  /** Each visible row maps to its fixed action: 0 write, 1 last message, 2 address book, 3 setup, 4 info. */
  @Test
  public void menuRowsMapToTheirActionsWhateverRowsAreHidden() throws Exception {
    Phone phone = Phone.start();
    MainMenu menu = phone.mainMenu();
    // With mode 0 and the flag set, all five rows show. Mode 2 drops the last-message row (action
    // 1), and flag 0 drops the address book row (action 2). Mode 3 with flag 0 leaves only actions
    // 0, 3 and 4.
    int[][] cases = {
        // mode, address book flag, then the action of each row
        {0, 1, 0, 1, 2, 3, 4},
        {2, 1, 0, 2, 3, 4},
        {0, 0, 0, 1, 3, 4},
        {3, 0, 0, 3, 4},
    };
    for (int[] c : cases) {
      phone.midlet.settingsStore.setMode(c[0]);
      phone.midlet.settingsStore.setAddressBookFlag(c[1]);
      menu.refresh(phone.midlet);
      // The row count is the case length less the two settings, for example 7 − 2 = 5 in the first
      // case.
      assertEquals(c.length - 2, menu.size());
      for (int row = 0; row < menu.size(); row++) {
        menu.setSelectedIndex(row, true);
        assertEquals(Arrays.toString(c) + " row " + row, c[row + 2], menu.getSelectedAction());
      }
    }
  }
}
