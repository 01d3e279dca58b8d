/*
 * Builds a read-only information screen from labelled StringItems, adds the sent-message count
 * read from the settings store when that read succeeds, and gives its one back command to the
 * midlet, which is set as the form's command listener.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import dorsatro.ui.Dorsatro;

public final class AboutForm extends Form {
	/**
	 * Static, so the midlet's listener can recognise this command by identity as
	 * AboutForm.backCommand.
	 */
	public static final Command backCommand = new Command("Indietro", Command.BACK, 3);

	public AboutForm(Dorsatro midlet, SettingsStore settingsStore) {
		super("Informazioni");
		String separator = Dorsatro.lineSeparator();
		append(new StringItem("Dorsatro", null));
		// Each item holding a space plus the line separator works as a blank spacer line between
		// entries.
		append(new StringItem(null, " " + separator));
		append(new StringItem("Versione: ", "1.51"));
		append(new StringItem(null, " " + separator));
		append(new StringItem(null, " " + separator));
		append(new StringItem("Sito: ", null));
		append(new StringItem(null, " " + separator));
		append(new StringItem(null, "http://www.smsapp.example"));
		append(new StringItem(null, " " + separator));
		append(new StringItem(null, " " + separator));
		append(new StringItem("Autore:", null));
		append(new StringItem(null, " " + separator));
		append(new StringItem(null, "Mario Rossi"));
		append(new StringItem(null, " " + separator));
		append(new StringItem(null, "<autore@smsapp.example>"));
		append(new StringItem(null, " " + separator));
		append(new StringItem(null, " " + separator));
		// If the count cannot be read, the count line and its spacer are left out and the rest of
		// the form still shows.
		try {
			int sentCount = settingsStore.getSentCount();
			StringItem stringItem = new StringItem(null, "Messaggi spediti correttamente: " + sentCount);
			append(stringItem);
			append(new StringItem(null, " " + separator));
		} catch (AppException e) {
		}
		addCommand(backCommand);
		setCommandListener(midlet);
	}
}
