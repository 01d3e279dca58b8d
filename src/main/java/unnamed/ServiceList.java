/*
 * Lists every operator held by the MessageStore, appending " (DEF)" to the one whose stored
 * account is marked default. List positions match the operators vector's indexes, which
 * getSelectedServiceId relies on to map a selection back to an id. reload rebuilds the entries,
 * for instance after the default changes.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import dorsatro.ui.Dorsatro;

public final class ServiceList extends List {
  public static final Command editCommand = new Command("Modifica", Command.OK, 1);
  public static final Command defaultCommand = new Command("Default", Command.SCREEN, 2);
  public static final Command backCommand = new Command("Indietro", Command.BACK, 3);

  /**
   * The list is IMPLICIT, so selecting an item also fires the select command.
   */
  public ServiceList(Dorsatro midlet, MessageStore messageStore) {
    super("Servizi disponibili", Choice.IMPLICIT);
    this.addCommand(editCommand);
    this.addCommand(defaultCommand);
    this.addCommand(backCommand);
    this.fillList(messageStore);
    this.setCommandListener(midlet);
  }

  /**
   * Inserting at i keeps list index i equal to operators index i, provided the list is empty
   * first. An account that fails to load is shown without the mark.
   */
  private void fillList(MessageStore messageStore) {
    for(int i = 0; i < messageStore.operators.size(); ++i) {
      ServiceEntry entry = (ServiceEntry)messageStore.operators.elementAt(i);
      String defaultMark = "";

      try {
        Credentials credentials = messageStore.loadAccount(entry.id);
        if (credentials.isDefault) {
          defaultMark = " (DEF)";
        }
      } catch (AppException e) {
        defaultMark = "";
      }

      this.insert(i, entry.name + defaultMark, null);
    }

  }

  /**
   * Returns -1 when nothing is selected or when the index lies beyond the current operators, for
   * example if the operators vector shrank since the list was filled.
   */
  public final int getSelectedServiceId(MessageStore messageStore) {
    int selectedIndex = this.getSelectedIndex();
    if (selectedIndex >= 0 && selectedIndex < messageStore.operators.size()) {
      ServiceEntry entry = (ServiceEntry)messageStore.operators.elementAt(selectedIndex);
      return entry.id;
    } else {
      return -1;
    }
  }

  public final int getSelection() {
    return this.getSelectedIndex();
  }

  public final void setSelection(int index) {
    this.setSelectedIndex(index, true);
  }

  public final void reload(MessageStore messageStore) {
    // Deletes from the end so that the indexes still to be deleted stay valid.
    for(int i = this.size() - 1; i >= 0; --i) {
      this.delete(i);
    }

    this.fillList(messageStore);
  }
}
