/*
 * Holds the outcome of one server reply and fills it by parsing text of the form
 * code_field_field_, where the code has two or three digits. Code 20 carries an optional remaining
 * count, a flags byte and a notice; code 100 carries exactly three fields for the image-code step.
 * A malformed reply becomes code 15 and an empty one becomes 14.
 */
package unnamed;

import java.util.Vector;

public final class SmsResponse {
	public int statusCode;
	public int remaining;
	public boolean newVersion;
	public String notice;
	public String imageUrl;
	public String sessionKey;
	public long serverId;

	public SmsResponse() {
		this.statusCode = 42;
		// -1 means no count was sent, which is what hasRemaining tests.
		this.remaining = -1;
		this.newVersion = false;
		this.notice = null;
	}

	public final void parseResponse(String response) {
		if (response == null || response.equals("")) {
			statusCode = 14;
			return;
		}
		int separationIndex = response.indexOf('_');
		// The first underscore must sit at index 2 or 3, so "20_" and "100_" pass while "5_" gives
		// 15.
		if (separationIndex == -1 || (separationIndex != 2 && separationIndex != 3)) {
			statusCode = 15;
			return;
		}
		try {
			statusCode = Integer.parseInt(response.substring(0, separationIndex));
			int i;
			if (statusCode == 20) {
				try {
					Vector args = new Vector();
					String arg = "";
					// A field is stored only when an underscore ends it, so text after the last
					// underscore is dropped: "20_15_1_hi_" yields remaining 15, newVersion true
					// and notice "hi", while "20_15_1_hi" leaves notice null.
					for (i = separationIndex + 1; i < response.length(); i++) {
						char ch = response.charAt(i);
						if (ch != '_') {
							arg += ch;
						} else {
							args.addElement(arg);
							arg = "";
						}
					}
					if (args.size() >= 1) {
						try {
							remaining = Integer.parseInt((String) args.elementAt(0));
						} catch (NumberFormatException e) {
						}
					}
					if (args.size() >= 2) {
						i = 0;
						try {
							i = Byte.parseByte((String) args.elementAt(1));
						} catch (NumberFormatException e) {
						}
						// Only the lowest bit of the flags field marks a new version; an
						// unparsable value counts as 0.
						newVersion = (i & 1) == 1;
					}
					if (args.size() >= 3) {
						notice = (String) args.elementAt(2);
					}
				} catch (Exception e) {
				}
			} else if (statusCode == 100) {
				try {
					Vector args2 = new Vector();
					String arg2 = "";
					for (i = separationIndex + 1; i < response.length(); i++) {
						char ch2 = response.charAt(i);
						if (ch2 != '_') {
							arg2 += ch2;
						} else {
							args2.addElement(arg2);
							arg2 = "";
						}
					}
					// serverId, sessionKey and imageUrl are set only when there are exactly three
					// fields, and an empty image URL still turns the code into 15.
					if (args2.size() == 3) {
						serverId = Integer.parseInt((String) args2.elementAt(0));
						sessionKey = (String) args2.elementAt(1);
						imageUrl = (String) args2.elementAt(2);
						if (imageUrl.equals("")) {
							statusCode = 15;
						}
						return;
					}
					statusCode = 15;
				} catch (Exception e) {
					statusCode = 15;
				}
			}
		} catch (NumberFormatException e) {
			statusCode = 15;
		}
	}

	public final boolean hasNotice() {
		return this.notice != null;
	}

	public final boolean hasRemaining() {
		return this.remaining != -1;
	}
}
