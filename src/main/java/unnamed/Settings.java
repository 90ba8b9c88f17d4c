package unnamed;

import org.garranor.Garranor;

/**
 * The account and server, from the MIDlet's application properties (the JAD).
 */
public class Settings {
	private String uin, password, server;

	private boolean pingEnabled;

	public Settings() {
		// A missing property gives null. The UIN must parse as a number for meta requests and URL
		// messages.
		uin = Garranor.instance.getAppProperty("Garranor-UIN");
		password = Garranor.instance.getAppProperty("Garranor-Password");
		server = Garranor.instance.getAppProperty("Garranor-Server");
		// Only exactly "on" enables keep-alives.
		pingEnabled = "on".equals(Garranor.instance.getAppProperty("Garranor-KeepAlive"));
	}

	public String getUin() {
		return uin;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * The login server as host:port.
	 */
	public String getServer() {
		return server;
	}

	public boolean isPingEnabled() {
		return pingEnabled;
	}
}
