package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import dorsatro.ui.Dorsatro;

/**
 * Runs the MIDlet in MicroEmulator's headless host, with new in-memory record stores at each
 * start, and works its screens as a user's keys do: commands go through the host's display.
 */
final class Phone {
  private static final long WAIT = 10000;
  final Dorsatro midlet;

  private Phone(Dorsatro midlet) {
    this.midlet = midlet;
  }

  static Phone start() {
    final MIDlet before = MIDletBridge.getCurrentMIDlet();
    Headless.main(new String[] {"--appclassloader", "system", Dorsatro.class.getName()});
    Phone phone = new Phone(until("the MIDlet", new Callable<Dorsatro>() {
      public Dorsatro call() {
        MIDlet now = MIDletBridge.getCurrentMIDlet();
        return now instanceof Dorsatro && now != before ? (Dorsatro) now : null;
      }
    }));
    phone.screen(MainMenu.class);
    return phone;
  }

  Displayable current() {
    return Display.getDisplay(midlet).getCurrent();
  }

  /** Waits until the current screen is of the type, and returns it. */
  <T> T screen(final Class<T> type) {
    return until(type.getSimpleName(), new Callable<T>() {
      public T call() {
        return type.isInstance(current()) ? type.cast(current()) : null;
      }
    });
  }

  /** Waits for a screen that offers the command and presses it. */
  void press(final Command command) {
    until(command.getLabel(), new Callable<Boolean>() {
      public Boolean call() {
        return current() != null && commandsOf(current()).contains(command) ? Boolean.TRUE : null;
      }
    });
    deliver(command);
  }

  private void deliver(Command command) {
    MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command, current());
  }

  /** Waits for a list with this row, selects the row and presses select. */
  void choose(String row) {
    select(row);
    deliver(javax.microedition.lcdui.List.SELECT_COMMAND);
  }

  /** Waits for a list with this row and selects it. */
  void select(final String row) {
    Choice list = until("a list with " + row, new Callable<Choice>() {
      public Choice call() {
        return current() instanceof javax.microedition.lcdui.List && rows((Choice) current()).contains(row)
            ? (Choice) current() : null;
      }
    });
    list.setSelectedIndex(rows(list).indexOf(row), true);
  }

  /** Shows the main menu, as the Indietro commands do, and chooses the row. */
  void menu(String row) {
    if (current() != mainMenu()) {
      midlet.display.setCurrent(mainMenu());
      screen(MainMenu.class);
    }
    choose(row);
  }

  /** Opens the row of Setup. */
  void setup(String row) {
    menu("Setup");
    screen(SetupMenu.class);
    choose(row);
  }

  MainMenu mainMenu() {
    return (MainMenu) get(midlet, "mainMenu");
  }

  /** Waits for a form with a field of this label and sets its text. */
  void type(String label, String text) {
    field(label).setString(text);
  }

  TextField field(String label) {
    return (TextField) item(label, TextField.class);
  }

  /** Ticks or clears the choice with this text in the form's choice group of this label. */
  void tick(String group, String choice, boolean selected) {
    ChoiceGroup choices = (ChoiceGroup) item(group, ChoiceGroup.class);
    choices.setSelectedIndex(rows(choices).indexOf(choice), selected);
  }

  private Item item(final String label, final Class<?> type) {
    return until("a form with " + label, new Callable<Item>() {
      public Item call() {
        if (current() instanceof Form) {
          Form form = (Form) current();
          for (int i = 0; i < form.size(); i++) {
            if (type.isInstance(form.get(i)) && String.valueOf(label).equals(String.valueOf(form.get(i).getLabel()))) {
              return form.get(i);
            }
          }
        }
        return null;
      }
    });
  }

  /** Waits for an alert, dismisses it and returns its text. */
  String alert() {
    final Alert alert = screen(Alert.class);
    press(Alert.DISMISS_COMMAND);
    until("the alert to close", new Callable<Boolean>() {
      public Boolean call() {
        return current() != alert ? Boolean.TRUE : null;
      }
    });
    return alert.getString();
  }

  /** Waits until the screen shows the text, and returns all that it shows. */
  String shows(final String expected) {
    return until("\"" + expected + "\"", new Callable<String>() {
      public String call() {
        String text = describe(current());
        return text.contains(expected) ? text : null;
      }
    });
  }

  /** Sets the site login of Setup -> Login su Dorsatro. */
  void siteLogin(String username, String password) {
    setup("Login su Dorsatro");
    type("Username:", username);
    type("Password:", password);
    press(LoginForm.saveCommand);
    alert();
  }

  /** Sets a service's account in Setup -> Servizi. */
  void account(String service, String username, String password, boolean isDefault) {
    setup("Servizi");
    choose(service);
    type("Username:", username);
    type("Password:", password);
    tick("", "Default", isDefault);
    press(LoginForm.saveCommand);
    alert();
  }

  /** Sets the site login and the Vodafone.it account, so that messages can be written. */
  void readyToWrite() {
    siteLogin("mario", "segreta");
    account("Vodafone.it", "vodauser", "vodapass", false);
  }

  static List<String> rows(Choice choice) {
    List<String> rows = new ArrayList<String>();
    for (int i = 0; i < choice.size(); i++) {
      rows.add(choice.getString(i));
    }
    return rows;
  }

  /** The labels of the commands that the screen offers. */
  static List<String> commands(Displayable screen) {
    List<String> labels = new ArrayList<String>();
    for (Object command : commandsOf(screen)) {
      labels.add(((Command) command).getLabel());
    }
    return labels;
  }

  static Vector<?> commandsOf(Displayable screen) {
    try {
      Method method = Displayable.class.getDeclaredMethod("getCommands");
      method.setAccessible(true);
      return (Vector<?>) method.invoke(screen);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  static Object get(Object owner, String name) {
    try {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** The class, the title and the text of every item, one a line. */
  static String describe(Displayable screen) {
    if (screen == null) {
      return "nothing";
    }
    StringBuilder text = new StringBuilder(screen.getClass().getSimpleName()).append(": ").append(screen.getTitle());
    if (screen instanceof Alert) {
      text.append('\n').append(((Alert) screen).getString());
    } else if (screen instanceof TextBox) {
      text.append('\n').append(((TextBox) screen).getString());
    } else if (screen instanceof Choice) {
      text.append('\n').append(rows((Choice) screen));
    } else if (screen instanceof Form) {
      Form form = (Form) screen;
      for (int i = 0; i < form.size(); i++) {
        Item item = form.get(i);
        text.append('\n').append(item.getLabel() == null ? "" : item.getLabel());
        if (item instanceof StringItem) {
          text.append(((StringItem) item).getText() == null ? "" : ((StringItem) item).getText());
        } else if (item instanceof TextField) {
          text.append(((TextField) item).getString());
        } else if (item instanceof ChoiceGroup) {
          text.append(rows((ChoiceGroup) item));
        }
      }
    }
    return text.toString();
  }

  /** Polls until the check returns a value, for at most ten seconds. */
  static <T> T until(String what, Callable<T> check) {
    long end = System.currentTimeMillis() + WAIT;
    while (true) {
      try {
        T value = check.call();
        if (value != null) {
          return value;
        }
        if (System.currentTimeMillis() > end) {
          throw new AssertionError("timed out waiting for " + what);
        }
        Thread.sleep(20);
      } catch (AssertionError e) {
        throw e;
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    }
  }
}
