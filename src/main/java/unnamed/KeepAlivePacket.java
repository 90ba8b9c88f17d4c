package unnamed;

/**
 * FLAP channel 5: keeps the connection open; the body is empty.
 */
public class KeepAlivePacket extends Packet {
	public byte[] toBytes() {
		return toBytes(5, new byte[0]);
	}

	public static Packet parse(byte[] a, int offs, int l) {
		// Any body bytes are dropped; the packet carries nothing to read.
		return sequenced(new KeepAlivePacket(), a, offs);
	}
}
