/*
 * Drives the contact actions and the list menu in the emulator against the test server: info, its
 * timeout, removal, own status changes and the key lock. The act helper logs in, selects an entry
 * and then an index of the action list, where 2 is info and 3 is remove.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.garranor.Garranor;
import org.junit.Test;

public class ActionsTest extends MidletHarness {
	/** Logs in, selects the contact at index and picks the action. */
	private List act(int index, int action) throws Exception {
		logIn("memory");
		List list = (List) current();
		select(index);
		waitFor("the action list", () -> current() == MessageForms.getActionList(), 10000);
		select(action);
		return list;
	}

	@Test
	public void infoShowsTheContactsFourFields() throws Exception {
		// Index 2 is the last of the three sorted entries.
		act(2, 2);
		waitFor("the info", () -> current() instanceof Alert, 10000);
		assertEquals("Bob", current().getTitle());
		assertEquals("Nick: bob\nFirst name: Bob\nLast name: Baker\nE-mail: bob@example.org", ((Alert) current()).getString());
	}

	/** The stand-in has no account 100009 (Adam) and gives no answer. */
	@Test
	public void infoWithNoAnswerEndsInTheError() throws Exception {
		act(1, 2);
		// At six seconds the list is expected and not the error yet, so the info task must not
		// expire before then.
		Thread.sleep(6000);
		assertTrue(current() instanceof List);
		waitFor("the error", () -> current() instanceof Alert, 5000);
		assertEquals(ProtocolException.describe(141, 0), ((Alert) current()).getString());
	}

	@Test
	public void removeDropsTheContactAfterOk() throws Exception {
		List list = act(2, 3);
		waitFor("the confirmation", () -> current() instanceof Alert, 10000);
		press(MessageForms.getOkCommand());
		// The list comes back with two entries after the 13/0A and the list request that follows
		// it.
		waitFor("the list without Bob", () -> current() == list && list.size() == 2, 10000);
		assertEquals("Alice", list.getString(0));
		assertEquals("Adam", list.getString(1));
		assertTrue(serverSaid("100001 <- channel 2 SNAC 13/0A"));
	}

	/** 100001 lists itself, so it sees its own status as another user does. */
	@Test
	public void ownStatusChangesReachTheOthers() throws Exception {
		logIn("memory");
		List list = (List) current();
		// Menu indices 1, 4 and 6 pick the values 1, 2 and 256 of Connection's statuses, so the
		// last step leaves the worker at 256, which the others see as offline.
		Object[][] steps = { { 1, ContactListScreen.statusAwayImage }, { 4, ContactListScreen.statusDndImage },
				{ 6, ContactListScreen.statusOfflineImage } };
		for (Object[] step : steps) {
			menu((Integer) step[0]);
			waitFor("the status", () -> {
				for (int i = 0; i < list.size(); i++) {
					if (list.getString(i).equals("Alice")) {
						return list.getImage(i) == step[1];
					}
				}
				return false;
			}, 10000);
		}
		assertEquals(256, Garranor.instance.getNetwork().getStatus());
	}

	@Test
	public void keyLockShowsItsScreenAndHoldingHashUnlocks() throws Exception {
		logIn("memory");
		List list = (List) current();
		menu(7);
		waitFor("the lock screen", () -> current() == Garranor.instance.getLoadingScreen(), 10000);
		// The # key is held for more than a second, a press and then a repeat, before the list
		// comes back.
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('#');
		Thread.sleep(1100);
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyRepeated('#');
		waitFor("the list", () -> current() == list, 10000);
	}
}
