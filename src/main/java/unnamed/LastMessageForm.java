/*
 * Lets the user pick one of four exclusive ways of keeping the last written message, preselects
 * the stored choice, and reports the picked index to the midlet, which listens for the save and
 * back commands.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import dorsatro.ui.Dorsatro;

public final class LastMessageForm extends Form {
	public static final Command saveCommand = new Command("Salva", Command.OK, 1);
	public static final Command backCommand = new Command("Indietro", Command.BACK, 2);
	/**
	 * Exclusive group, so one of the four options is selected and getSelectedType returns 0 to 3.
	 */
	private ChoiceGroup type;

	public LastMessageForm(Dorsatro dorsatro, int typeIndex) {
		super("Ultimo messaggio");
		this.type = new ChoiceGroup("", Choice.EXCLUSIVE, new String[]{"Tipo 1", "Tipo 2", "Tipo 3", "Tipo 4"}, null);
		append(this.type);
		// typeIndex must be 0 to 3, or setSelectedIndex throws IndexOutOfBoundsException; the help
		// text appended inside selectType lands below the choice group because it is added after
		// it.
		selectType(typeIndex);
		addCommand(saveCommand);
		addCommand(backCommand);
		setCommandListener(dorsatro);
	}

	private void selectType(int typeIndex) {
		this.type.setSelectedIndex(typeIndex, true);
		append(new StringItem(null, "Questa impostazione permette di personalizzare il modo di recuperare l'ultimo messaggio che è stato scritto. \n Tipo 1: Menu iniziale e scrittura testo\n Tipo 2: Solo menu iniziale\n Tipo 3: Solo scrittura testo\n Tipo 4: Non salvarlo"));
	}

	public final int getSelectedType() {
		return this.type.getSelectedIndex();
	}
}
