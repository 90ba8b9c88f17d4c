package unnamed;

import java.util.Date;

import org.garranor.Garranor;

/**
 * Takes the packets that no active task takes: the contact list, presence, messages and the
 * server's errors.
 */
public class PacketHandler {
	private NetworkWorker connection;

	public void attach(NetworkWorker c) {
		connection = c;
	}

	public void handle(Packet p) throws ProtocolException {
		// A channel 1 or 4 packet that no task took ends the session. 151 is fatal, and sub-code 3
		// or 4 tells which packet it was.
		if (p instanceof PacketCodec || p instanceof DisconnectPacket) {
			throw new ProtocolException(151, p instanceof PacketCodec ? 3 : 4);
		}
		if (!(p instanceof DataPacket)) {
			return;
		}
		DataPacket d = (DataPacket) p;
		byte[] data = d.getData();
		ContactListScreen contactListScreen = Garranor.instance.getContactListScreen();

		// Family and subtype in one int, e.g. 03/0B as 0x0003000B.
		switch ((d.getFamily() << 16) | d.getSubtype()) {
		case 0x00130006:
			handleContactList(data);
			break;
		case 0x0013000F:
			// the stored list is unchanged: it stays
			break;
		case 0x0003000B:
		case 0x0003000C:
			// the UIN, warning level, TLV count, TLVs: 03/0B's TLV 0x06 holds the status, 03/0C is offline
			int l = ByteUtils.readUnsignedByte(data, 0);
			// TLVs start after the length byte, the UIN, the warning and the TLV count, at 5 + l.
			// A missing TLV 0x06 reads as status 0.
			byte[] status = ByteUtils.findTlv(data, 5 + l, 0x0006);

			contactListScreen.updateContactStatus(ByteUtils.readPlainString(data, 1, l), d.getSubtype() == 0x0C ? -1
					: ByteUtils.normalizeStatus(status == null ? 0 : ByteUtils.readIntBigEndian(status, 0)));
			break;
		case 0x00040007:
			handleMessage(data);
			break;
		}
	}

	/**
	 * 13/06: version, item count, the items (name, group id, item id, type, TLVs), change time.
	 */
	private void handleContactList(byte[] data) {
		// Byte 0 is the version. Groups count among the items, so items holds both.
		int count = ByteUtils.readShort(data, 1);
		Identity[] items = new Identity[count];
		int pos = 3;

		for (int i = 0; i < count; i++) {
			int l = ByteUtils.readShort(data, pos);
			String name = ByteUtils.readPlainString(data, pos + 2, l);

			pos += 2 + l;
			int group = ByteUtils.readShort(data, pos);
			int item = ByteUtils.readShort(data, pos + 2);
			int type = ByteUtils.readShort(data, pos + 4);
			// Each item takes 10 bytes beside its name and TLVs, so a six-byte name with no TLVs
			// takes 16.
			byte[] tlvs = Packet.copy(data, pos + 8, ByteUtils.readShort(data, pos + 6));
			byte[] nick = ByteUtils.findTlv(tlvs, 0, 0x0131);

			pos += 8 + tlvs.length;
			if (type == 1) {
				items[i] = new Group(group, name);
			} else {
				// Without nick TLV 0x0131 the name shown is the UIN.
				items[i] = new Contact(group, item, name, nick == null ? name : ByteUtils.readPlainString(nick, 0, nick.length));
			}
		}
		// The four bytes after the last item are the change time.
		Garranor.instance.getContactListScreen().updateFromServer(ByteUtils.readIntBigEndian(data, pos), count, items);
	}

	/**
	 * 04/07: cookie, channel, sender, warning, the sender's TLVs, then the message's TLV: 0x02 on
	 * channel 1 (fragment 0x01 holds the text), 0x05 on channel 4 (type 4: description, 0xFE, URL).
	 */
	private void handleMessage(byte[] data) {
		int channel = ByteUtils.readShort(data, 8);
		int l = ByteUtils.readUnsignedByte(data, 10);
		String sender = ByteUtils.readPlainString(data, 11, l);
		String recipient = Garranor.instance.getSettings().getUin();
		// Sender TLVs follow the UIN, the two-byte warning and the count. For a six-digit UIN the
		// count is at 19 and the first TLV at 21.
		int pos = 15 + l;

		for (int i = ByteUtils.readShort(data, 13 + l); i > 0; i--) {
			pos += 4 + ByteUtils.readShort(data, pos + 2);
		}
		byte[] tlv = ByteUtils.readTlv(data, pos);
		Message message = null;

		if (channel == 1) {
			// A fragment is id, version, two-byte length, data. The text follows four charset
			// bytes, and the last 0x01 fragment wins.
			for (pos = 0; pos + 4 <= tlv.length; pos += 4 + ByteUtils.readShort(tlv, pos + 2)) {
				if (tlv[pos] == 0x01) {
					message = new Message(sender, recipient, new Date(),
							ByteUtils.readPlainString(tlv, pos + 8, ByteUtils.readShort(tlv, pos + 2) - 4));
				}
			}
		} else if (channel == 4) {
			// Type at 4, little-endian text length at 6, text from 8.
			int end = 8 + ByteUtils.readUnsignedShort(tlv, 6, false);
			int mark = 8;

			while (mark < end && tlv[mark] != (byte) 0xFE) {
				mark++;
			}
			// Other types keep the whole text. Type 4 without 0xFE gives no message.
			if (tlv[4] != 4) {
				message = new Message(sender, recipient, new Date(), ByteUtils.readPlainString(tlv, 8, end - 8));
			} else if (mark < end) {
				message = new UrlMessage(sender, recipient, new Date(), ByteUtils.readPlainString(tlv, 8, mark - 8),
						ByteUtils.readPlainString(tlv, mark + 1, end - mark - 1));
			}
		}
		if (message != null) {
			Garranor.instance.getContactListScreen().updateContact(message);
		}
	}
}
