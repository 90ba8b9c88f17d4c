/*
 * Builds and parses the channel 1 packet that opens a session. It comes in three kinds, reported
 * by getKind: 1 has nothing after the header, 2 carries one raw 0x0006 record, and 3 carries login
 * records for user name, masked password, a product string, six fixed client fields, locale and
 * user agent. toBytes first sums the size, then writes the header and records in that same order;
 * parse reads records back and picks the kind that matches, or rejects the mix.
 */
package unnamed;

public class ClientInfoPacket extends Packet {
	/**
	 * These six constants are sent as-is in kind 3 packets; parse requires their records but keeps
	 * none of their values.
	 */
	public static final byte[] clientVersion = { 0x01, 0x0A };

	public static final byte[] clientType = { 0x00, 0x05 };

	public static final byte[] clientFlags = { 0x00, 0x2F };

	public static final byte[] clientMode = { 0x00, 0x01 };

	public static final byte[] clientChecksum = { 0x0E, (byte) 0xD8 };

	public static final byte[] clientCode = { 0x00, 0x00, 0x00, 0x55 };

	/**
	 * Each constructor sets either payload or the four strings, never both, which getKind relies
	 * on.
	 */
	protected byte[] payload;

	protected String userName, password, locale, userAgent;

	public ClientInfoPacket(int sequence) {
		super();
		this.sequence = sequence;
		this.payload = null;
		this.userName = null;
		this.password = null;
		this.locale = null;
		this.userAgent = null;
	}

	public ClientInfoPacket() {
		this(-1);
	}

	/**
	 * The payload is copied, so later changes to the caller's array do not reach the packet.
	 */
	public ClientInfoPacket(int sequence, byte[] payload) {
		super();
		this.sequence = sequence;
		this.payload = new byte[payload.length];
		System.arraycopy(payload, 0, this.payload, 0, payload.length);
		this.userName = null;
		this.password = null;
		this.locale = null;
		this.userAgent = null;
	}

	public ClientInfoPacket(byte[] payload) {
		this(-1, payload);
	}

	/**
	 * All four strings must be non-null, since new String throws NullPointerException on null.
	 */
	public ClientInfoPacket(int sequence, String userName, String password,
			String locale, String userAgent) {
		super();
		this.sequence = sequence;
		this.payload = null;
		this.userName = new String(userName);
		this.password = new String(password);
		this.locale = new String(locale);
		this.userAgent = new String(userAgent);
	}

	public ClientInfoPacket(String userName, String password, String locale,
			String userAgent) {
		this(-1, userName, password, locale, userAgent);
	}

	/**
	 * Both payload and userName null gives 1, any userName gives 3, and otherwise a payload is
	 * present and the kind is 2.
	 */
	public int getKind() {
		if (payload == null && userName == null) {
			return 1;
		} else if (userName != null) {
			return 3;
		} else {
			return 2;
		}
	}

