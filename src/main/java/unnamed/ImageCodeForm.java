/*
 * Shows an image loaded from a URL above a text field where the user types the code seen in it.
 * The session key and server id from the SmsResponse are kept in public fields, ready for whoever
 * sends the code. The field's capacity comes from the chosen operator's codeLength.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import dorsatro.ui.Dorsatro;

public final class ImageCodeForm extends Form {
  private TextField codeField;
  public String sessionKey;
  public long serverId;
  public byte codeLength;
  public static final Command sendCommand = new Command("Invia", Command.OK, 1);
  public static final Command backCommand = new Command("Indietro", Command.BACK, 2);

  /**
   * codeLength is the operator's image code length. The code field allows one character more than that.
   */
  public ImageCodeForm(Dorsatro midlet, String url, SmsResponse smsResponse, int serviceId) throws AppException {
    super("Immagine");
    this.codeLength = midlet.serviceStore.findOperator(serviceId).codeLength;
    this.sessionKey = smsResponse.sessionKey;
    this.serverId = smsResponse.serverId;
    this.append(this.codeField = new TextField("Codice", null, this.codeLength + 1, TextField.ANY));
    // The field is appended before loading, so if loading or decoding fails, construction aborts
    // with a half-built form.
    byte[] imageData = ResourceLoader.loadBytes(url);
    Image image = null;

    try {
      // Bytes that are not a decodable image make createImage throw IllegalArgumentException. That
      // becomes a plain AppException, and nothing more is appended.
      image = Image.createImage(imageData, 0, imageData.length);
    } catch (IllegalArgumentException e) {
      throw new AppException();
    }

    this.append(image);
    this.addCommand(sendCommand);
    this.addCommand(backCommand);
    this.setCommandListener(midlet);
  }

  public final String getCode() {
    return this.codeField.getString();
  }
}
