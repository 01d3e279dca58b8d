/*
 * Runs the whole MIDlet. startApp opens four record-backed stores and builds the main menu once.
 * commandAction then routes every command by comparing the source screen, by identity, against the
 * screen fields. Each branch builds the next screen, keeps it in a field so its later commands can
 * be matched, and switches to it with display.setCurrent. A message moves from the recipient
 * screen, which builds draft and picks currentService, to the editor, which fills draft.text, and
 * then to a SendForm run on its own thread. Errors and validation results are staged in the alert
 * fields and shown by showAlert. clearState drops most screen and draft state whenever a main menu
 * item is chosen.
 */
package dorsatro.ui;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AboutForm;
import unnamed.AddressBookTypeForm;
import unnamed.AddressStore;
import unnamed.AppException;
import unnamed.AppFailure;
import unnamed.AutoLoginForm;
import unnamed.Contact;
import unnamed.ContactForm;
import unnamed.ContactList;
import unnamed.ContactPicker;
import unnamed.Credentials;
import unnamed.EmailInputForm;
import unnamed.ImageCodeForm;
import unnamed.LastMessageForm;
import unnamed.LoginForm;
import unnamed.MainMenu;
import unnamed.MessageEditor;
import unnamed.MessageStore;
import unnamed.NewContactForm;
import unnamed.NewMessageForm;
import unnamed.RecentIdStore;
import unnamed.RemoveScreen;
import unnamed.SendForm;
import unnamed.ServiceEntry;
import unnamed.ServiceList;
import unnamed.SetupMenu;
import unnamed.SettingsStore;
import unnamed.SmsCounterForm;
import unnamed.StringPair;
import unnamed.TextEntryForm;
import unnamed.TitleUpdater;

/**
 * Single CommandListener for the screens built here. Every screen is constructed with this MIDlet
 * as its first argument, and commandAction expects their commands to arrive back here. A handler
 * only matches while its screen field still holds that exact object. Setting a field to null
 * therefore turns off the commands of the old screen.
 */
public class Dorsatro extends MIDlet implements CommandListener {
    /**
     * Contact records read by the contact list, the picker and the import. Like the other three
     * stores, it is created anew by each startApp and closed by pauseApp.
     */
    private AddressStore contactStore;
    /**
     * Public store for services. Its operators vector lists the services, and loadAccount,
     * saveAccount and clearDefaults keep one Credentials per service id.
     */
    public MessageStore serviceStore;
    /**
     * Holds the ids of contacts chosen as recipients. It is added to when a contact is picked and
     * trimmed by deleteContact, and it feeds fillRecipients together with contactStore.
     */
    private RecentIdStore recentNumbers;
    /**
     * Public settings store for the login, signature, last message, last recipient and the option
     * flags. Many reads here have a fallback value for when they throw AppException.
     */
    public SettingsStore settingsStore;
    /**
     * Assigned only on the first startApp, and used for every screen change afterwards.
     */
    public Display display;

    /**
     * Recipient number, text and service id of the message being sent. The recipient screen
     * creates it with empty text, the editor's send command fills the text, and a resend from the
     * image-code screen reuses it unchanged.
     */
    private StringPair draft;
    /**
     * The contact being edited or created. A successful save resets it to null, and importContacts
     * reuses it for each record it stores.
     */
    private Contact currentContact;
    /**
     * The Credentials being checked before composing or being edited in service setup. The service
     * save and back handlers reset it to null.
     */
    private Credentials currentAccount;
    /**
     * The service used for drafts and for loading the account at send time. It is set by the
     * main-menu scan and then replaced by findOperator on the recipient screen.
     */
    private ServiceEntry currentService;
    private MainMenu mainMenu;
    /**
     * Holds either a RemoveScreen for an existing contact or a NewContactForm for a new one. The
     * save and delete handlers treat both the same way through ContactForm.
     */
    private ContactForm currentForm;
    private ContactList contactList;
    private ContactPicker contactPicker;
    /**
     * The recipient screen. The contact picker and the editor's back command both return to it, so
     * it must stay set while a message is being written.
     */
    private NewMessageForm recipientList;
    /**
     * Public editor screen. It is rebuilt each time the recipient screen's write command succeeds,
     * and the send and image-code back commands return to it.
     */
    public MessageEditor composer;
    private SetupMenu setupMenu;
    private ServiceList accountList;
    private AutoLoginForm serviceForm;
    private EmailInputForm emailForm;
    private SendForm sendingScreen;
    private LoginForm credentialsForm;
    private AddressBookTypeForm addressBookTypeForm;
    private SmsCounterForm counterForm;
    private TextEntryForm signatureForm;
    private LastMessageForm lastMessageForm;
    private AboutForm aboutForm;

    /**
     * Public image-code screen. This class never assigns it. commandAction only compares events
     * against it and reads its code and codeLength.
     */
    public ImageCodeForm captchaScreen;
    /**
     * The title, text and type that showAlert reads to build the next alert. Every caller sets all
     * of them, plus returnScreen, just before calling showAlert.
     */
    private String alertTitle;
    private String alertText;
    private AlertType alertType;
    /**
     * The screen shown when the alert is dismissed. A null value keeps the screen that was current
     * before the alert.
     */
    private Displayable returnScreen;

    /**
     * Text carried between screens. It is prefilled from the last message by the resend menu item,
     * replaced by the editor's text on every editor command, and cleared by the main menu and by
     * the sending screen's menu command.
     */
    private String messageText = null;
    /**
     * Recipient typed or prefilled on the recipient screen. Each command from that screen
     * refreshes it before anything else runs.
     */
    private String recipientNumber = null;
    /**
     * True once a TitleUpdater has been started. It stops a second updater from starting on each
     * later compose, until saving the counter setting resets it.
     */
    private boolean counterStarted = false;
    private TitleUpdater titleUpdater = null;

    /**
     * Makes sure the display and main menu are built only on the first startApp, not on a resume
     * after pauseApp.
     */
    private boolean firstStart = true;

    /**
     * Runs at launch and again after each pause. The stores must be recreated every time because
     * pauseApp closes them. The UI is built only once, so a resume leaves the current screen as it
     * was.
     */
    public void startApp() throws MIDletStateChangeException {
        contactStore = new AddressStore("DORSATRO_AB1510");
        serviceStore = new MessageStore("DORSATRO_S1510");
        recentNumbers = new RecentIdStore("DORSATRO_LA1510");
        settingsStore = new SettingsStore("DORSATRO_SO1510");

        if (this.firstStart) {
            this.display = Display.getDisplay(this);
            this.mainMenu = new MainMenu(this);
            this.display.setCurrent(this.mainMenu);
            this.firstStart = false;
        }
    }

    /**
     * Closes all four stores. Any store use between this call and the next startApp would run
     * against closed stores.
     */
    public void pauseApp() {
        this.contactStore.close();
        this.serviceStore.close();
        this.recentNumbers.close();
        settingsStore.close();
    }

    /**
     * Calls notifyDestroyed directly, so the app ends the same way whether or not unconditional is
     * set. The exit command on the main menu reaches here with false.
     */
    public void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

