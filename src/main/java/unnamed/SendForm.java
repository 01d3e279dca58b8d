/*
 * Sends one request to the SMS web service by HTTP POST and shows the outcome on this form. The
 * constructor builds the form-encoded body: either a first send with credentials, number and text,
 * or a reply with the characters typed for an image code, read from the midlet's captchaScreen.
 * run calls sendRequest, which appends one progress line per stage, then maps the resulting status
 * code to a title and message, or for code 100 hands over to a new image-code screen. run blocks
 * on network I/O until the reply is read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import dorsatro.ui.Dorsatro;

public final class SendForm extends Form implements Runnable {
	private Dorsatro midlet;
	/**
	 * Kept so that an image-code screen opened for code 100 can be given the credential id.
	 */
	private Credentials currentCredentials;
	public static final Command menuCommand = new Command("Menu", Command.OK, 1);
	public static final Command backCommand = new Command("Indietro", Command.BACK, 2);
	/**
	 * Built once in the constructor and posted unchanged by run.
	 */
	private String requestBody;
	private SettingsStore settingsStore;

	public SendForm(Dorsatro dorsatro, StringPair numberAndText, Credentials credentials, boolean firstSend) {
		super("");
		this.midlet = dorsatro;
		this.currentCredentials = credentials;
		addCommand(menuCommand);
		addCommand(backCommand);
		this.settingsStore = dorsatro.settingsStore;
		// With firstSend false, midlet.captchaScreen must already be set, because
		// buildImageCodeQuery reads its id, code and key.
		this.requestBody = firstSend ? buildSmsQuery(numberAndText, credentials) : buildImageCodeQuery(dorsatro);
		setCommandListener(dorsatro);
	}

	public final void run() {
		boolean failed;
		String title = "";
		String errorMessage = "";
		// sendRequest appends its own progress items before the result label that follows.
		SmsResponse response = sendRequest(this.requestBody);
		StringItem stringItem = new StringItem("Esito: ", null);
		append(stringItem);
		// Only 20, 21 and 100 leave failed false; every other case sets an error message that is
		// shown after the switch.
		switch (response.statusCode) {
			// Codes 10, 12 and 14 come from the connection stages in sendRequest, and 15 from a
			// reply that could not be parsed.
			case 10:
				failed = true;
				errorMessage = "Impossibile inviare il messaggio al server, controlla i parametri di connessione della rete.";
				break;
			case 12:
				failed = true;
				errorMessage = "Impossibile connettersi al server, devi autorizzare Dorsatro a spedire dati sulla rete.";
				break;
			case 13:
				failed = true;
				errorMessage = "Al momento ci sono problemi sui server di Dorsatro, riprova più tardi, ci scusiamo per il disservizio. Per avere aggiornamenti controlla il forum.";
				break;
			case 14:
				failed = true;
				errorMessage = "Il tempo a disposizione per leggere una risposta dal server è scaduto, assicurati che i tuoi parametri di connessione siano corretti provando a navigare con il browser del cellulare. Il messaggio potrebbe non essere arrivato a destinazione.";
				break;
			case 15:
				failed = true;
				errorMessage = "Si sono verificati degli errori di comunicazione tra il cellulare e il server di Dorsatro, il messaggio potrebbe non essere arrivato a destinazione.";
				break;
			case 20:
			case 21:
				failed = false;
				title = "Messaggio spedito";
				stringItem = new StringItem(null, "OK" + Dorsatro.lineSeparator());
				append(stringItem);
				// Only code 20 replies carry fields, so for 21 remaining stays -1 and the count is
				// not shown.
				if (response.hasRemaining()) {
					stringItem = new StringItem("SMS rimanenti: ", null);
					append(stringItem);
					stringItem = new StringItem(null, String.valueOf(response.remaining));
					append(stringItem);
					stringItem = new StringItem(null, " " + Dorsatro.lineSeparator());
					append(stringItem);
				}
				if (response.statusCode == 20) {
					stringItem = new StringItem(null, " " + Dorsatro.lineSeparator());
					append(stringItem);
					stringItem = new StringItem("Messaggio spedito correttamente.", null);
					append(stringItem);
					stringItem = new StringItem(null, " " + Dorsatro.lineSeparator());
					append(stringItem);
				} else {
					stringItem = new StringItem(null, " " + Dorsatro.lineSeparator());
					append(stringItem);
					stringItem = new StringItem("La mail contenente il messaggio è stata spedita correttamente.", null);
					append(stringItem);
					stringItem = new StringItem(null, " " + Dorsatro.lineSeparator());
					append(stringItem);
				}
				if (response.hasNotice()) {
					stringItem = new StringItem(null, " " + Dorsatro.lineSeparator());
					append(stringItem);
					stringItem = new StringItem(null, response.notice);
					append(stringItem);
					stringItem = new StringItem(null, " " + Dorsatro.lineSeparator());
					append(stringItem);
				}
				if (response.newVersion) {
					stringItem = new StringItem(null, " " + Dorsatro.lineSeparator());
					append(stringItem);
					stringItem = new StringItem(null, "E' disponibile una nuova versione di dorsatro, visita il sito: http://www.smsapp.example");
					append(stringItem);
					stringItem = new StringItem(null, " " + Dorsatro.lineSeparator());
					append(stringItem);
				}
				// Both paths break, so a success never falls into case 40; failing to update the
				// sent counter does not change what is shown.
				try {
					this.settingsStore.setSentCount(this.settingsStore.getSentCount() + 1);
					break;
				} catch (AppException e) {
					break;
				}
			case 40:
				failed = true;
				errorMessage = "Impossibile utilizzare il servizio, i dati inviati sono incorretti, potrebbe essersi verificato un errore nella comunicazione.";
				break;
			case 41:
				failed = true;
				errorMessage = "Stai cercando di utilizzare un servizio che non è più supportato.";
				break;
			case 42:
				failed = true;
				errorMessage = "Il sito dell'operatore non permette in questo momento di inviare messaggi, verifica con il pc se il servizio funziona correttamente, riprova più tardi oppure utilizza un altro servizio.";
				break;
			case 43:
				failed = true;
				errorMessage = "Il sito dell'operatore non permette in questo momento di inviare messaggi, verifica con il pc se il servizio funziona correttamente, riprova più tardi oppure utilizza un altro servizio.";
				break;
			case 53:
				failed = true;
				errorMessage = "La versione che stai utilizzando non è più supportata, aggiorna Dorsatro da :http://www.smsapp.example";
				break;
			case 54:
				failed = true;
				errorMessage = "Il servizio per questo operatore è temporaneamente sospeso per manutenzione, ci scusiamo per il disservizio. Per avere aggiornamenti controlla il forum.";
				break;
			case 55:
				failed = true;
				errorMessage = "Il servizio Dorsatro è cambiato, per maggiori informazioni e per le novità sul servizio visita il sito: http://www.smsapp.example";
				break;
			case 60:
				failed = true;
				errorMessage = "Lo username o la password inserite per il sito dell'operatore scelto sono errati.";
				break;
			case 61:
				failed = true;
				errorMessage = "Sono stati esauriti i messaggi giornalieri a disposizione per questo servizio.";
				break;
			case 62:
				failed = true;
				errorMessage = "Con il servizio scelto è possibile inviare messaggi solamente a numeri Vodafone.";
				break;
			case 63:
				failed = true;
				errorMessage = "Nel campo username bisogna specificare l'indirizzo e-mail completo comprensivo di dominio.";
				break;
			case 64:
				failed = true;
				errorMessage = "Stai cercando di spedire un messaggio ad un numero di telefono non valido.";
				break;
			case 65:
				failed = true;
				errorMessage = "Per spedire SMS con il sito della TIM è necessario possedere uno username e una password numerica, per maggiori informazioni consulta il sito: http://www.smsapp.example";
				break;
			case 66:
				failed = true;
				errorMessage = "Lo username o la password inserite in: \"Setup -> Login su Dorsatro\" sono incorretti, per utilizzare il servizio è necessario registrarsi al sito: http://www.smsapp.example (la registrazione al forum e al sito sono indipendenti)";
				break;
			case 67:
				failed = true;
				errorMessage = "Non é stato possibile spedire il messaggio, il testo è troppo lungo.";
				break;
			case 68:
				failed = true;
				errorMessage = "Non hai a disposizione abbastanza crediti per poter spedire un SMS con questo servizio.";
				break;
			case 69:
				failed = true;
				errorMessage = "L'indirizzo email che stai cercando di utilizzare non è corretto.";
				break;
			case 70:
				failed = true;
				errorMessage = "Non hai completato correttamente la registrazione sul sito della vodafone, collegati al loro sito e completala.";
				break;
			case 90:
				failed = true;
				errorMessage = "Per evitare abusi non è possibile spedire messaggi da una connessione fissa (es un emulatore per pc oppure con il telefono collegato al pc).";
				break;
			case 91:
				failed = true;
				errorMessage = "Il tuo account è stato disabilitato perché hai abusato del servizio, leggi le condizioni generali.";
				break;
			case 100:
				failed = false;
				try {
					// Stored on the midlet so that buildImageCodeQuery can later read its
					// serverId, code and sessionKey for the follow-up request.
					this.midlet.captchaScreen = new ImageCodeForm(this.midlet, response.imageUrl, response, this.currentCredentials.id);
					this.midlet.display.setCurrent(this.midlet.captchaScreen);
					title = "Immagine";
				} catch (AppException e) {
					title = "Attenzione";
					append(new StringItem(null, "Ricevuta immagine" + Dorsatro.lineSeparator()));
					append(new StringItem(Dorsatro.lineSeparator() + "ERRORE", "Il cellulare non è in grado di visualizzare l'immagine di controllo." + Dorsatro.lineSeparator()));
				}
				break;
			case 101:
				failed = true;
				errorMessage = "I caratteri inseriti non corrispondono all'immagine che è stata visualizzata.";
				break;
			case 102:
				failed = true;
				errorMessage = "E' scaduto il tempo a disposizione per inserire i caratteri corrispondenti all'immagine.";
				break;
			case 103:
				failed = true;
				errorMessage = "E' stato superato il numero massimo di tentativi per l'inserimento dei caratteri corrispondenti all'immagine.";
				break;
			case 104:
				failed = true;
				errorMessage = "Non è stato possibile completare l'invio del messaggio.";
				break;
			// Any code without its own case ends up here.
			default:
				failed = true;
				errorMessage = "Non è stato possibile interpretare la risposta del server, per risolvere il problema installa l'ultima versione di Dorsatro disponibile al sito: http://www.smsapp.example";
				break;
		}
		if (failed) {
			title = "Attenzione";
			append(new StringItem(null, "ERRORE" + Dorsatro.lineSeparator()));
			append(new StringItem(Dorsatro.lineSeparator() + "Messaggio non spedito:", errorMessage + Dorsatro.lineSeparator()));
		}
		// The title stays empty until this point, because the constructor passes an empty string.
		setTitle(title);
	}

	/**
	 * Builds the first-send body with a fixed v, then the credential id, username, password and
	 * number, the optional settings-store login as e and d, the text, and the screen width as la.
	 * All values except the id and width go through urlEncode.
	 */
	private String buildSmsQuery(StringPair numberAndText, Credentials credentials) {
		String query = "";
		query += "v=1510";
		query += "&s=" + credentials.id;
		query += "&u=" + Dorsatro.urlEncode(credentials.username);
		query += "&p=" + Dorsatro.urlEncode(credentials.password);
		query += "&n=" + Dorsatro.urlEncode(numberAndText.number);
		// A failing read skips the rest of this block: if getPassword throws, &e is kept but &d is
		// dropped.
		try {
			query += "&e=" + Dorsatro.urlEncode(this.settingsStore.getUsername());
			query += "&d=" + Dorsatro.urlEncode(this.settingsStore.getPassword());
		} catch (AppException e) {
		}
		query += "&t=" + Dorsatro.urlEncode(numberAndText.text);
		try {
			// The width comes from a fresh canvas; if creating it throws, la is left out.
			Canvas canvas = new BlankCanvas();
			query += "&la=" + canvas.getWidth();
		} catch (Exception e2) {
		}
		return query;
	}

	/**
	 * Reads the current captchaScreen and throws NullPointerException if none is set; the result
	 * has the shape a=1&w=id&c=code&z=key, with each value URL-encoded.
	 */
	private static String buildImageCodeQuery(Dorsatro dorsatro) {
		String query = "";
		query += "a=1";
		query += "&w=" + Dorsatro.urlEncode(String.valueOf(dorsatro.captchaScreen.serverId));
		query += "&c=" + Dorsatro.urlEncode(dorsatro.captchaScreen.getCode());
		return query + "&z=" + Dorsatro.urlEncode(dorsatro.captchaScreen.sessionKey);
	}

	/**
	 * Runs three stages and reports each as OK or KO: opening the connection (failure gives 12),
	 * setting headers and writing the body (failure gives 10), and reading the reply (failure
	 * gives 14). A reply that is read is passed to parseResponse, and any exception there becomes
	 * 15.
	 */
	private SmsResponse sendRequest(String requestBody) {
		SmsResponse smsResponse = new SmsResponse();
		append(new StringItem("Autorizzazioni: ", null));
		HttpConnection connection;
		try {
			connection = (HttpConnection) Connector.open("http://m.smsapp.example/a.php", Connector.READ_WRITE);
			append(new StringItem(null, "OK" + Dorsatro.lineSeparator()));
		} catch (Exception e) {
			append(new StringItem(null, "KO" + Dorsatro.lineSeparator()));
			smsResponse.statusCode = 12;
			return smsResponse;
		}
		append(new StringItem("Connessione: ", null));
		DataOutputStream out = null;
		try {
			connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent", "Dorsatro 1.51");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Keep-Alive", "180");
			connection.setRequestProperty("Connection", "keep-alive");
			out = connection.openDataOutputStream();
			append(new StringItem(null, "OK" + Dorsatro.lineSeparator()));
			append(new StringItem("Invio SMS: ", null));
			// getBytes uses the platform default encoding.
			byte[] b = requestBody.getBytes();
			out.write(b, 0, b.length);
		} catch (Exception e) {
			try {
				if (out != null) {
					out.close();
				}
				connection.close();
			} catch (IOException e2) {
			}
			append(new StringItem(null, "KO" + Dorsatro.lineSeparator()));
			smsResponse.statusCode = 10;
			return smsResponse;
		}
		DataInputStream in = null;
		String answer;
		try {
			Thread.sleep(100);
			in = connection.openDataInputStream();
			// The length comes from getLength, then from the Content-Length header; -1 or 0 means
			// it is unknown.
			int contentLength = -1;
			try {
				contentLength = (int) connection.getLength();
			} catch (Exception e) {
			}
			if (contentLength == -1) {
				try {
					contentLength = connection.getHeaderFieldInt("Content-Length", -1);
				} catch (Exception e2) {
				}
			}
			StringBuffer buffer;
			byte[] message;
			// With an unknown length, each byte is widened to one char until end of stream;
			// otherwise exactly contentLength bytes are read, and readFully throws EOFException if
			// the stream ends early, which is reported as 14.
			if (contentLength <= 0) {
				// length unknown: read until end of stream
				buffer = new StringBuffer();
				while (true) {
					int read = in.read();
					if (read == -1) {
						break;
					}
					buffer.append((char) read);
				}
				answer = new String(buffer);
			} else {
				message = new byte[contentLength];
				in.readFully(message);
				answer = new String(message);
			}
		} catch (Exception e) {
			try {
				if (in != null) {
					in.close();
				}
				out.close();
				connection.close();
			} catch (IOException e2) {
			}
			append(new StringItem(null, "KO" + Dorsatro.lineSeparator()));
			smsResponse.statusCode = 14;
			return smsResponse;
		}
		// Close failures are ignored once the reply text is in hand.
		try {
			if (connection != null) {
				connection.close();
			}
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
		}
		// This OK closes the send stage begun by the SMS-sending progress label.
		append(new StringItem(null, "OK" + Dorsatro.lineSeparator()));
		try {
			smsResponse.parseResponse(answer);
		} catch (Exception e) {
			smsResponse.statusCode = 15;
		}
		return smsResponse;
	}
}
