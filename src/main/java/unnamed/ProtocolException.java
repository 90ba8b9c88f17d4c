package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import org.garranor.Garranor;

/**
 * A connection or protocol error: a code that names the kind and a sub-code that tells the case.
 */
public class ProtocolException extends Exception {
	private int code, sub;

	public ProtocolException(int code, int sub) {
		super(code + "." + sub);
		this.code = code;
		this.sub = sub;
	}

	/**
	 * The text of the error shown to the user.
	 */
	public static String describe(int code, int sub) {
		// describe(150, 5) gives the error_150 text followed by (150.5).
		return Resources.getString("org.garranor.res.Text", "error_" + code) + " (" + code + "." + sub + ")";
	}

	/**
	 * Shows the error alert over the contact list.
	 */
	public static void report(ProtocolException e) {
		Alert alert = new Alert(Resources.getString("org.garranor.res.Text", "error"),
				describe(e.code, e.sub), null, AlertType.ERROR);

		alert.setTimeout(Alert.FOREVER);
		Garranor.instance.getContactListScreen().showAlert(alert);
	}

	/**
	 * Connection errors (below 130) and those that end the session (150 on) stop the work.
	 */
	public boolean isFatal() {
		// So 133 and 141 leave the session up, while 150 and 151 end it.
		return code < 130 || code >= 150;
	}
}