    /**
     * Synchronized, so command handling for this MIDlet runs one call at a time. Most branches
     * wrap their work in a Throwable catch, so any failure, including running out of memory,
     * becomes an error alert instead of leaving the event unhandled.
     */
    public synchronized void commandAction(Command cmd, Displayable screen) {
        if (screen == this.mainMenu) {
            if (cmd == MainMenu.exitCommand) {
                this.destroyApp(false);
                return;
            }
            if (cmd == List.SELECT_COMMAND) {
                // The state is cleared before any menu action, so screens from an earlier visit
                // stop matching in commandAction and a new message always starts without a draft.
                this.clearState();
                boolean error = false;
                boolean newSms = true;
                this.recipientNumber = null;
                this.messageText = null;
                // Actions 0 and 1 open the recipient screen, 2 opens the contact list, 3 the setup
                // menu and 4 the about form. Any other value does nothing.
                switch(this.mainMenu.getSelectedAction()) {
                    case 1:
                        try {
                            // messageText was set to null just above, and equals(null) is false.
                            // So whenever getSignature returns normally, the saved last message
                            // becomes the starting text. An AppException from either call leaves
                            // messageText null.
                            if (!this.settingsStore.getSignature().equals(this.messageText)) {
                                this.messageText = this.settingsStore.getLastMessage();
                            }
                        } catch (AppException ae) {
                            
                        }

                        try {
                            // The recipient saved by the last recipient-screen command becomes the
                            // prefilled number. If the read fails, recipientNumber stays null.
                            this.recipientNumber = this.settingsStore.getLastRecipient();
                        } catch (AppException ae) {
                            
                        }

                        // Case 1 has no break and falls into case 0. The prefilled text and
                        // recipient then go through the same login and service checks, with newSms
                        // set to false.
                        newSms = false;
                    // Case 0 reaches here with recipientNumber and messageText both null and
                    // newSms true, so the recipient screen starts empty.
                    case 0:
                        try {
                            boolean loggedIn = true;

                            String username = null;
                            String password = null;

                            try {
                                username = this.settingsStore.getUsername();
                                password = this.settingsStore.getPassword();
                            } catch (AppException ae) {
                                loggedIn = false;
                            }
                            // Both the global username and password must be non-empty before any
                            // service is checked. If the settings read fails, loggedIn is false
                            // and the same warning is shown.
                            if (loggedIn && (!username.equals("")) && (!password.equals(""))) {
                                boolean hasAccount = false;
                                // hasAccount becomes true if any operator has both a stored
                                // username and password. The loop also leaves currentService on
                                // the last operator, and the drafts made on the recipient screen
                                // use that service until findOperator resolves the chosen one.
                                for (int i = 0; i < this.serviceStore.operators.size(); i++) {
                                    currentService = (ServiceEntry)this.serviceStore.operators.elementAt(i);
                                    try {
                                        Credentials serviceAccount = this.serviceStore.loadAccount(currentService.id);
                                        if ((!serviceAccount.username.equals("")) && (!serviceAccount.password.equals(""))) hasAccount = true;
                                    } catch (AppException ae) {
                                        
                                    }
                                }
                                // AppFailure here goes straight to the INFO alert below, the same
                                // one shown when loadAccount fails on the recipient screen.
                                if (!hasAccount) throw new AppFailure();
                                // If the flag cannot be read, it defaults to 1. The setup screen
                                // for the address book type uses the same default.
                                int addressBookFlag;
                                try {
                                    addressBookFlag = this.settingsStore.getAddressBookFlag();
                                } catch (AppException ae) {
                                    addressBookFlag = 1;
                                }
                                try {
                                    // Only when the flag is 1 does the recipient screen get its
                                    // list from the contacts and recent numbers. Otherwise it is
                                    // shown without that list.
                                    this.recipientList = new NewMessageForm(this, addressBookFlag, this.recipientNumber, newSms);
                                    if (addressBookFlag == 1) {
                                        this.recipientList.fillRecipients(this.contactStore, this.recentNumbers);
                                    }
                                    this.display.setCurrent(this.recipientList);
                                } catch (AppException ace) {
                                    error = true;
                                    // The error is only recorded here. It is shown after the
                                    // switch, because clearState runs there and would erase an
                                    // alert staged at this point.
                                    this.alertText = "Errore lettura dei dati dal dispositivo";

                                }
                            } else {
                                this.alertTitle = "Attenzione";
                                this.alertText = "Per poter spedire gli SMS devi inserire lo username e la password in \"Setup -> Login su Dorsatro\".";
                                this.alertType = AlertType.WARNING;
                                this.returnScreen = this.mainMenu;
                                this.showAlert();
                            }
                        } catch (AppFailure afe) {
                            this.alertTitle = "Infomazione";
                            this.alertText = "Per poter spedire gli SMS devi devi configurare almeno un servizio in: \"Setup -> Servizi\" ";
                            this.alertType = AlertType.INFO;
                            this.returnScreen = this.mainMenu;
                            this.showAlert();
                        }

                                        
                        break;
                    // Opens a fresh contact list. A read failure is reported through the shared
                    // error path after the switch.
                    case 2:
                        try {
                            this.contactList = new ContactList(this);
                            this.contactList.populate(this.contactStore, this.contactList.getSelectedContactId());
                            this.display.setCurrent(this.contactList);
                        } catch (AppException af) {
                            error = true;
                            this.alertText = "Errore lettura dei dati dal dispositivo";
                        }
                        break;
                    // Every visit builds a new setup menu and selects its first entry.
                    case 3:
                        this.setupMenu = new SetupMenu(this);
                        this.setupMenu.setSelection(0);
                        this.display.setCurrent(this.setupMenu);
                        break;
                    case 4:
                        this.aboutForm = new AboutForm(this, this.settingsStore);
                        this.display.setCurrent(this.aboutForm);
                        break;
                }
                // clearState also wipes alertText, so the message is saved first and restored
                // afterwards. The error alert then returns to the main menu.
                if (error) {
                    String errorText = this.alertText;
                    this.clearState();
                    this.alertText = errorText;
                    this.alertTitle = "Errore";
                    this.alertType = AlertType.ERROR;
                    this.returnScreen = this.mainMenu;
                    this.showAlert();
                }
                return;
            }
        } else if (screen == this.recipientList) {
            // Every command from the recipient screen saves its current text with setLastRecipient.
            // Menu option 1 reads that value back as the prefilled recipient.
            this.recipientNumber = this.recipientList.getRecipientText();
            if (this.recipientNumber != null && !this.recipientNumber.equals("")) {
                try {
                    this.settingsStore.setLastRecipient(this.recipientNumber);
                } catch (AppException ae) {
                    
                }
            }
            try {
                // Builds the draft from either the typed number or the chosen contact. It then
                // resolves the selected service, checks that service's account and opens the
                // editor. Nothing is opened while validationResult holds a message.
                if (cmd == NewMessageForm.writeCommand) {
                    try {
                        String validationResult = null;
                        // The typed number is validated here. A contact's number is taken as
                        // stored, because it was validated when the contact was saved or imported.
                        boolean typedNumber = this.recipientList.hasTextRecipient();
                        if (typedNumber) {
                            String recipient = this.recipientList.getRecipientText();
                            // validateNumber returns the literal "OK" on success. The result is
                            // then reset to null, so a non-null value below always means a warning
                            // to show.
                            if ((validationResult = this.validateNumber(recipient)).equals("OK")) {
                                // The draft starts with empty text. The composer fills in
                                // draft.text at send time, so the draft must exist before the
                                // composer's send command.
                                this.draft = new StringPair(recipient, "", this.currentService.id); 
                                // Il testo viene salvato quando è spedito.
                                validationResult = null;
                            }
                        } else {
                            long recipient;
                            recipient = this.recipientList.getSelectedRecipient();
                            // A return of -1 means no contact is selected.
                            if (recipient == -1) {
                                validationResult = "Devi selezionare almeno un destinatario";
                            } else {
                                // Il testo viene salvato quando è spedito.
                                this.draft = new StringPair(this.contactStore.getRecord(recipient).number, "", this.currentService.id);
                                // The chosen contact moves into the recent numbers, and the list
                                // is refilled so it shows that change.
                                this.recentNumbers.add(recipient);
                                this.recipientList.fillRecipients(this.contactStore, this.recentNumbers);
                            }
                        }
                        if (validationResult != null) {
                            this.alertTitle = "Attenzione";
                            this.alertText = validationResult;
                            this.alertType = AlertType.WARNING;
                            this.returnScreen = this.recipientList;
                            this.showAlert();
                        } else {
                            boolean errors = false;
                            // From here on, currentService is the service chosen on this screen
                            // rather than the one left by the main-menu scan. The draft already
                            // holds the older service id.
                            this.currentService = this.serviceStore.findOperator(this.recipientList.getSelectedService());
                            if (this.currentService == null) {
                                errors = true;
                                this.alertText = "Incosistenza dati memorizzati nel cellulare, reinstallare l'applicazione";
                            }
                            // An AppFailure from loadAccount reaches the INFO alert asking for a
                            // configured service. Other errors fall through to the outer Throwable
                            // handler.
                            this.currentAccount = this.serviceStore.loadAccount(this.currentService.id);
                            if (this.currentAccount.username.equals("") || this.currentAccount.password.equals("")) {
                                errors = true;
                            }
                            if (errors || this.currentAccount.username.equals("") || this.currentAccount.password.equals("")) {
                                this.alertTitle = "Attenzione";
                                this.alertText = "Le impostazioni presenti in \"Setup -> Servizi\" non sono corrette, non hai inserito lo username o la password per il servizio scelto";
                                this.alertType = AlertType.WARNING;
                                this.returnScreen = this.recipientList;
                                this.showAlert();
                            } else {
                                // An empty signature is used when the read fails. It only matters
                                // when no text is carried over and the form's signature option is
                                // chosen.
                                String signature;
                                try {
                                    signature = this.settingsStore.getSignature();
                                } catch (AppException ae) {
                                    signature = "";
                                }
                                // Il contacaratteri lo faccio partire prima di visualizzare
                                boolean counterEnabled = this.settingsStore.isCharCounterEnabled();
                                if (counterEnabled && (!this.counterStarted)) {
                                    this.titleUpdater = new TitleUpdater(this);
                                    this.titleUpdater.start();
                                    this.counterStarted = true;
                                }

                                // The saved signature (getSignature) is used as starting text only
                                // when no text is carried over and the form's signature option is
                                // selected.
                                if ((this.messageText == null || this.messageText.equals("")) && this.recipientList.isSignatureSelected()) {
                                    this.messageText = signature;
                                }

                                // Defaults to true when the setting cannot be read.
                                boolean lastMessageInEditor = true;
                                try {
                                    lastMessageInEditor = this.settingsStore.isLastMessageInEditor();
                                } catch (AppException ae) {
                                }

                                // The editor gets the resolved service, the carried text and the
                                // serviceStore. It also receives the counter flag, so it knows
                                // whether the title updater started above is running.
                                this.composer = new MessageEditor(this, this.currentService, this.messageText, this.serviceStore, lastMessageInEditor, counterEnabled);
                                this.display.setCurrent(this.composer);
                            }
                        }
                    } catch (AppFailure afe) {
                        this.alertTitle = "Infomazione";
                        this.alertText = "Per poter spedire gli SMS devi devi configurare almeno un servizio in: \"Setup -> Servizi\" ";
                        this.alertType = AlertType.INFO;
                        this.returnScreen = this.mainMenu;
                        this.showAlert();
                    }
                } else if (cmd == NewMessageForm.addressBookCommand) {
                    try {
                        this.contactPicker = new ContactPicker(this);
                        this.contactPicker.populate(this.contactStore, this.contactPicker.getSelectedContactId());
                        this.display.setCurrent(this.contactPicker);
                    } catch (AppException ae) {
                        this.alertTitle = "Errore";
                        this.alertText = "Errore lettura dei dati dal dispositivo";
                        this.alertType = AlertType.ERROR;
                        this.returnScreen = this.mainMenu;
                        this.showAlert();
                    }
                } else if (cmd == NewMessageForm.newNumberCommand) {
                    this.recipientList.showTextRecipient();
                } else if (cmd == NewMessageForm.recentNumbersCommand) {
                    this.recipientList.showAddressBookRecipient();
                    this.recipientList.fillRecipients(this.contactStore, this.recentNumbers);
                } else if (cmd == NewMessageForm.backCommand) {
                    this.display.setCurrent(this.mainMenu);
                }
            } catch (Throwable thr) {
                this.alertTitle = "Errore";
                this.alertText = "Erorre durante l'elaborazione dei dati salvati sul dispositivo";
                this.alertType = AlertType.ERROR;
                this.returnScreen = this.mainMenu;
                this.showAlert();
            }
        } else if (screen == this.composer) {
            // The editor's text is copied on every command, back included. Returning to the editor
            // later can then carry it over through messageText.
            this.messageText = this.composer.getText();
            try {
                // Only send and back save the text as the last message, and only when it is
                // non-empty. For example, with signature "Ciao" and text "Ciao", nothing is saved,
                // so the resend item keeps the earlier message.
                if (((cmd == MessageEditor.sendCommand) || (cmd == MessageEditor.backCommand)) && this.composer.getText() != null && !this.composer.getText().equals("")) {
                    // Salvo il testo come ultimo messaggio se diverso da quello memorizzato con setSignature
                    boolean isSignature = false;
                    try {
                        isSignature = this.composer.getText().equals(this.settingsStore.getSignature());
                    } catch (AppException ae) {

                    }

                    if (!isSignature) {
                        try {
                            this.settingsStore.setLastMessage(this.composer.getText());
                        } catch (AppException ae) {
                            // Non faccio niente, tanto posso fare a meno di loggare l'errore
                        }
                    }
                }

                // Whitespace-only text also counts as empty. For example, "   " trims to "" and
                // raises the warning, so the editor stays open.
                if (cmd == MessageEditor.sendCommand) {
                    String validationResult = null;
                    String text = this.composer.getText();
                    if ((text == null) || text.equals("") || text.trim().equals("")) {
                        validationResult = "Il testo del messaggio non pu\u00f2 essere vuoto";
                    } else {
                        // The text is written into the draft built on the recipient screen.
                        // SendForm runs on a new thread, so commandAction returns at once while
                        // sending goes on.
                        this.draft.text = text;
                        // The account is loaded again from the store for currentService, not taken
                        // from currentAccount. The final true marks a first send, in contrast with
                        // the image-code resend.
                        this.sendingScreen = new SendForm(this, this.draft, this.serviceStore.loadAccount(this.currentService.id), true);
                        this.display.setCurrent(this.sendingScreen);
                        (new Thread(this.sendingScreen)).start();
                    }
                    if (validationResult != null) {
                        this.alertTitle = "Attenzione";
                        this.alertText = validationResult;
                        this.alertType = AlertType.WARNING;
                        this.returnScreen = this.composer;
                        this.showAlert();
                    }
                } else if (cmd == MessageEditor.clearTextCommand) {
                    this.composer.setText("");
                } else if (cmd == MessageEditor.lastMessageCommand) {
                    // If the stored last message cannot be read, the fallback is messageText,
                    // which was just set from the editor's current text. A null or empty result
                    // leaves the editor unchanged.
                    String lastMessage = null;
                    try {
                        lastMessage = this.settingsStore.getLastMessage();
                    } catch (AppException ae) {
                        lastMessage = this.messageText;
                    }
                    if (lastMessage != null && !lastMessage.equals("")) {
                        this.composer.setText(lastMessage);
                    }
                } else if (cmd == MessageEditor.backCommand) {
                    this.display.setCurrent(this.recipientList);
                }
            } catch (Throwable thr) {
                this.alertTitle = "Errore";
                this.alertText = "Erorre durante l'elaborazione dei dati salvati sul dispositivo";
                this.alertType = AlertType.ERROR;
                this.returnScreen = this.mainMenu;
                this.showAlert();
            }
        } else if (screen == this.contactList) {
            try {
                // Both the list's select and edit commands open the selected contact in a
                // RemoveScreen. Its save handler then updates that same record.
                if ((cmd == List.SELECT_COMMAND) || (cmd == ContactList.editCommand)) {
                    long id = this.contactList.getSelectedContactId();
                    this.currentContact = this.contactStore.getRecord(id);
                    this.currentForm = new RemoveScreen(this);
                    this.currentForm.loadContact(this.currentContact);
                    this.display.setCurrent(this.currentForm);
                } else if (cmd == ContactList.addContactCommand) {
                    // A new contact's id is the current time in milliseconds. importContacts adds
                    // its count to the time to keep ids apart when many are saved in one
                    // millisecond.
                    long timestamp = System.currentTimeMillis();
                    this.currentContact = new Contact(timestamp, "", "");
                    this.currentForm = new NewContactForm(this);
                    this.currentForm.loadContact(this.currentContact);
                    this.display.setCurrent(this.currentForm);
                } else if (cmd == ContactList.deleteCommand) {
                    this.deleteContact();
                } else if (cmd == ContactList.backCommand) {
                    this.display.setCurrent(this.mainMenu);
                } else if (cmd == ContactList.importCommand) {
                    try {
                        this.alertTitle = "Informazione";
                        this.alertText = this.importContacts();
                        this.alertType = AlertType.INFO;
                    } catch (AppException ae) {
                        this.alertTitle = "Errore";
                        this.alertText = "Si sono verificati degli errori durante l'importazione dei contatti";
                        this.alertType = AlertType.ERROR;
                    }
                    this.contactList.populate(this.contactStore, this.contactList.getSelectedContactId());
                    // With no returnScreen, showAlert uses plain setCurrent(alert). Closing the
                    // alert then returns to the contact list, the screen shown before it.
                    this.returnScreen = null;
                    this.showAlert();
                }
            } catch (Throwable thr) {
                this.alertTitle = "Errore";
                this.alertText = "Erorre durante l'elaborazione dei dati della rubrica";
                this.alertType = AlertType.ERROR;
                this.returnScreen = this.contactList;
                this.showAlert();
            }
        } else if (screen == this.contactPicker) {
            try {
                if ((cmd == List.SELECT_COMMAND) || (cmd == ContactPicker.addContactCommand)) {
                    long id = this.contactPicker.getSelectedContactId();
                    // A return of -1 means nothing is selected. The recipient screen is then shown
                    // unchanged.
                    if (id != -1) {
                        this.recentNumbers.add(id);
                        this.recipientList.fillRecipients(this.contactStore, this.recentNumbers);
                    }
                    this.display.setCurrent(this.recipientList);
                } else if (cmd == ContactPicker.backCommand) {
                    this.display.setCurrent(this.recipientList);
                }
            } catch (Throwable thr) {
                this.alertTitle = "Errore";
                this.alertText = "Erorre durante l'elaborazione dei dati della rubrica";
                // The alert shows thr.toString(), which replaces the text set on the line before.
                this.alertText = thr.toString();
                this.alertType = AlertType.ERROR;
                this.returnScreen = this.recipientList;
                this.showAlert();
            }
        } else if (screen == this.currentForm) {
            try {
                if (cmd == ContactForm.saveCommand) {
                    // The checks run in order: empty name, then empty number, then validateNumber.
                    // The first failure becomes the warning, and the form stays open with its
                    // fields as typed.
                    String name = this.currentForm.getName();
                    String number = this.currentForm.getNumber();
                    String msg = null;
                    if (name.equals("")) {
                        msg = "Il campo nome non pu\u00f2 essere vuoto";
                    } else if (number.equals("")) {
                        msg = "Il campo numero non pu\u00f2 essere vuoto";
                    } else if (!(msg = this.validateNumber(number)).equals("OK")) {
                        // msg è impostata dal validate
                    } else {
                        // Saving an existing contact overwrites it by id. The list is then
                        // repopulated with the saved contact's id before the success alert returns
                        // to the list.
                        this.currentContact.name = name;
                        this.currentContact.number = number;
                        this.contactStore.saveRecord(this.currentContact);
                        this.contactList.populate(this.contactStore, this.currentContact.id);
                        this.alertTitle = "Informazione";
                        this.alertText = "Contatto salvato correttamente";
                        this.alertType = AlertType.INFO;
                        this.returnScreen = this.contactList;
                        this.showAlert();
                        // Both fields are cleared after the alert is shown, so further commands
                        // from the old form no longer match any branch.
                        this.currentContact = null;
                        this.currentForm = null;
                        msg = null;
                    }
                    if (msg != null) {
                        this.alertTitle = "Attenzione";
                        this.alertText = msg;
                        this.alertType = AlertType.WARNING;
                        this.returnScreen = this.currentForm;
                        this.showAlert();
                    }
                } else if (cmd == RemoveScreen.deleteCommand) {
                    this.deleteContact();
                } else if (cmd == ContactForm.backCommand) {
                    this.display.setCurrent(this.contactList);
                }
            } catch (Throwable thr) {
                this.alertTitle = "Errore";
                this.alertText = "Erorre durante l'elaborazione dei dati della rubrica";
                this.alertType = AlertType.ERROR;
                this.returnScreen = this.contactList;
                this.showAlert();
            }
        } else if (screen == this.setupMenu) {
            try {
                if ((cmd == List.SELECT_COMMAND) || (cmd == SetupMenu.editCommand)) {
                    // Each entry reads its current value before building the form. When the read
                    // fails, the defaults are an address book flag of 1, a character counter of 0,
                    // an empty signature and a mode of 0.
                    switch (this.setupMenu.getSelection()) {
                        case 0:
                            // A new service list is built each time and its first row is selected.
                            this.accountList = new ServiceList(this, this.serviceStore);
                            this.accountList.setSelection(0);
                            this.display.setCurrent(this.accountList);
                            break;
                        case 1:
                            this.credentialsForm = new LoginForm(this, "Inserisci lo username e la password con cui ti sei registrato al sito: http://www.sms-portale.example. Ricorda che l'iscrizione al forum e al sito sono indipendenti.");
                            // Starts both fields empty, so a failed settings read opens the form
                            // blank instead of failing.
                            String username = "";
                            String password = "";
                            try {
                                username = this.settingsStore.getUsername();
                                password = this.settingsStore.getPassword();
                            } catch (AppException ae) {
                                
                            }
                            this.credentialsForm.setUsername(username);
                            this.credentialsForm.setPassword(password);
                            this.display.setCurrent(this.credentialsForm);
                            break;
                        case 2:
                            int flag;
                            try {
                                flag = this.settingsStore.getAddressBookFlag();
                            } catch (AppException ae) {
                                flag = 1;
                            }
                            this.addressBookTypeForm = new AddressBookTypeForm(this, flag);
                            this.display.setCurrent(this.addressBookTypeForm);
                            break;
                        case 3:
                            int setting;
                            try {
                                setting = this.settingsStore.getCharCounter();
                            } catch (AppException ae) {
                                setting = 0;
                            }
                            this.counterForm = new SmsCounterForm(this, setting);
                            this.display.setCurrent(this.counterForm);
                            break;
                        case 4:
                            String signature;
                            try {
                                signature = this.settingsStore.getSignature();
                            } catch (AppException ae) {
                                signature = "";
                            }
                            // The current signature is preloaded into the text entry form. Its
                            // save command stores whatever is typed, an empty value included.
                            this.signatureForm = new TextEntryForm(this, "Firma", "Firma", signature, 30, 0, "Il valore immesso in questo campo sar\u00e0 inserito automaticamente alla creazione di un nuovo SMS.");
                            this.display.setCurrent(this.signatureForm);
                            break;
                        case 5:
                            int selection;
                            try {
                                selection = this.settingsStore.getMode();
                            } catch (AppException ae) {
                                selection = 0;
                            }
                            this.lastMessageForm = new LastMessageForm(this, selection);
                            this.display.setCurrent(this.lastMessageForm);
                            break;

                    }
                } else if (cmd == SetupMenu.backCommand) {
                    this.display.setCurrent(this.mainMenu);
                }
            } catch (Throwable thr) {
                this.alertTitle = "Errore";
                this.alertText = "Erorre durante l'elaborazione dei dati della rubrica";
                this.alertType = AlertType.ERROR;
                this.returnScreen = this.contactList;
                this.showAlert();
            }
        } else if (screen == this.credentialsForm) {
            try {
                if (cmd == LoginForm.saveCommand) {
                    String username = this.credentialsForm.getUsername();
                    String password = this.credentialsForm.getPassword();
                    String validationResult = "";
                    // Both fields must be non-empty. The main menu checks the same rule before it
                    // allows composing.
                    if (username.equals("")) {
                        validationResult = "Il campo username non pu\u00f2 essere vuoto";
                    } else if (password.equals("")) {
                        validationResult = "Il campo password non pu\u00f2 essere vuoto";
                    } else {
                        this.settingsStore.setUsername(username);
                        this.settingsStore.setPassword(password);
                        this.alertTitle = "Informazione";
                        this.alertText = "Impostazioni salvate correttamente";
                        this.alertType = AlertType.INFO;
                        this.returnScreen = this.setupMenu;
                        this.showAlert();
                        // The form field is cleared after saving, so a stray command from the old
                        // form matches no branch.
                        this.credentialsForm = null;
                    }
                    if (!validationResult.equals("")) {
                        this.alertTitle = "Attenzione";
                        this.alertText = validationResult;
                        this.alertType = AlertType.WARNING;
                        this.returnScreen = this.currentForm;
                        this.showAlert();
                    }
                } else if (cmd == LoginForm.backCommand) {
                    this.display.setCurrent(this.setupMenu);
                    this.credentialsForm = null;
                }
            } catch (Throwable thr) { // Anche le OutOfMemory
                this.alertTitle = "Errore";
                this.alertText = "Erorre durante l'elaborazione dei dati della rubrica";
                this.alertType = AlertType.ERROR;
                this.returnScreen = this.contactList;
                this.showAlert();
            }
        } else if (screen == this.addressBookTypeForm) {
            try {
                if (cmd == AddressBookTypeForm.saveCommand) {
                    int newFlag = this.addressBookTypeForm.getType();
                    // Mi salvo quello nuovo salvo le impostazioni
                    this.settingsStore.setAddressBookFlag(newFlag);
                    // The main menu is refreshed after the flag changes. The recipient screen
                    // reads the flag again each time it is opened.
                    this.mainMenu.refresh(this);
                    this.alertTitle = "Informazione";
                    this.alertText = "Impostazioni salvate correttamente";
                    this.alertType = AlertType.INFO;
                    this.returnScreen = this.setupMenu;
                    this.showAlert();
                    this.addressBookTypeForm = null;
                } else if (cmd == AddressBookTypeForm.backCommand) {
                    this.display.setCurrent(this.setupMenu);
                    this.addressBookTypeForm = null;
                }
            } catch (Throwable thr) { // Anche le OutOfMemory
                this.alertTitle = "Errore";
                this.alertText = "Erorre durante l'elaborazione dei dati della rubrica";
                this.alertType = AlertType.ERROR;
                this.returnScreen = this.mainMenu;
                this.showAlert();
            }
        } else if (screen == this.counterForm) {
            try {
                if (cmd == SmsCounterForm.saveCommand) {
                    // The new setting is stored first. The running updater is then stopped, if one
                    // exists, so the next compose starts a new one under the new setting.
                    int newSetting = this.counterForm.getSetting();
                    // Mi salvo quello nuovo salvo le impostazioni
                    this.settingsStore.setCharCounter(newSetting);
                    // Stopping the task and clearing counterStarted lets the next composer start
                    // a new task under the new setting.
                    if (this.titleUpdater != null) {
                        this.titleUpdater.requestStop();
                        this.counterStarted = false;
                    }
                    this.alertTitle = "Informazione";
                    this.alertText = "Impostazioni salvate correttamente";
                    this.alertType = AlertType.INFO;
                    this.returnScreen = this.setupMenu;
                    this.showAlert();
                    this.counterForm = null;
                } else if (cmd == SmsCounterForm.backCommand) {
                    this.display.setCurrent(this.setupMenu);
                    this.counterForm = null;
                }
            } catch (Throwable thr) { // Anche le OutOfMemory
                this.alertTitle = "Errore";
                this.alertText = "Erorre durante l'elaborazione dei dati della rubrica";
                this.alertType = AlertType.ERROR;
                this.returnScreen = this.mainMenu;
                this.showAlert();
            }
        } else if (screen == this.signatureForm) {
            try {
                if (cmd == TextEntryForm.saveCommand) {
                    // No validation is done. An empty signature is stored as is and becomes empty
                    // starting text.
                    String signature = this.signatureForm.getText();
                    // Mi salvo quello nuovo salvo le impostazioni
                    this.settingsStore.setSignature(signature);
                    this.alertTitle = "Informazione";
                    this.alertText = "Impostazioni salvate correttamente";
                    this.alertType = AlertType.INFO;
                    this.returnScreen = this.setupMenu;
                    this.showAlert();
                    this.signatureForm = null;
                } else if (cmd == TextEntryForm.backCommand) {
                    this.display.setCurrent(this.setupMenu);
                    this.signatureForm = null;
                }
            } catch (Throwable thr) { // Anche le OutOfMemory
                this.alertTitle = "Errore";
                this.alertText = "Erorre durante l'elaborazione dei dati della rubrica";
                this.alertType = AlertType.ERROR;
                this.returnScreen = this.mainMenu;
                this.showAlert();
            }
        } else if (screen == this.lastMessageForm) {
            try {
                if (cmd == LastMessageForm.saveCommand) {
                    // The mode is stored, and the main menu is refreshed like after an address
                    // book change. The setup entry for this form reads it back with getMode.
                    int newMode = this.lastMessageForm.getSelectedType();
                    // Mi salvo quello nuovo salvo le impostazioni
                    this.settingsStore.setMode(newMode);
                    this.mainMenu.refresh(this);
                    this.alertTitle = "Informazione";
                    this.alertText = "Impostazioni salvate correttamente";
                    this.alertType = AlertType.INFO;
                    this.returnScreen = this.setupMenu;
                    this.showAlert();
                    this.lastMessageForm = null;
                } else if (cmd == LastMessageForm.backCommand) {
                    this.display.setCurrent(this.setupMenu);
                    this.lastMessageForm = null;
                }
            } catch (Throwable thr) { // Anche le OutOfMemory
                this.alertTitle = "Errore";
                this.alertText = "Erorre durante l'elaborazione dei dati della rubrica";
                this.alertType = AlertType.ERROR;
                this.returnScreen = this.mainMenu;
                this.showAlert();
            }
        } else if (screen == this.accountList) {
            try {
                if ((cmd == List.SELECT_COMMAND) || (cmd == ServiceList.editCommand)) {
                    // The id comes from the list's selected row. loadAccount throws AppFailure
                    // when it has no account, and the handler then makes blank Credentials for the
                    // service at the same position in operators. That relies on list rows and
                    // operators sharing the same order.
                    int selectedServiceId = this.accountList.getSelectedServiceId(this.serviceStore);
                    try {
                        this.currentAccount = this.serviceStore.loadAccount(selectedServiceId);
                    } catch (AppFailure afe) {
                        int selection = this.accountList.getSelection();
                        ServiceEntry currentService = (ServiceEntry)this.serviceStore.operators.elementAt(selection);
                        this.currentAccount = new Credentials(currentService.id, (byte)10, false, "", "", "");
                    }

                    // Service 7 gets the email-only form. Only one of serviceForm and
                    // emailForm is ever non-null, and the save handler depends on this to
                    // tell the two forms apart.
                    if (selectedServiceId == 7) { // Questo servizio usa solo l'email
                        this.serviceForm = null;
                        this.emailForm = new EmailInputForm(this);
                        this.emailForm.setEmail(this.currentAccount.username);
                        this.emailForm.setDefaultSelected(this.currentAccount.isDefault);
                        this.display.setCurrent(this.emailForm);
                    } else { // Ogni altro servizio usa username e password
                        this.emailForm = null;
                        this.serviceForm = new AutoLoginForm(this);
                        this.serviceForm.setUsername(this.currentAccount.username);
                        this.serviceForm.setPassword(this.currentAccount.password);
                        this.serviceForm.setDefaultSelected(this.currentAccount.isDefault);
                        this.display.setCurrent(this.serviceForm);
                    }
                } else if (cmd == ServiceList.defaultCommand) {
                    // The selected row's index is kept so that the same row can be selected again
                    // after the list is reloaded from the store.
                    int newDefaultService;
                    int selection = this.accountList.getSelection();
                    try {
                        newDefaultService = this.accountList.getSelectedServiceId(this.serviceStore);
                        this.currentAccount = this.serviceStore.loadAccount(newDefaultService);
                    } catch (AppFailure afe) {
                        ServiceEntry currentService = (ServiceEntry)this.serviceStore.operators.elementAt(selection);
                        this.currentAccount = new Credentials(currentService.id, (byte)10, false, "", "", "");
                    }
                    // clearDefaults runs on every stored account before this one is saved with
                    // isDefault true.
                    this.serviceStore.clearDefaults();
                    this.currentAccount.isDefault = true;
                    this.serviceStore.saveAccount(this.currentAccount);

                    // Reload della lista ricaricando i dati dal RMS
                    this.accountList.reload(this.serviceStore);
                    // The list is reloaded from the store so the new default shows, and the saved
                    // row index is selected again.
                    this.accountList.setSelection(selection);
                    this.display.setCurrent(this.accountList);
                } else if (cmd == ServiceList.backCommand) {
                    this.display.setCurrent(this.setupMenu);
                }
            } catch (Throwable thr) { // Anche le OutOfMemory
                this.alertTitle = "Errore";
                this.alertText = "Erorre durante l'elaborazione dei dati della rubrica";
                this.alertType = AlertType.ERROR;
                this.returnScreen = this.contactList;
                this.showAlert();
            }
        } else if ((screen == this.serviceForm) || (screen == this.emailForm)) {
            try {
                // Either save command is accepted, because the open form can be an AutoLoginForm
                // or an EmailInputForm.
                if ((cmd == LoginForm.saveCommand) || (cmd == TextEntryForm.saveCommand)) {
                    String username = null;
                    String password = null;
                    boolean defaultService;
                    // A null emailForm means the username/password form is open.
                    if (this.emailForm == null) {
                        username = this.serviceForm.getUsername();
                        password = this.serviceForm.getPassword();
                        defaultService = this.serviceForm.isDefaultSelected();
                    } else {
                        username = this.emailForm.getEmail();
                        // The email form has no password field, so a fixed non-empty password is
                        // stored. That value passes the check below. It also satisfies the
                        // non-empty password tests in the main-menu scan and on the recipient
                        // screen, which would otherwise treat this service as unconfigured.
                        password = "a";
                        defaultService = this.emailForm.isDefaultSelected();
                    }
                    String validationResult = "";
                    if (username.equals("")) {
                        validationResult = "Il campo username non pu\u00f2 essere vuoto";
                    } else if (password.equals("")) {
                        validationResult = "Il campo password non pu\u00f2 essere vuoto";
                    } else {
                        int selection = this.accountList.getSelection();
                        this.currentAccount.username = username;
                        this.currentAccount.password = password;
                        // Other accounts lose their default mark only when this one is marked
                        // default. Clearing the box leaves the other services' flags unchanged.
                        if (defaultService) {
                            this.serviceStore.clearDefaults();
                        }
                        this.currentAccount.isDefault = defaultService;
                        this.serviceStore.saveAccount(this.currentAccount);

                        // Reload della lista ricaricando i dati dal RMS
                        this.accountList.reload(this.serviceStore);
                        this.accountList.setSelection(selection);
                        this.alertTitle = "Informazione";
                        this.alertText = "Impostazioni salvate correttamente";
                        this.alertType = AlertType.INFO;
                        this.returnScreen = this.accountList;
                        this.showAlert();
                        // These fields are reset to null only after the alert is shown, so later
                        // commands from the closed form match no branch.
                        this.currentAccount = null;
                        this.serviceForm = null;
                        this.emailForm = null;
                    }
                    if (!validationResult.equals("")) {
                        this.alertTitle = "Attenzione";
                        this.alertText = validationResult;
                        this.alertType = AlertType.WARNING;
                        this.returnScreen = this.currentForm;
                        this.showAlert();
                    }
                } else if ((cmd == LoginForm.backCommand) || (cmd == TextEntryForm.backCommand)) {
                    // Back drops the edited account without saving and goes back to the service
                    // list.
                    this.currentAccount = null;
                    this.serviceForm = null;
                    this.emailForm = null;
                    this.display.setCurrent(this.accountList);
                }
            } catch (Throwable thr) { // Anche le OutOfMemory
                this.alertTitle = "Errore";
                this.alertText = "Erorre durante l'elaborazione dei dati della rubrica";
                this.alertType = AlertType.ERROR;
                this.returnScreen = this.contactList;
                this.showAlert();
            }
        } else if (screen == this.sendingScreen) {
            try {
                // The menu command clears the carried text and recipient, so the next compose does
                // not reuse them.
                if (cmd == SendForm.menuCommand) {
                    this.messageText = null;
                    this.recipientNumber = null;
                    this.display.setCurrent(this.mainMenu);
                } else if (cmd == SendForm.backCommand) {
                    this.display.setCurrent(this.composer);
                }
            } catch (Throwable thr) { // Anche le OutOfMemory
                this.alertTitle = "Errore";
                this.alertText = "Errore";
                this.alertText = thr.toString();
                this.alertType = AlertType.ERROR;
                this.returnScreen = this.recipientList;
                this.showAlert();
            }
        } else if (screen == this.captchaScreen) {
            try {
                if (cmd == ImageCodeForm.sendCommand) {
                    String validationResult = null;
                    String text = this.captchaScreen.getCode();
                    // The code must be non-blank, and its untrimmed length must equal codeLength.
                    // For example, with codeLength 5, "abc" gets the length warning and the screen
                    // stays open.
                    if ((text == null) || text.trim().equals("")) {
                        validationResult = "Il codice non pu\u00f2 essere vuoto";
                    } else if (text.length() != this.captchaScreen.codeLength) {
                        validationResult = "La lunghezza del codice inserito non corrisponde a quella dell'immagine";
                    } else {
                        // A resend after the image code reuses the same draft and reloads the
                        // account. It passes false where the first send from the editor passes true.
                        this.sendingScreen = new SendForm(this, this.draft, this.serviceStore.loadAccount(this.currentService.id), false);
                        this.display.setCurrent(this.sendingScreen);
                        (new Thread(this.sendingScreen)).start();

                    }
                    if (validationResult != null) {
                        this.alertTitle = "Attenzione";
                        this.alertText = validationResult;
                        this.alertType = AlertType.WARNING;
                        this.returnScreen = this.captchaScreen;
                        this.showAlert();
                    }
                } else if (cmd == ImageCodeForm.backCommand) {
                    this.display.setCurrent(this.composer);
                }
            } catch (Throwable thr) { // Anche le OutOfMemory
                this.alertTitle = "Errore";
                this.alertText = "Errore";
                this.alertText = thr.toString();
                this.alertType = AlertType.ERROR;
                this.returnScreen = this.recipientList;
                this.showAlert();
            }
        } else if (screen == this.aboutForm) {
            // Any command from the about form returns to the main menu.
            this.display.setCurrent(this.mainMenu);
        }
    }

