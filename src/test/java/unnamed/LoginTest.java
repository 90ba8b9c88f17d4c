package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.garranor.Garranor;
import org.junit.Test;

public class LoginTest extends MidletHarness {
	@Test
	public void logsInInTwoStagesAndShowsTheSortedList() throws Exception {
		logIn("memory");
		assertTrue(serverSaid("? <- channel 1, 129 bytes"));
		assertTrue(serverSaid("? <- channel 1, 24 bytes"));
		for (String snac : new String[] { "01/1E", "13/05", "01/02" }) {
			assertTrue(snac, serverSaid("100001 <- channel 2 SNAC " + snac));
		}
		List list = (List) current();
		assertEquals("Alice", list.getString(0));
		assertSame(ContactListScreen.statusOnlineImage, list.getImage(0));
		assertEquals("Adam", list.getString(1));
		assertSame(ContactListScreen.statusOfflineImage, list.getImage(1));
		assertEquals("Bob", list.getString(2));
	}

	@Test
	public void theListIsStoredAndShownAtTheNextStart() throws Exception {
		File[] stored = new File(HOME, ".microemulator/suite-null").listFiles();
		for (int i = 0; stored != null && i < stored.length; i++) {
			stored[i].delete();
		}
		logIn("file");
		Garranor.instance.getNetwork().reset();
		server.destroy();
		server.waitFor();

		startApp("100001", "alpha1", "file", "off");
		waitFor("the error", () -> current() instanceof Alert, 10000);
		press(Alert.DISMISS_COMMAND);
		waitFor("the stored list", () -> current() instanceof List && ((List) current()).size() == 3, 10000);
		assertEquals("Adam", ((List) current()).getString(0));
		assertEquals("Alice", ((List) current()).getString(1));
		assertEquals("Bob", ((List) current()).getString(2));
	}

	@Test
	public void wrongPasswordShowsTheError() throws Exception {
		startServer();
		startApp("100001", "wrong", "memory", "off");
		waitFor("the error", () -> current() instanceof Alert, 10000);
		assertEquals(ProtocolException.describe(150, 5), ((Alert) current()).getString());
		assertTrue(!Garranor.instance.getNetwork().isConnected());
	}
}
