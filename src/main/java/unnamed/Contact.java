/*
 * Keeps one entry of the contact list and the screens that act on it. PacketHandler builds it from
 * a 13/06 item and hands incoming messages to update. openChat shows the message or the action
 * list, and commandAction, the listener of each screen shown, turns the choice into a reply or URL
 * box, an info task or a removal. Messages and removals go straight to the network reader as
 * SNACs.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.garranor.Garranor;

/**
 * A contact of the list: its group and item ids, UIN, display name, status (-1 offline) and the
 * unread message, if any; selected, it opens the message or its actions.
 */
public class Contact extends Identity implements CommandListener {
	/**
	 * Group id and item id of the server item; remove writes both back.
	 */
	private int groupId, subgroupId;

	/**
	 * equals and hashCode compare only id, the UIN; name is the nick from TLV 0x0131, or the UIN
	 * where there is none.
	 */
	private String id, name;

	private long status;

	private boolean temporary;

	/**
	 * openChat reads this as a Message; Close sets it back to null.
	 */
	private Presence message;

	public Contact(int groupId, int subgroupId, String id, String name) {
		super();
		this.groupId = groupId;
		this.subgroupId = subgroupId;
		this.id = new String(id);
		this.name = new String(name);
		this.status = -1;
	}

	public int getGroupId() {
		return groupId;
	}

	public int getSubgroupId() {
		return subgroupId;
	}

	public String getId() {
		return new String(id);
	}

	public String getName() {
		return new String(name);
	}

	public long getStatus() {
		return status;
	}

	public void setStatus(long status) {
		this.status = status;
	}

	public boolean isTemporary() {
		return temporary;
	}

	public void setTemporary(boolean temporary) {
		this.temporary = temporary;
	}

	/**
	 * Keeps the message that came in until it is read.
	 */
	public void update(Presence message) {
		this.message = message;
	}

	public boolean hasPlainMessage() {
		return message != null && !(message instanceof UrlMessage);
	}

	public boolean hasUrlMessage() {
		return message instanceof UrlMessage;
	}

	/**
	 * Two entries with the same UIN are equal, whatever their group, name or status.
	 */
	public boolean equals(Object o) {
		return o instanceof Contact && id.equals(((Contact) o).getId());
	}

	public int hashCode() {
		return id.hashCode();
	}

	/**
	 * Shows the unread message with Reply and Close, or else the action list.
	 */
	public void openChat() {
		if (message != null) {
			Form form = new Form(getName());

			form.append(((Message) message).getBody());
			form.addCommand(MessageForms.getCloseCommand());
			form.addCommand(MessageForms.getReplyCommand());
			form.setCommandListener(this);
			Garranor.display.setCurrent(form);
		} else {
			// The listener is set to this contact before the list is shown, so the pick comes
			// here.
			MessageForms.getActionList().setCommandListener(this);
			Garranor.display.setCurrent(MessageForms.getActionList());
		}
	}

	public void commandAction(Command c, Displayable d) {
		int action = MessageForms.getActionList().getSelectedIndex();

		try {
			// Branches that open a further screen return; the rest fall through to the contact
			// list.
			if (c == MessageForms.getReplyCommand() || c == List.SELECT_COMMAND && action == 0) {
				TextBox box = MessageForms.getMessageBox();

				box.setString("");
				box.addCommand(MessageForms.getSendCommand());
				box.setCommandListener(this);
				Garranor.display.setCurrent(box);
				return;
			} else if (c == List.SELECT_COMMAND && action == 1) {
				MessageForms.getUrlBox().setCommandListener(this);
				Garranor.display.setCurrent(MessageForms.getUrlBox());
				return;
			} else if (c == List.SELECT_COMMAND && action == 2) {
				// Returns at once; the alert or the error appears later, when the task completes
				// or expires.
				requestInfo();
			} else if (c == List.SELECT_COMMAND && action == 3) {
				Alert confirm = new Alert(getName(), Resources.getString("org.garranor.res.Text", "remove_confirm"),
						null, AlertType.CONFIRMATION);

				// The alert stays up until Ok or Cancel is pressed; Cancel has no branch of its
				// own and only returns to the list.
				confirm.setTimeout(Alert.FOREVER);
				confirm.addCommand(MessageForms.getOkCommand());
				confirm.addCommand(MessageForms.getCancelCommand());
				confirm.setCommandListener(this);
				Garranor.display.setCurrent(confirm);
				return;
			} else if (c == MessageForms.getCloseCommand()) {
				message = null;
				Garranor.instance.getContactListScreen().refreshView();
			} else if (c == MessageForms.getSendCommand() && d == MessageForms.getUrlBox()) {
				sendUrl(MessageForms.getUrlBox().getString());
			} else if (c == MessageForms.getSendCommand()) {
				sendMessage(MessageForms.getMessageBox().getString());
			} else if (c == MessageForms.getOkCommand()) {
				remove();
			}
		} catch (ProtocolException e) {
			ProtocolException.report(e);
			return;
		}
		Garranor.instance.getContactListScreen().showContactList();
	}