    /**
     * Falls back to "\n" when the property is missing or empty. importContacts uses it to split
     * its success message over two lines.
     */
    public static final String lineSeparator() {
        String separator = System.getProperty("line.separator");
        if (separator == null || separator.equals("")) {
            separator = "\n";
        }
        return separator;
    }


    /**
     * Removes the contact selected in the contact list from the recent numbers, then from the
     * contact store. If the recent-numbers removal fails, an error alert is staged, but the record
     * is still deleted and the list refreshed. An AppException from deleteRecord or populate goes
     * to the caller.
     */
    private final void deleteContact() throws AppException {
        long id = this.contactList.getSelectedContactId();
        try {
            this.recentNumbers.remove(id);
        } catch (AppException ae) {
            this.alertTitle = "Errore";
            this.alertText = "Errore nel salvataggio degli ultimi numeri utilizzati";
            this.alertType = AlertType.ERROR;
            this.returnScreen = this.contactList;
            this.showAlert();
        }
        this.contactStore.deleteRecord(id);
        // After a deletion the list is repopulated with -1 instead of an id.
        this.contactList.populate(this.contactStore, -1);
        this.alertTitle = "Informazione";
        this.alertText = "Contatto cancellato correttamente";
        this.alertType = AlertType.INFO;
        this.returnScreen = this.contactList;
        this.showAlert();
    }

