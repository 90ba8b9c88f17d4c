/*
 * Drives the MIDlet as user 100001 through sending, receiving, reading and closing messages over
 * the local server that MidletHarness starts. sendToSelf logs in, opens the first contact's action
 * list, fills the message or URL box and sends it. Because 100001 lists itself, the message comes
 * back to the same client, and the tests then wait on the contact list's icons and selection. The
 * stranger test opens two raw sockets, does the credential-then-cookie login by hand, and sends a
 * message through read and write, which frame each packet by the length in its 6-byte header.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.garranor.Garranor;
import org.junit.Test;

public class MessageTest extends MidletHarness {
	/** 100001 sends itself the text from its own entry's message (0) or URL (1) box; the stand-in routes it back. */
	private List sendToSelf(int action, String text) throws Exception {
		logIn("memory");
		// The box is chosen before any screen changes, so the later waitFor can compare the
		// current screen to this exact instance; any action other than 0 gives the URL box.
		TextBox box = action == 0 ? MessageForms.getMessageBox() : MessageForms.getUrlBox();
		List list = (List) current();
		// Entry 0 is Alice, which is 100001's name for itself in ACCOUNTS, so whatever is sent
		// there is routed back to this client.
		select(0);
		waitFor("the action list", () -> current() == MessageForms.getActionList(), 10000);
		select(action);
		waitFor("the box", () -> current() == box, 10000);
		box.setString(text);
		// Pressing send and moving the selection both happen while holding the contact-list
		// screen's monitor. Any app code that synchronizes on that screen cannot run between the
		// two steps, so the selection is already on entry 2 when the incoming message is handled.
		synchronized (Garranor.instance.getContactListScreen()) {
			press(MessageForms.getSendCommand());
			// the user moves on before the message comes back
			list.setSelectedIndex(2, true);
		}
		return list;
	}

	@Test
	public void aSentMessageArrivesWithTheEnvelopeAndTheSelectionJumpsToIt() throws Exception {
		List list = sendToSelf(0, "hello");
		// The selection was left on 2 inside sendToSelf, so reading 0 here shows that the arrival
		// moved it back to the sender.
		waitFor("the envelope", () -> list.getImage(0) == ContactListScreen.plainMessageImage, 10000);
		assertEquals("Alice", list.getString(0));
		assertEquals(0, list.getSelectedIndex());
	}

	@Test
	public void aMessageIsReadRepliedToAndClosed() throws Exception {
		List list = sendToSelf(0, "hello");
		waitFor("the envelope", () -> list.getImage(0) == ContactListScreen.plainMessageImage, 10000);
		select(0);
		waitFor("the message", () -> current() instanceof Form, 10000);
		assertEquals("Alice", current().getTitle());
		assertEquals("hello", ((StringItem) ((Form) current()).get(0)).getText());

		press(MessageForms.getReplyCommand());
		waitFor("the message box", () -> current() == MessageForms.getMessageBox(), 10000);
		// Reply opens the shared message box empty, not holding the "hello" typed earlier by
		// sendToSelf.
		assertEquals("", MessageForms.getMessageBox().getString());
		press(MessageForms.getCancelCommand());
		waitFor("the list", () -> current() == list, 10000);

		select(0);
		waitFor("the message", () -> current() instanceof Form, 10000);
		press(MessageForms.getCloseCommand());
		waitFor("the list", () -> current() == list, 10000);
		// Once the message is read and closed, the envelope gives way to Alice's online status
		// icon again.
		assertSame(ContactListScreen.statusOnlineImage, list.getImage(0));
	}

	@Test
	public void aSentUrlArrivesAsAUrlMessage() throws Exception {
		List list = sendToSelf(1, "http://example.org/x");
		waitFor("the URL icon", () -> list.getImage(0) == ContactListScreen.urlMessageImage, 10000);
		select(0);
		waitFor("the message", () -> current() instanceof Form, 10000);
		assertEquals("http://example.org/x", ((StringItem) ((Form) current()).get(0)).getText());
	}

	/** With the keys locked, 100003 (not on the list) sends a plain message from a bare socket. */
	@Test
	public void aStrangersMessageShowsOnTheLockScreenAndAsATemporaryContact() throws Exception {
		logIn("memory");
		List list = (List) current();
		// Item 7 is the last of the menu's 8 entries, and it leads to the loading screen used as
		// the lock screen.
		menu(7);
		waitFor("the lock screen", () -> current() == Garranor.instance.getLoadingScreen(), 10000);

		// First connection: read the server's opening packet, send the credentials, and take the
		// cookie from TLV 0x06 of the disconnect answer.
		Socket login = new Socket("127.0.0.1", port);
		read(login);
		write(login, new ClientInfoPacket("100003", "charlie3", "en", "us"));
		DisconnectPacket answer = (DisconnectPacket) read(login);
		Socket session = new Socket("127.0.0.1", port);
		read(session);
		// Second connection: presenting the cookie logs in as 100003, and the read consumes the
		// family list the server sends back.
		write(session, new ClientInfoPacket(answer.getTlv(0x06)));
		read(session);
		// SNAC 01/02 marks the session ready, which puts 100003 on the server's online map so that
		// its messages can be routed.
		write(session, new DataPacket(0x01, 0x02, 0, new byte[0], new byte[0]));
		// channel 4, type 1 (plain): TLV 0x05 { u32 LE UIN, type, flags, u16 LE length, text, NUL }
		byte[] data = { 0, 0, 0, 0, 0, 0, 0, 1, 0, 4, 6, '1', '0', '0', '0', '0', '1', 0, 5, 0, 12, (byte) 0xA3, (byte) 0x86, 1, 0,
				1, 0, 4, 0, 'h', 'e', 'y', 0 };
		// The recipient length 6 at data[10] is followed by "100001". The sender UIN A3 86 01 00,
		// read little-endian, is 0x000186A3 = 100003, and the text length 4 covers "hey" plus its
		// NUL.
		write(session, new DataPacket(0x04, 0x06, 0, new byte[0], data));

		// showUnlockHint is private, so it is read through reflection and polled until the lock
		// screen turns it on.
		Field hint = SplashCanvas.class.getDeclaredField("showUnlockHint");
		hint.setAccessible(true);
		waitFor("the envelope on the lock screen", () -> hint.getBoolean(Garranor.instance.getLoadingScreen()), 10000);
		// The contact list held entries 0 to 2, so the unlisted sender becomes entry 3, named by
		// its bare UIN.
		assertEquals("100003", list.getString(3));
		assertSame(ContactListScreen.plainMessageImage, list.getImage(3));
		assertEquals(3, list.getSelectedIndex());
		session.close();
		login.close();
	}

	private static Packet read(Socket s) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] packet = new byte[6];
		in.readFully(packet);
		// The array grows to the header plus the body length stored at offset 4; for example, a
		// length of 4 gives a 10-byte packet, and the next line fills bytes 6 to 9.
		packet = java.util.Arrays.copyOf(packet, 6 + ByteUtils.readShort(packet, 4));
		in.readFully(packet, 6, packet.length - 6);
		return Packet.parse(packet);
	}

	private static void write(Socket s, Packet p) throws Exception {
		OutputStream out = s.getOutputStream();
		out.write(p.toBytes());
		out.flush();
	}
}
