/*
 * Holds a SNAC and turns it into a FLAP channel 2 frame or reads one back. parse is given the
 * whole frame, FLAP header included, and returns a ResponsePacket for 15/03 and a DataPacket for
 * any other SNAC.
 */
package unnamed;

/**
 * FLAP channel 2: a SNAC of a family and subtype with its request id; extra bytes, where there
 * are any, stand before the data with flag 0x8000.
 */
public class DataPacket extends Packet {
	protected int family, subtype;

	protected long requestId;

	protected byte[] extra, data;

	public DataPacket(int family, int subtype, long requestId, byte[] extra, byte[] data) {
		super();
		this.family = family;
		this.subtype = subtype;
		this.requestId = requestId;
		this.extra = extra;
		this.data = data;
	}

	public int getFamily() {
		return family;
	}

	public int getSubtype() {
		return subtype;
	}

	public byte[] getData() {
		return data;
	}

	public byte[] toBytes() {
		// The header is 10 bytes, or 12 when the extra block's length follows; 3 extra and 5 data
		// bytes give 20 bytes, with flag 0x8000 and length 3 at offset 10.
		int head = extra.length > 0 ? 12 : 10;
		byte[] body = new byte[head + extra.length + data.length];

		ByteUtils.writeShortBigEndian(body, 0, family);
		ByteUtils.writeShortBigEndian(body, 2, subtype);
		ByteUtils.writeShortBigEndian(body, 4, extra.length > 0 ? 0x8000 : 0);
		ByteUtils.writeIntBigEndian(body, 6, requestId);
		if (extra.length > 0) {
			ByteUtils.writeShortBigEndian(body, 10, extra.length);
		}
		System.arraycopy(extra, 0, body, head, extra.length);
		System.arraycopy(data, 0, body, head + extra.length, data.length);
		return toBytes(2, body);
	}

	public static Packet parse(byte[] a, int offs, int l) throws ProtocolException {
		// 16 is the 6-byte FLAP header plus the 10-byte SNAC header, so family sits at offs + 6
		// and the data starts at offs + 16.
		if (l < 16) {
			throw new ProtocolException(133, 0);
		}
		int family = ByteUtils.readShort(a, offs + 6);
		int subtype = ByteUtils.readShort(a, offs + 8);
		long requestId = ByteUtils.readIntBigEndian(a, offs + 12);
		int pos = offs + 16;
		byte[] extra = new byte[0];

		if ((ByteUtils.readShort(a, offs + 10) & 0x8000) != 0) {
			// Both the 2-byte length and the block it counts must end inside the frame.
			if (l < 18 || pos + 2 + ByteUtils.readShort(a, pos) > offs + l) {
				throw new ProtocolException(133, 1);
			}
			extra = copy(a, pos + 2, ByteUtils.readShort(a, pos));
			pos += 2 + extra.length;
		}
		byte[] data = copy(a, pos, offs + l - pos);

		if (family == 0x15 && subtype == 3) {
			return sequenced(new ResponsePacket(requestId, extra, data), a, offs);
		}
		return sequenced(new DataPacket(family, subtype, requestId, extra, data), a, offs);
	}
}
