/*
 * Builds the compose screen: a recipient, the sending service and an optional signature toggle.
 * The recipient is either typed as a phone number or chosen from recent contacts. Only services
 * whose stored account has a non-empty username and password are offered, and serviceIds keeps
 * their ids parallel to the choice indexes. After construction exactly one of recipientField and
 * recipientGroup is non-null. showTextRecipient and showAddressBookRecipient swap the item at
 * index 0 and the matching commands. In list mode, the list is empty until fillRecipients is
 * called.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import dorsatro.ui.Dorsatro;

public final class NewMessageForm extends Form {
  public static final Command writeCommand = new Command("Scrivi", Command.OK, 1);
  public static final Command addressBookCommand = new Command("Rubrica Dorsatro", Command.SCREEN, 2);
  public static final Command backCommand = new Command("Indietro", Command.BACK, 3);
  public static final Command newNumberCommand = new Command("Nuovo numero", Command.SCREEN, 4);
  public static final Command recentNumbersCommand = new Command("Ultimi numeri", Command.SCREEN, 5);
  private ChoiceGroup serviceGroup;
  private TextField recipientField;
  private ChoiceGroup recipientGroup;
  private ChoiceGroup signatureGroup;
  /**
   * After fillRecipients, maps each list index to the contact id shown there. Trailing slots hold
   * 0.
   */
  private long[] recipientIds;
  private MessageStore serviceStore;
  /**
   * Integer service ids, in the same order as the service choices.
   */
  private Vector serviceIds;

  public NewMessageForm(Dorsatro midlet, int addressType, String recipient, boolean hasSignature) {
    super("Nuovo messaggio");
    // An addressType of 1 selects the contact list; any other value selects the typed number.
    // Choice type 1 is Choice.EXCLUSIVE.
    boolean hasAddressBook = addressType == 1;
    if (hasAddressBook) {
      this.append(this.recipientGroup = new ChoiceGroup("A:", 1));
    } else {
      // Fourteen characters at most.
      this.append(this.recipientField = new TextField("A:", recipient, 14, TextField.PHONENUMBER));
    }

    this.serviceStore = midlet.serviceStore;
    Vector serviceNames = new Vector();
    this.serviceIds = new Vector();
    // Stays 0 if no offered service is marked default. If several are marked, the last one wins.
    int defaultServiceIndex = 0;

    for(int i = 0; i < this.serviceStore.operators.size(); ++i) {
      ServiceEntry entry = (ServiceEntry)this.serviceStore.operators.elementAt(i);

      try {
        Credentials credentials = this.serviceStore.loadAccount(entry.id);
        if (!credentials.username.equals("") && !credentials.password.equals("")) {
          serviceNames.addElement(entry.name);
          this.serviceIds.addElement(new Integer(entry.id));
          // Only an offered service can be the one selected first.
          if (credentials.isDefault) {
            defaultServiceIndex = this.serviceIds.size() - 1;
          }
        }
      } catch (AppException e) {
      }
    }

    String[] serviceNamesArray = new String[serviceNames.size()];

    for(int i = 0; i < serviceNames.size(); ++i) {
      serviceNamesArray[i] = (String)serviceNames.elementAt(i);
    }

    this.serviceGroup = new ChoiceGroup("Servizio: ", Choice.EXCLUSIVE, serviceNamesArray, null);
    this.serviceGroup.setSelectedIndex(defaultServiceIndex, true);
    // With one service the group is not shown; a StringItem names the service instead. The group
    // still holds the selection, so getSelectedService keeps working.
    if (this.serviceGroup.size() == 1) {
      this.append(new StringItem("Servizio: ", serviceNames.elementAt(0) + Dorsatro.lineSeparator()));
    } else {
      this.append(this.serviceGroup);
    }

    String[] signatureOptions = new String[]{"Usa la firma"};
    // Always created, so isSignatureSelected works even when the group is not appended.
    this.signatureGroup = new ChoiceGroup(null, Choice.MULTIPLE, signatureOptions, null);
    if (hasSignature) {
      this.append(this.signatureGroup);
    }

    // The box is checked whenever a non-empty signature is stored, regardless of hasSignature. Any
    // failure while reading the signature leaves it unchecked.
    try {
      String signature = midlet.settingsStore.getSignature();
      if (!signature.equals("")) {
        this.signatureGroup.setSelectedIndex(0, true);
      }
    } catch (Exception e) {
    }

    this.addCommand(writeCommand);
    this.addCommand(backCommand);
    if (hasAddressBook) {
      this.addCommand(addressBookCommand);
      this.addCommand(newNumberCommand);
      this.recipientField = null;
    } else {
      this.recipientGroup = null;
    }

    this.setCommandListener(midlet);
  }

  /**
   * Does nothing in typed-number mode. Otherwise it rebuilds the list from recentIds, skipping
   * zero ids and contacts that fail to load. For recent ids [7, 0, 9] with 9 missing, the list
   * shows one entry and recipientIds becomes [7, 0, 0].
   */
  public final void fillRecipients(AddressStore addresses, RecentIdStore recentIds) throws AppException {
    if (this.recipientGroup != null) {
      int elementCount = this.recipientGroup.size();

      for(int i = 0; i < elementCount; ++i) {
        // Always deletes index 0, because each deletion shifts the remaining items down.
        this.recipientGroup.delete(0);
      }

      this.recipientIds = recentIds.recentIds;
      int contactCount = this.recipientIds.length;
      // Only the ids shown are kept, in the list's order, so that a list index finds its id.
      long[] shownIds = new long[contactCount];
      if (contactCount > 0) {
        for(int i = 0; i < contactCount; ++i) {
          if (this.recipientIds[i] != 0L) {
            try {
              Contact contact = addresses.getRecord(this.recipientIds[i]);
              String displayName = contact.name + " " + contact.number;
              shownIds[this.recipientGroup.append(displayName, null)] = this.recipientIds[i];
            } catch (Exception e) {
            }
          }
        }
      }
      this.recipientIds = shownIds;

    }
  }

  /**
   * Requires list mode, since it reads recipientGroup. Returns -1 when nothing is selected or
   * fillRecipients has not run yet.
   */
  public final long getSelectedRecipient() {
    int selectedIndex = this.recipientGroup.getSelectedIndex();
    if (this.recipientIds != null && selectedIndex >= 0 && selectedIndex < this.recipientIds.length) {
      return this.recipientIds[selectedIndex];
    } else {
      return -1L;
    }
  }

  public final String getRecipientText() {
    return this.recipientField == null ? null : this.recipientField.getString();
  }

  public final boolean hasTextRecipient() {
    return this.recipientField != null;
  }

  /**
   * Replaces item 0 with an empty number field; any earlier recipient is not carried over.
   */
  public final void showTextRecipient() {
    this.removeCommand(addressBookCommand);
    this.removeCommand(newNumberCommand);
    this.addCommand(recentNumbersCommand);
    this.set(0, this.recipientField = new TextField("A:", null, 14, TextField.PHONENUMBER));
    this.recipientGroup = null;
  }

  /**
   * Installs a new, empty list. fillRecipients must run again before contacts appear, and until
   * then recipientIds keeps the old mapping.
   */
  public final void showAddressBookRecipient() {
    this.removeCommand(recentNumbersCommand);
    this.addCommand(addressBookCommand);
    this.addCommand(newNumberCommand);
    this.set(0, this.recipientGroup = new ChoiceGroup("A:", 1));
    this.recipientField = null;
  }

  /**
   * Maps the selected choice index back to a service id through the parallel serviceIds vector.
   */
  public final int getSelectedService() {
    Integer selectedServiceId = (Integer)this.serviceIds.elementAt(this.serviceGroup.getSelectedIndex());
    return selectedServiceId;
  }

  public final boolean isSignatureSelected() {
    // Reads the box even when the signature group is not shown on the form.
    return this.signatureGroup.isSelected(0);
  }
}
