/*
 * Checks the login against the test server: both stages and the SNACs that follow them, the list
 * stored in the record store and shown when the server is gone, a second login on a worker that
 * was reset, and the error for a wrong password.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.garranor.Garranor;
import org.junit.Test;

public class LoginTest extends MidletHarness {
	@Test
	public void logsInInTwoStagesAndShowsTheSortedList() throws Exception {
		logIn("memory");
		// The larger channel 1 packet carries the credentials and the smaller one the cookie for
		// the session server.
		assertTrue(serverSaid("? <- channel 1, 129 bytes"));
		assertTrue(serverSaid("? <- channel 1, 24 bytes"));
		// This is the order in which Connection sends them at server ready: status change, list
		// request, client ready.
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
		// a list stored by an older version is read as none, and the next login stores it anew
		RecordStore old = RecordStore.openRecordStore("contactlist", false);
		old.setRecord(1, new byte[] { 0, 3, '0', '.', '9' }, 0, 5);
		old.closeRecordStore();
		startApp("100001", "alpha1", "file", "off");
		// Two 01/02 lines in the log mean the second login has finished and stored the list again.
		waitFor("the login", () -> serverLines.stream().filter(l -> l.contains("SNAC 01/02")).count() == 2, 10000);
		Garranor.instance.getNetwork().reset();
		server.destroy();
		server.waitFor();

		startApp("100001", "alpha1", "file", "off");
		// With the server gone the connection fails, and the stored list appears once the error is
		// dismissed.
		waitFor("the error", () -> current() instanceof Alert, 10000);
		press(Alert.DISMISS_COMMAND);
		waitFor("the stored list", () -> current() instanceof List && ((List) current()).size() == 3, 10000);
		assertEquals("Adam", ((List) current()).getString(0));
		assertEquals("Alice", ((List) current()).getString(1));
		assertEquals("Bob", ((List) current()).getString(2));
	}

	@Test
	public void aLoginAfterAResetKeepsItsConnection() throws Exception {
		logIn("memory");
		NetworkWorker worker = Garranor.instance.getNetwork();
		// the old worker thread is still waiting in its loop when the new one starts
		synchronized (NetworkWorker.getLock(worker)) {
			worker.reset();
			worker.addTask(new Connection());
			Thread.sleep(500);
		}
		waitFor("the second login", () -> worker.isConnected() && serverLines.stream().filter(l -> l.contains("SNAC 01/02")).count() == 2, 10000);
		// the new connection carries the next status change
		menu(1);
		// Three 01/1E lines: one for each login and one for the menu change.
		waitFor("the status", () -> serverLines.stream().filter(l -> l.contains("100001 <- channel 2 SNAC 01/1E")).count() == 3, 10000);
	}

	@Test
	public void wrongPasswordShowsTheError() throws Exception {
		startServer();
		startApp("100001", "wrong", "memory", "off");
		waitFor("the error", () -> current() instanceof Alert, 10000);
		// Connection reports the code from TLV 0x08 as the sub-code of 150.
		assertEquals(ProtocolException.describe(150, 5), ((Alert) current()).getString());
		assertTrue(!Garranor.instance.getNetwork().isConnected());
	}
}