	/**
	 * Size is 10 header bytes plus 4 + value length per record, so this sum must list the same
	 * records the writing code writes; a kind 2 packet with a 5-byte payload is 10 + 4 + 5 = 19
	 * bytes, with 13 in the length field.
	 */
	public byte[] toBytes() {
		int size = 10;

		if (getKind() == 2) {
			size += 4 + payload.length;
		} else if (getKind() == 3) {
			size += 4 + ByteUtils.getBytes(userName).length;
			size += 4 + ByteUtils.getBytes(password).length;
			size += 4 + "ICQ Inc. - Product of ICQ (TM).2003a.5.47.1.3800.85".length();
			size += 4 + clientVersion.length;
			size += 4 + clientType.length;
			size += 4 + clientFlags.length;
			size += 4 + clientMode.length;
			size += 4 + clientChecksum.length;
			size += 4 + clientCode.length;
			size += 4 + ByteUtils.getBytes(locale).length;
			size += 4 + ByteUtils.getBytes(userAgent).length;
		}
		byte[] out = new byte[size];

		/* Header */
		int pos = 0;

		// 42 is the 0x2A marker Packet.parse checks, followed by channel 1; the length field
		// counts everything after the 6-byte header.
		ByteUtils.writeByte(out, pos, 42);
		ByteUtils.writeByte(out, pos + 1, 1);
		ByteUtils.writeShortBigEndian(out, pos + 2, sequence);
		ByteUtils.writeShortBigEndian(out, pos + 4, size - 6);
		pos += 6;
		// parse requires this 4-byte value 1 before any record.
		ByteUtils.writeIntBigEndian(out, pos, 1);
		pos += 4;

		/* Payload */
		if (getKind() == 2) {
			ByteUtils.writeShortBigEndian(out, pos, 0x0006);
			ByteUtils.writeShortBigEndian(out, pos + 2, payload.length);
			System.arraycopy(payload, 0, out, pos + 4, payload.length);
			pos += 4 + payload.length;
		} else if (getKind() == 3) {
			ByteUtils.writeShortBigEndian(out, pos, 0x0001);

			byte[] b = ByteUtils.getBytes(userName);

			ByteUtils.writeShortBigEndian(out, pos + 2, b.length);
			System.arraycopy(b, 0, out, pos + 4, b.length);
			pos += 4 + b.length;

			ByteUtils.writeShortBigEndian(out, pos, 0x0002);

			b = ByteUtils.xorWithKey(ByteUtils.getBytes(password));

			ByteUtils.writeShortBigEndian(out, pos + 2, b.length);
			System.arraycopy(b, 0, out, pos + 4, b.length);
			pos += 4 + b.length;

			ByteUtils.writeShortBigEndian(out, pos, 0x0003);
			// The length comes from String.length() while the bytes come from getBytes, so the two
			// agree only while the string encodes one byte per character.
			ByteUtils.writeShortBigEndian(out, pos + 2,
					"ICQ Inc. - Product of ICQ (TM).2003a.5.47.1.3800.85".length());

			b = ByteUtils.getBytes("ICQ Inc. - Product of ICQ (TM).2003a.5.47.1.3800.85");

			System.arraycopy(b, 0, out, pos + 4, b.length);
			pos += 4 + b.length;

			ByteUtils.writeShortBigEndian(out, pos, 0x0016);
			ByteUtils.writeShortBigEndian(out, pos + 2, clientVersion.length);

			System.arraycopy(clientVersion, 0, out, pos + 4, clientVersion.length);
			pos += 4 + clientVersion.length;

			ByteUtils.writeShortBigEndian(out, pos, 0x0017);
			ByteUtils.writeShortBigEndian(out, pos + 2, clientType.length);

			System.arraycopy(clientType, 0, out, pos + 4, clientType.length);
			pos += 4 + clientType.length;

			ByteUtils.writeShortBigEndian(out, pos, 0x0018);
			ByteUtils.writeShortBigEndian(out, pos + 2, clientFlags.length);

			System.arraycopy(clientFlags, 0, out, pos + 4, clientFlags.length);
			pos += 4 + clientFlags.length;

			ByteUtils.writeShortBigEndian(out, pos, 0x0019);
			ByteUtils.writeShortBigEndian(out, pos + 2, clientMode.length);

			System.arraycopy(clientMode, 0, out, pos + 4, clientMode.length);
			pos += 4 + clientMode.length;

			ByteUtils.writeShortBigEndian(out, pos, 0x001A);
			ByteUtils.writeShortBigEndian(out, pos + 2, clientChecksum.length);

			System.arraycopy(clientChecksum, 0, out, pos + 4,
					clientChecksum.length);
			pos += 4 + clientChecksum.length;

			ByteUtils.writeShortBigEndian(out, pos, 0x0014);
			ByteUtils.writeShortBigEndian(out, pos + 2, clientCode.length);

			System.arraycopy(clientCode, 0, out, pos + 4, clientCode.length);
			pos += 4 + clientCode.length;

			ByteUtils.writeShortBigEndian(out, pos, 0x000F);

			b = ByteUtils.getBytes(locale);

			ByteUtils.writeShortBigEndian(out, pos + 2, b.length);
			System.arraycopy(b, 0, out, pos + 4, b.length);
			pos += 4 + b.length;

			ByteUtils.writeShortBigEndian(out, pos, 0x000E);

			b = ByteUtils.getBytes(userAgent);

			ByteUtils.writeShortBigEndian(out, pos + 2, b.length);
			System.arraycopy(b, 0, out, pos + 4, b.length);
			pos += 4 + b.length;
		}
		return out;
	}