	/**
	 * SNAC 04/06 to this contact: the cookie, the channel, the UIN, then the message's TLV.
	 */
	private void send(int channel, byte[] tlv) throws ProtocolException {
		byte[] uin = ByteUtils.getBytes(id);
		// Bytes 0 to 3 of the cookie stay zero and bytes 4 to 7 take the clock; a 6-digit UIN and
		// a 21-byte TLV give 11 + 6 + 21 = 38 bytes.
		byte[] data = new byte[11 + uin.length + tlv.length];

		ByteUtils.writeIntBigEndian(data, 4, System.currentTimeMillis());
		ByteUtils.writeShortBigEndian(data, 8, channel);
		ByteUtils.writeByte(data, 10, uin.length);
		System.arraycopy(uin, 0, data, 11, uin.length);
		System.arraycopy(tlv, 0, data, 11 + uin.length, tlv.length);
		Garranor.instance.getNetwork().reader.send(new DataPacket(0x04, 0x06, 0, new byte[0], data));
	}

	/**
	 * Channel 1: TLV 0x02 with the capabilities fragment and the text fragment.
	 */
	private void sendMessage(String s) throws ProtocolException {
		byte[] text = ByteUtils.getBytes(s);
		// Fragment 05 01 of length 1 starts at 4, then fragment 01 01 at 9, whose length counts
		// four zero bytes and the text; for "hi" the TLV is 19 bytes, with TLV length 15 and
		// fragment length 6.
		byte[] tlv = new byte[17 + text.length];

		ByteUtils.writeShortBigEndian(tlv, 0, 0x0002);
		ByteUtils.writeShortBigEndian(tlv, 2, 13 + text.length);
		ByteUtils.writeShortBigEndian(tlv, 4, 0x0501);
		ByteUtils.writeShortBigEndian(tlv, 6, 1);
		ByteUtils.writeByte(tlv, 8, 0x01);
		ByteUtils.writeShortBigEndian(tlv, 9, 0x0101);
		ByteUtils.writeShortBigEndian(tlv, 11, 4 + text.length);
		System.arraycopy(text, 0, tlv, 17, text.length);
		send(1, tlv);
	}

	/**
	 * Channel 4: TLV 0x05 with the own UIN, type 4 (URL) and the text: no description, 0xFE, the
	 * URL and a NUL.
	 */
	private void sendUrl(String url) throws ProtocolException {
		byte[] text = ByteUtils.getBytes(url);
		// The UIN is at 4, the type at 8, the message length at 10, 0xFE at 12 and the URL from
		// 13, with the last byte left zero; a 10-byte URL gives 24 bytes, TLV length 20 and a
		// message length of 12 for 0xFE, URL and NUL.
		byte[] tlv = new byte[14 + text.length];

		ByteUtils.writeShortBigEndian(tlv, 0, 0x0005);
		ByteUtils.writeShortBigEndian(tlv, 2, 10 + text.length);
		ByteUtils.writeInt(tlv, 4, Long.parseLong(Garranor.instance.getSettings().getUin()), false);
		ByteUtils.writeByte(tlv, 8, 4);
		ByteUtils.writeShort(tlv, 10, 2 + text.length, false);
		ByteUtils.writeByte(tlv, 12, 0xFE);
		System.arraycopy(text, 0, tlv, 13, text.length);
		send(4, tlv);
	}

	/**
	 * ServerInfoTask for this contact: its fields are shown when it completes, an error when it
	 * expires first.
	 */
	private void requestInfo() throws ProtocolException {
		Garranor.instance.getNetwork().addTask(new ServerInfoTask(id) {
			protected synchronized boolean handleResponse(Packet p) throws ProtocolException {
				// A packet the base task does not take is passed on, with no alert built.
				if (!super.handleResponse(p)) {
					return false;
				}
				Alert info = new Alert(Contact.this.getName(),
						Resources.getString("org.garranor.res.Text", "nick") + ": " + getNick() + "\n"
						+ Resources.getString("org.garranor.res.Text", "first_name") + ": " + getFirstName() + "\n"
						+ Resources.getString("org.garranor.res.Text", "last_name") + ": " + getLastName() + "\n"
						+ Resources.getString("org.garranor.res.Text", "email") + ": " + getEmail(),
						null, AlertType.INFO);

				info.setTimeout(Alert.FOREVER);
				Garranor.instance.getContactListScreen().showAlert(info);
				return true;
			}

			public synchronized boolean isExpired() {
				if (!super.isExpired()) {
					return false;
				}
				// Error 141.0 appears only once the base task reports expiry.
				ProtocolException.report(new ProtocolException(141, 0));
				return true;
			}
		});
	}

	/**
	 * SNAC 13/0A with this contact's item, then the list again, which comes back without it.
	 */
	private void remove() throws ProtocolException {
		byte[] uin = ByteUtils.getBytes(id);
		// The four zero bytes at the end are item type 0, which is not a group, and an empty TLV
		// block; a 6-digit UIN gives 16 bytes.
		byte[] data = new byte[10 + uin.length];

		ByteUtils.writeShortBigEndian(data, 0, uin.length);
		System.arraycopy(uin, 0, data, 2, uin.length);
		ByteUtils.writeShortBigEndian(data, 2 + uin.length, groupId);
		ByteUtils.writeShortBigEndian(data, 4 + uin.length, subgroupId);
		Garranor.instance.getNetwork().reader.send(new DataPacket(0x13, 0x0A, 0, new byte[0], data));
		Garranor.instance.getConnection().requestContactList();
	}
}
