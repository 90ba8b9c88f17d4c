package unnamed;

/**
 * FLAP channel 4: the login server's answer (TLVs 0x01 UIN, 0x05 session server, 0x06 cookie, or
 * 0x08 error code) or the end of a session.
 */
public class DisconnectPacket extends Packet {
	private byte[] body;

	public DisconnectPacket(byte[] body) {
		super();
		this.body = body;
	}

	/**
	 * The value of the TLV of that type, or null.
	 */
	public byte[] getTlv(int t) {
		return ByteUtils.findTlv(body, 0, t);
	}

	public byte[] toBytes() {
		return toBytes(4, body);
	}

	public static Packet parse(byte[] a, int offs, int l) {
		// The six-byte FLAP header is dropped. The body is the TLVs that getTlv searches from
		// offset 0.
		return sequenced(new DisconnectPacket(copy(a, offs + 6, l - 6)), a, offs);
	}
}