	/**
	 * Expects the whole packet at offs, l bytes long, as Packet.parse passes it after checking the
	 * header and that l matches the length field. Fails with detail 0 for a bad prefix, 1 for a
	 * truncated record, 2 for an unknown type and 3 for a mix that fits no kind.
	 */
	public static Packet parse(byte[] a, int offs, int l)
			throws ProtocolException {
		/* Header */
		int sequence = ByteUtils.readShort(a, offs + 2);
		int bodyLength = ByteUtils.readShort(a, offs + 4);

		if (bodyLength < 4 || ByteUtils.readIntBigEndian(a, offs + 6) != 1) {
			throw new ProtocolException(132, 0);
		}
		/* Payload */
		byte[] payload = null;
		String userName = null, password = null;
		String product = null, locale = null, userAgent = null;
		byte[] clientVersion = null;
		byte[] clientType = null;
		byte[] clientFlags = null;
		byte[] clientMode = null;
		byte[] clientChecksum = null;
		byte[] clientCode = null;
		int pos = offs + 10;

		while (pos < offs + l) {
			byte[] b = ByteUtils.readTlv(a, pos);

			if (b == null) {
				throw new ProtocolException(132, 1);
			}
			int t = ByteUtils.readShort(a, pos);

			// The position moves past the record before the switch, so each case only stores the
			// value; a repeated type overwrites the earlier one.
			pos += 4 + b.length;
			switch (t) {
			case 0x0006:
				payload = b;
				break;
			case 0x0001:
				userName = ByteUtils.readString(b);
				break;
			case 0x0002:
				password = ByteUtils.readString(ByteUtils.xorWithKey(b));
				break;
			case 0x0003:
				product = ByteUtils.readString(b);
				break;
			case 0x0016:
				clientVersion = b;
				break;
			case 0x0017:
				clientType = b;
				break;
			case 0x0018:
				clientFlags = b;
				break;
			case 0x0019:
				clientMode = b;
				break;
			case 0x001A:
				clientChecksum = b;
				break;
			case 0x0014:
				clientCode = b;
				break;
			case 0x000F:
				locale = ByteUtils.readString(b);
				break;
			case 0x000E:
				userAgent = ByteUtils.readString(b);
				break;
			default:
				throw new ProtocolException(132, 2);
			}
		}
		// Kind 3 needs every login record, product and the six client fields included, though only
		// the four strings reach the packet; kind 2 needs the payload alone.
		if (payload == null && userName == null && password == null
				&& product == null && clientVersion == null
				&& clientType == null && clientFlags == null
				&& clientMode == null && clientChecksum == null
				&& clientCode == null && locale == null && userAgent == null) {
			return new ClientInfoPacket(sequence);
		} else if (payload != null && userName == null && password == null
				&& product == null && clientVersion == null
				&& clientType == null && clientFlags == null
				&& clientMode == null && clientChecksum == null
				&& clientCode == null && locale == null && userAgent == null) {
			return new ClientInfoPacket(sequence, payload);
		} else if (payload == null && userName != null && password != null
				&& product != null && clientVersion != null
				&& clientType != null && clientFlags != null
				&& clientMode != null && clientChecksum != null
				&& clientCode != null && locale != null && userAgent != null) {
			return new ClientInfoPacket(sequence, userName, password, locale,
					userAgent);
		} else {
			throw new ProtocolException(132, 3);
		}
	}

	public static Packet parse(byte[] a) throws ProtocolException {
		return parse(a, 0, a.length);
	}
}