    /**
     * FOREVER keeps the alert up until the user dismisses it. The two-argument setCurrent in MIDP
     * does not accept a null next screen, so a null returnScreen goes through the one-argument
     * form instead. That form returns to the screen that was current before.
     */
    private final void showAlert() {
        Alert alert = new Alert(this.alertTitle, this.alertText, null, this.alertType);
        alert.setTimeout(Alert.FOREVER);
        if (this.returnScreen != null) {
            this.display.setCurrent(alert, this.returnScreen);
        } else {
            this.display.setCurrent(alert);
        }
    }

    /**
     * Resets the draft, the edited objects, the alert fields and most screen fields. Left
     * untouched are the main menu, the editor, the image-code screen, the contact picker, the
     * settings forms, currentService, messageText, recipientNumber and the title updater state.
     */
    private final void clearState() {
        this.currentContact = null;
        this.draft = null;
        this.currentAccount = null;
        this.currentForm = null;
        this.contactList = null;

        this.recipientList = null;

        this.accountList = null;
        this.setupMenu = null;

        this.serviceForm = null;
        this.emailForm = null;
        this.sendingScreen = null;

        this.alertTitle = null;
        this.alertText = null;
        this.alertType = null;
        this.returnScreen = null;
    }

    /**
     * Spaces become "+", and letters, digits, '-', '_' and '.' pass unchanged. Any other char up
     * to 0xFF is percent-encoded as one byte, and the rest are dropped. For example 'è' (0xE8)
     * gives "%E8" and '\n' gives "%0A", while '€' (hex "20ac") adds nothing.
     */
    public static final String urlEncode(String text) {
        String result = "";
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ') {
                result += "+";
            } else if ((text.charAt(i) >= 'a' && text.charAt(i) <= 'z')
                    || (text.charAt(i) >= 'A' && text.charAt(i) <= 'Z')
                    || (text.charAt(i) >= '0' && text.charAt(i) <= '9')
                    || text.charAt(i) == '-' || text.charAt(i) == '_'
                    || text.charAt(i) == '.') {
                result += text.charAt(i);
            } else {
                // toHexString gives lowercase hex without leading zeros. Its length is at most 2
                // only for values up to 0xFF. A single digit is padded, so a tab (0x9) gives
                // "%09", and '!' (0x21) gives "%21".
                String tmp = Integer.toHexString(text.charAt(i));
                if (tmp.length() <= 2) {
                    result += (tmp.length() == 1 ? "%0" : "%") + tmp.toUpperCase();
                }
            }
        }
        return result;
    }

    /**
     * Returns "OK" or the text of a warning. The number must be all digits, 9 or 10 long, and
     * start with one of the listed three-digit prefixes. For example, "3471234567" passes,
     * "3471234" fails on length, and "3101234567" fails on the prefix.
     */
    private static String validatePhone(String number) {
        // Controllo che il numero contenga solo cifre
        boolean onlyDigits = true;
        // Each one-char substring must parse as a byte, which only a digit does. '+', '-' and
        // letters throw and end the loop. An empty string skips the loop and then fails the length
        // check.
        for (int i = 0; i < number.length(); i++) {
            try {
                Byte.parseByte(number.substring(i, i+1));
            } catch (NumberFormatException nfe) {
                onlyDigits = false;
                break;
            }
        }
        if (!onlyDigits) {
            return "Il campo del numero di telefono non pu\u00f2 contenere caratteri";
        }

        if ((number.length() != 9) && (number.length() != 10)) {
            return "Il numero di telefono inserito non \u00e8 valido";
        }

        String validNumbers = "320,328,329,330,333,334,335,336,337,338,339,340,343,346,347,348,349,360,368,380,388,389,391,392,393,";
        // Cerco il prefisso seguito dalla virgola
        if (validNumbers.indexOf(number.substring(0, 3) + ",") == -1) {
            return "Il numero di telefono inserito non \u00e8 valido";
        }

        return "OK";
    }

    /**
     * A leading "+39" is removed before the usual check. For example, "+393471234567" is checked
     * as "3471234567". Any other leading '+' gets the international warning, and numbers without
     * '+' are checked as they are.
     */
    private final String validateNumber(String number) {
        String val;

        // Se c'è il prefisso internazionale
        if (number.length() >= 3 && number.charAt(0) == '+') {
            if (number.charAt(1) == '3' && number.charAt(2) == '9') {
                val = Dorsatro.validatePhone(number.substring(3));
            } else {
                val = "I numeri internazionali non sono supportati";
            }
        } else {
            val = Dorsatro.validatePhone(number);
        }
        return val;
    }

    /**
     * Imports "name|number" lines from the rubrica.txt resource and returns the message to show.
     * Blank lines, lines starting with '#', lines without '|', names over 30 chars, invalid
     * numbers and numbers already stored are skipped. For example, "Casa | +393471234567" saves
     * "Casa" with "+393471234567".
     */
    private final String importContacts() throws AppException {
        // The resource is looked up on the application's own class path, not on the phone's file
        // system.
        InputStream in =  this.getClass().getResourceAsStream("/rubrica.txt");
        if (in == null) {
            return "Impossibile importare nuovi contatti, il file rubrica.txt non \u00e8 stato trovato";
        }

        int importedContacts = 0;
        int read = 0;
        String line = "";
        try {
            // The stream is read one byte at a time, and each byte becomes one char. A name saved
            // as multi-byte text therefore comes out as several chars.
            do {
                read = in.read();
                // A -1 also closes the line, so a last line without a trailing newline is still
                // imported. A '\r' before '\n' is removed by the trim.
                if ((char)read == '\n' || read == -1) {
                    line = line.trim();
                    if (line.length() != 0 && !line.startsWith("#")) {
                        // Only the first '|' separates the fields, so any later '|' ends up in the
                        // number and fails validation.
                        int sep = line.indexOf("|");
                        if (sep != -1) {
                            String name = line.substring(0, sep).trim();
                            String number = line.substring(sep + 1, line.length()).trim();
                            String validationResult;
                            // A line is imported only if the name has at most 30 chars, the number
                            // is valid, and containsNumber(number) is false.
                            if (name.length() <= 30 && ((validationResult = this.validateNumber(number)).equals("OK"))
                                    && (!this.contactStore.containsNumber(number))) {
                                // Several contacts can be saved in one millisecond, so the count
                                // imported so far is added to the clock to give each its own id.
                                long timestamp = System.currentTimeMillis() + importedContacts;
                                this.currentContact = new Contact(timestamp, "", "");
                                this.currentContact.name = name;
                                this.currentContact.number = number;
                                this.contactStore.saveRecord(this.currentContact);
                                importedContacts++;
                            }
                        }
                    }
                    // The buffer is reset after every line, whether it was imported or skipped.
                    line = "";
                } else {
                    line += (char)read;
                }
            } while (read != -1);
        } catch (IOException ioe) {
            // On a read error, the message reports how many contacts were already saved. The
            // finally block still closes the stream.
            return "Si sono verificati degli errori durante l'importazione"
                    + ", importati correttamente "
                    + importedContacts + " contatti";
        } finally {
            try {
                in.close();
            } catch (IOException ioe) {
            }
        }

        if (importedContacts  > 0) {
            // The suffix gives singular "o" for one contact and plural "i" otherwise. For example,
            // 3 imported gives "Aggiunti 3 contatti".
            String plural = importedContacts == 1 ? "o" : "i";
            return "Importazione effettuata correttamente." + Dorsatro.lineSeparator() +
                    "Aggiunt" + plural + " "
                    + importedContacts + " contatt" + plural;
        }
        // Reached when the file is read through but every line was skipped.
        return "Non sono stati trovati dei nuovi contatti da importare.";
    }

}
