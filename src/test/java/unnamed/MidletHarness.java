package unnamed;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.garranor.Garranor;
import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the stand-in server and the MIDlet under MicroEmulator's Headless launcher, in this JVM,
 * and drives it through its commands as the user's keys do.
 */
public abstract class MidletHarness {
	/** The stand-in's accounts: 100001 lists itself, so its own status and messages come back to it. */
	protected static final String ACCOUNTS = "100001;alpha1;alice;Alice;Archer;alice@example.org;Friends;100001=Alice,100002=Bob,100009=Adam\n"
			+ "100002;bravo2;bob;Bob;Baker;bob@example.org;Friends;100001=Alice\n"
			+ "100003;charlie3;carol;Carol;Cooper;carol@example.org;Friends;100001=Alice\n";

	protected static final File HOME = new File("target/test-home");

	protected Process server;

	protected final List<String> serverLines = new Vector<String>();

	protected int port;

	private final List<Process> others = new Vector<Process>();

	/** Starts stubs/StandInServer.java on a free loopback port with the test accounts. */
	protected void startServer() throws Exception {
		File accounts = File.createTempFile("accounts", ".txt");
		// Each line is uin;password;nick;first;last;email;group;uin=name,... The server skips
		// lines with fewer than eight fields.
		Files.write(accounts.toPath(), ACCOUNTS.getBytes(StandardCharsets.UTF_8));
		// Port 0 asks the system for a free port. The socket is closed at once so the server can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new ProcessBuilder(java(), "stubs/StandInServer.java", String.valueOf(port), accounts.getPath())
				.redirectErrorStream(true).start();
		// The server's output is drained all the time, because a child process whose pipe fills
		// can block on its next write.
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
				for (String line; (line = r.readLine()) != null; ) {
					serverLines.add(line);
				}
			} catch (IOException e) {
				// the server ended
			}
		});
		// As a daemon the reader never keeps the test JVM alive after the server ends.
		reader.setDaemon(true);
		reader.start();
		waitFor("the stand-in to listen", () -> serverSaid("listening"), 30000);
	}

	protected boolean serverSaid(String text) {
		// The reader thread adds lines while this loop runs, and a Vector's iterator is only
		// guarded when the loop holds the Vector's own lock.
		synchronized (serverLines) {
			for (String line : serverLines) {
				if (line.contains(text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** A JAD with the account's settings, at the server's port (or a closed one before it starts). */
	protected File jad(String uin, String password, String keepAlive) throws IOException {
		File jad = File.createTempFile("garranor", ".jad");
		Files.write(jad.toPath(), ("MIDlet-1: Garranor, , org.garranor.Garranor\nMIDlet-Name: Garranor\n"
				+ "MIDlet-Vendor: Garranor\nMIDlet-Version: 0.1.0\nGarranor-UIN: " + uin + "\nGarranor-Password: "
				+ password + "\nGarranor-Server: 127.0.0.1:" + port + "\nGarranor-KeepAlive: " + keepAlive + "\n")
				.getBytes(StandardCharsets.UTF_8));
		return jad;
	}

	/**
	 * Starts the MIDlet as MicroEmulator does; rms is "memory" or "file" (kept under target/test-home),
	 * keepAlive "on" or "off".
	 */
	protected void startApp(String uin, String password, String rms, String keepAlive) throws Exception {
		System.setProperty("user.home", HOME.getAbsolutePath());
		// The previous test's instance is cleared so that the wait below only sees the MIDlet
		// started now.
		Garranor.instance = null;
		Headless.main(new String[] { "--rms", rms, "--usesystemclassloader", "--propertiesjad",
				jad(uin, password, keepAlive).getPath(), "org.garranor.Garranor" });
		waitFor("the MIDlet to start", () -> Garranor.instance != null && Garranor.instance.getContactListScreen() != null, 10000);
	}

	/** A second user's copy in a Headless process of its own: its login needs no input. */
	protected Process startOtherApp(String uin, String password) throws Exception {
		// The second JVM needs the classes and the emulator on its classpath, so the microemu.jar
		// system property must be set.
		Process p = new ProcessBuilder(java(), "-cp", "target/classes" + File.pathSeparator + System.getProperty("microemu.jar"),
				"org.microemu.app.Headless", "--usesystemclassloader", "--propertiesjad",
				jad(uin, password, "off").getPath(), "org.garranor.Garranor").redirectErrorStream(true)
				.redirectOutput(new File("target/other-app.log")).start();
		others.add(p);
		return p;
	}

	/** Ends the worker (closing its connection), the other copies and the server. */
	@After
	public void stopAll() {
		if (Garranor.instance != null && Garranor.instance.getNetwork() != null) {
			// Resetting the network closes the client's connection, so the server drops the
			// session before it is destroyed.
			Garranor.instance.getNetwork().reset();
		}
		for (Process p : others) {
			p.destroy();
		}
		if (server != null) {
			server.destroy();
		}
	}

	protected static String java() {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	}

	protected static void waitFor(String what, Callable<Boolean> condition, long ms) throws Exception {
		// The condition is polled every 50 ms. With ms of 0 or less it is never called and the
		// wait fails at once. An exception from the condition ends the wait.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
			if (condition.call()) {
				return;
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Logs 100001 in, with its record stores in "memory" or a "file", and waits for its list. */
	protected void logIn(String rms) throws Exception {
		startServer();
		startApp("100001", "alpha1", rms, "off");
		// Three rows are 100001's contacts. Row 0 shows online because the server reports 100001's
		// own presence back to it.
		waitFor("the login", () -> Garranor.instance.getNetwork().isConnected() && current() instanceof javax.microedition.lcdui.List
				&& ((javax.microedition.lcdui.List) current()).size() == 3
				&& ((javax.microedition.lcdui.List) current()).getImage(0) == ContactListScreen.statusOnlineImage, 10000);
	}

	protected static Displayable current() {
		return Garranor.display.getCurrent();
	}

	/** The user presses the command on the current screen. */
	protected static void press(Command c) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, current());
	}

	/** The user presses the command of that label on the current screen. */
	protected static void press(String label) throws Exception {
		// This depends on Displayable having a non-public getCommands that returns a Vector.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(current())) {
			if (((Command) c).getLabel().equals(label)) {
				press((Command) c);
				return;
			}
		}
		fail("no command " + label + " on " + current());
	}

	/** The user opens the contact list's Menu and selects the item. */
	protected static void menu(int item) throws Exception {
		press("Menu");
		// The contact list's menu is the list with eight items.
		waitFor("the menu", () -> current() instanceof javax.microedition.lcdui.List
				&& ((javax.microedition.lcdui.List) current()).size() == 8, 10000);
		select(item);
	}

	/** The user moves to the item and selects it. */
	protected static void select(int index) {
		((javax.microedition.lcdui.List) current()).setSelectedIndex(index, true);
		press(javax.microedition.lcdui.List.SELECT_COMMAND);
	}
}
