package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.garranor.Garranor;

/**
 * The login, the task that starts the worker thread: the credentials go to the login server, the
 * cookie it answers with to the session server it names; at server ready the session begins.
 * Also the contact list's menu: the own status and the key lock.
 */
public class Connection extends ThreadTask implements CommandListener {
	/**
	 * The own statuses in the menu's order; the key lock follows them.
	 */
	private static final long[] statuses = { 0, 1, 4, 16, 2, 32, 256 };

	/**
	 * Must stay in step with statuses: item i sends statuses[i], so 4, status_dnd, sends 2. The
	 * extra last item, keylock, sits at index statuses.length.
	 */
	private static final String[] menuItems = { "status_online", "status_away", "status_na",
			"status_occupied", "status_dnd", "status_chat", "status_invisible", "keylock" };

	private List menu;

	/**
	 * 0 at the login server, 1 at the session server, 2 connected.
	 */
	private int stage;

	private byte[] cookie;

	public Connection() {
		super();
		menu = new List(Resources.getString("org.garranor.res.Text", "menu"), List.IMPLICIT);
		for (int i = 0; i < menuItems.length; i++) {
			menu.append(Resources.getString("org.garranor.res.Text", menuItems[i]), null);
		}
		menu.addCommand(MessageForms.getBackCommand());
		menu.setCommandListener(this);
	}

	/**
	 * Shows the stored contact list's entries and begins the login.
	 */
	public void start() {
		// The stored list shows before the login, so it stays on screen when the login fails.
		Garranor.instance.getContactListScreen().redrawList();
		try {
			Garranor.instance.getNetwork().addTask(this);
		} catch (ProtocolException e) {
			ProtocolException.report(e);
		}
	}

	public void showMenu() {
		Garranor.display.setCurrent(menu);
	}

	/**
	 * Asks for the contact list, unless it is unchanged since the stored one.
	 */
	public void requestContactList() throws ProtocolException {
		// Four bytes of last sync time, then the two-byte sync flags. An unchanged list draws
		// 13/0F, which PacketHandler leaves alone, instead of 13/06.
		byte[] data = new byte[6];

		ByteUtils.writeIntBigEndian(data, 0, Garranor.instance.getContactListScreen().getLastSyncTime());
		ByteUtils.writeShortBigEndian(data, 4, Garranor.instance.getContactListScreen().getSyncFlags());
		connection.reader.send(new DataPacket(0x13, 0x05, 0, new byte[0], data));
	}

	protected void sendRequest() throws ProtocolException {
		connection.reader.open(Garranor.instance.getSettings().getServer());
	}

	protected boolean handleResponse(Packet p) throws ProtocolException {
		Settings settings = Garranor.instance.getSettings();

		// Hello on the login server: the credentials go out.
		if (p instanceof ClientInfoPacket && stage == 0) {
			connection.reader.send(new ClientInfoPacket(settings.getUin(), settings.getPassword(), "en", "us"));
		} else if (p instanceof ClientInfoPacket) {
			connection.reader.send(new ClientInfoPacket(cookie));
		} else if (p instanceof DisconnectPacket && stage == 0) {
			DisconnectPacket answer = (DisconnectPacket) p;
			byte[] address = answer.getTlv(0x05);

			cookie = answer.getTlv(0x06);
			// No server or no cookie means a refused login: error 150 with TLV 0x08's code, or 0
			// where it is absent. 150 is fatal.
			if (address == null || cookie == null) {
				byte[] error = answer.getTlv(0x08);

				throw new ProtocolException(150, error == null ? 0 : ByteUtils.readShort(error, 0));
			}
			// The login connection is closed and a fresh Reader opens on the session server's
			// host:port.
			connection.reader.close();
			connection.reader = connection.new Reader();
			connection.reader.open(ByteUtils.readString(address));
			stage = 1;
		} else if (p instanceof DataPacket && ((DataPacket) p).getFamily() == 0x01
				&& ((DataPacket) p).getSubtype() == 0x03) {
			// Server ready (01/03): the status change runs directly, then the list request and
			// 01/02 go out, and only then is the worker marked connected.
			Task status = new StatusChangeTask(connection.getStatus());

			status.attach(connection);
			status.execute();
			requestContactList();
			connection.reader.send(new DataPacket(0x01, 0x02, 0, new byte[0], new byte[0]));
			connection.setConnected();
			stage = 2;
			Garranor.instance.getContactListScreen().showContactList();
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Stage 2 ends the task. isExpired is always false, so the login never times out.
	 */
	public boolean isComplete() {
		return stage == 2;
	}

	public boolean isExpired() {
		return false;
	}

	public void commandAction(Command c, Displayable d) {
		// Index statuses.length is the key lock: it shows the lock screen and sends nothing.
		if (c == List.SELECT_COMMAND && menu.getSelectedIndex() == statuses.length) {
			Garranor.instance.getLoadingScreen().show();
			return;
		}
		if (c == List.SELECT_COMMAND) {
			try {
				Garranor.instance.getNetwork().addTask(new StatusChangeTask(statuses[menu.getSelectedIndex()]));
			} catch (ProtocolException e) {
				ProtocolException.report(e);
				return;
			}
		}
		// Back and a queued status change both return to the contact list. A failed one leaves the
		// error alert up.
		Garranor.instance.getContactListScreen().showContactList();
	}
}
