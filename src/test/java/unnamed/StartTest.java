package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest extends MidletHarness {
	@Test
	public void withNoServerTheErrorShowsOverTheContactList() throws Exception {
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
		}
		startApp("100001", "alpha1", "memory", "off");
		waitFor("the error", () -> current() instanceof Alert, 10000);
		assertEquals(ProtocolException.describe(120, 0), ((Alert) current()).getString());
		press(Alert.DISMISS_COMMAND);
		waitFor("the contact list", () -> current() instanceof List, 10000);

		// a task added while not connected ends in the error alert too
		menu(1);
		waitFor("the error", () -> current() instanceof Alert, 10000);
		assertEquals(ProtocolException.describe(140, 0), ((Alert) current()).getString());
	}
}
