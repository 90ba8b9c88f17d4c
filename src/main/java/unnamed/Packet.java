/*
 * Base for protocol packets, holding the sequence number and offering header building and parsing.
 * parse checks the 6-byte header and hands the whole buffer to the parser for its channel 1 to 5;
 * toBytes(channel, body) and sequenced help subclasses write and read that header.
 */
package unnamed;

public abstract class Packet {
	protected int sequence;

	public void setSequence(int s) {
		sequence = s;
	}

	public abstract byte[] toBytes();

	/**
	 * The FLAP header on the given channel, with the sequence, then the body.
	 */
	protected byte[] toBytes(int channel, byte[] body) {
		byte[] out = new byte[6 + body.length];

		ByteUtils.writeByte(out, 0, 0x2A);
		ByteUtils.writeByte(out, 1, channel);
		ByteUtils.writeShortBigEndian(out, 2, sequence);
		ByteUtils.writeShortBigEndian(out, 4, body.length);
		System.arraycopy(body, 0, out, 6, body.length);
		return out;
	}

	/**
	 * Sets the packet's sequence from the FLAP header at offs.
	 */
	protected static Packet sequenced(Packet p, byte[] a, int offs) {
		p.setSequence(ByteUtils.readShort(a, offs + 2));
		return p;
	}

	protected static byte[] copy(byte[] a, int offs, int l) {
		byte[] b = new byte[l];

		System.arraycopy(a, offs, b, 0, l);
		return b;
	}

	/**
	 * Rejects buffers shorter than the header, without the 0x2A marker, with a channel outside
	 * 1..5, or whose length field plus 6 is not l; a 10-byte body needs l = 16.
	 */
	public static Packet parse(byte[] a, int offs, int l)
			throws ProtocolException {
		if (l < 6) {
			throw new ProtocolException(130, 0);
		}
		int b = ByteUtils.readUnsignedByte(a, offs + 0);

		if (b != 0x2A) {
			throw new ProtocolException(130, 1);
		}
		b = ByteUtils.readUnsignedByte(a, offs + 1);
		if (b < 1 || b > 5) {
			throw new ProtocolException(130, 2);
		}
		if (ByteUtils.readShort(a, offs + 4) + 6 != l) {
			throw new ProtocolException(130, 3);
		}
		switch (b) {
		case 1:
			return ClientInfoPacket.parse(a, offs, l);
		case 2:
			return DataPacket.parse(a, offs, l);
		case 3:
			return PacketCodec.parse(a, offs, l);
		case 4:
			return DisconnectPacket.parse(a, offs, l);
		case 5:
			return KeepAlivePacket.parse(a, offs, l);
		default:
			throw new ProtocolException(131, 0);
		}
	}

	public static Packet parse(byte[] a) throws ProtocolException {
		return parse(a, 0, a.length);
	}
}
