package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class PresenceTest extends MidletHarness {
	/** Bob's own copy logs in and quits: his entry moves up online, then back down offline. */
	@Test
	public void aContactGoingOnlineAndOfflineChangesItsIconAndPlace() throws Exception {
		logIn("memory");
		List list = (List) current();
		assertEquals("Bob", list.getString(2));

		Process bob = startOtherApp("100002", "bravo2");
		// Online contacts sort above offline ones, so Bob passes Adam. The longer wait covers
		// starting a second JVM.
		waitFor("Bob online", () -> "Bob".equals(list.getString(1))
				&& list.getImage(1) == ContactListScreen.statusOnlineImage, 20000);
		assertEquals("Adam", list.getString(2));

		bob.destroy();
		waitFor("Bob offline", () -> "Bob".equals(list.getString(2))
				&& list.getImage(2) == ContactListScreen.statusOfflineImage, 20000);
	}
}
