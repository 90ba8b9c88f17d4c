/*
 * Static helpers that read and write unsigned integers of either byte order in byte arrays, walk
 * type-length-value records, decode strings and mask bytes with a repeating 16-byte key. The
 * BigEndian variants and readShort fix the order to big-endian, which the record helpers use for
 * their 2-byte type and length. Only readTlv and readString check lengths, returning null for
 * short data; the others throw on bad offsets.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class ByteUtils {
	public static final byte[] xorKey = { 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	public static int readUnsignedByte(byte[] data, int offset) {
		return data[offset] & 0xFF;
	}

	public static void writeByte(byte[] data, int offset, int v) {
		data[offset] = (byte) (v & 0xFF);
	}

	/**
	 * Each byte is masked, so the result is in 0..65535; bytes 0x12 0x34 give 0x1234 big-endian
	 * and 0x3412 little-endian.
	 */
	public static int readUnsignedShort(byte[] data, int offset,
			boolean bigEndian) {
		int v;

		if (bigEndian) {
			v = (data[offset++] << 8) & 0xFF00;
			v |= data[offset++] & 0xFF;
		} else {
			v = data[offset++] & 0xFF;
			v |= (data[offset++] << 8) & 0xFF00;
		}
		return v;
	}

	public static int readShort(byte[] data, int offset) {
		return readUnsignedShort(data, offset, true);
	}

	public static void writeShort(byte[] data, int offset, int v,
			boolean bigEndian) {
		if (bigEndian) {
			data[offset++] = (byte) ((v >> 8) & 0xFF);
			data[offset++] = (byte) (v & 0xFF);
		} else {
			data[offset++] = (byte) (v & 0xFF);
			data[offset++] = (byte) ((v >> 8) & 0xFF);
		}
	}

	public static void writeShortBigEndian(byte[] data, int offset, int v) {
		writeShort(data, offset, v, true);
	}

	/**
	 * Returns a long so values with the top bit set stay positive, in 0..4294967295.
	 */
	public static long readInt(byte[] data, int offset, boolean bigEndian) {
		long v;

		if (bigEndian) {
			v = ((long) data[offset++] << 24) & 0xFF000000L;
			v |= ((long) data[offset++] << 16) & 0x00FF0000L;
			v |= ((long) data[offset++] << 8) & 0x0000FF00L;
			v |= data[offset++] & 0x000000FFL;
		} else {
			v = data[offset++] & 0x000000FFL;
			v |= ((long) data[offset++] << 8) & 0x0000FF00L;
			v |= ((long) data[offset++] << 16) & 0x00FF0000L;
			v |= ((long) data[offset++] << 24) & 0xFF000000L;
		}
		return v;
	}

	public static long readIntBigEndian(byte[] data, int offset) {
		return readInt(data, offset, true);
	}

	public static void writeInt(byte[] data, int offset, long v, boolean bigEndian) {
		if (bigEndian) {
			data[offset++] = (byte) ((v >> 24) & 0xFF);
			data[offset++] = (byte) ((v >> 16) & 0xFF);
			data[offset++] = (byte) ((v >> 8) & 0xFF);
			data[offset++] = (byte) (v & 0xFF);
		} else {
			data[offset++] = (byte) (v & 0xFF);
			data[offset++] = (byte) ((v >> 8) & 0xFF);
			data[offset++] = (byte) ((v >> 16) & 0xFF);
			data[offset++] = (byte) ((v >> 24) & 0xFF);
		}
	}

	public static void writeIntBigEndian(byte[] data, int offset, long v) {
		writeInt(data, offset, v, true);
	}

	/**
	 * A record is a 2-byte type, a 2-byte length and that many value bytes; returns a copy of the
	 * value, or null when the header or value runs past the end of data.
	 */
	public static byte[] readTlv(byte[] data, int offset) {
		if (data.length < offset + 2 * 2) {
			return null;
		}
		int l = readShort(data, offset + 2);

		if (data.length < offset + 2 * 2 + l) {
			return null;
		}
		byte[] b = new byte[l];

		System.arraycopy(data, offset + 4, b, 0, l);
		return b;

	}

	/**
	 * Each record starts 4 + length bytes after the last, so a type 1 record of length 3 at offset
	 * 0 moves the search to 7; returns null once a record no longer fits.
	 */
	public static byte[] findTlv(byte[] data, int offset, int type) {
		for (byte[] b = readTlv(data, offset); b != null; b = readTlv(data, offset)) {
			if (readShort(data, offset) == type) {
				return b;
			}
			offset += 4 + b.length;
		}
		return null;
	}

	/**
	 * Trailing zero bytes are dropped first, and null is returned if the l bytes do not fit. With
	 * utf set, readUTF decodes modified UTF-8, and any failure falls back to the platform charset.
	 */
	public static String readString(byte[] data, int offset, int l, boolean utf) {
		if (data.length < offset + l) {
			return null;
		}
		while (l > 0 && data[offset + l - 1] == 0) {
			--l;
		}
		if (utf) {
			try {
				/* Prefix the length so that readUTF can decode the bytes */
				byte[] b = new byte[l + 2];
				ByteArrayInputStream bis;
				DataInputStream dis;

				writeShortBigEndian(b, 0, l);
				System.arraycopy(data, offset, b, 2, l);
				bis = new ByteArrayInputStream(b);
				dis = new DataInputStream(bis);
				return dis.readUTF();
			} catch (Exception e) {
				/* Fall back to the platform encoding */
			}
		}
		return new String(data, offset, l);
	}

	public static String readPlainString(byte[] data, int offset, int l) {
		return readString(data, offset, l, false);
	}

	public static String readString(byte[] data, boolean utf) {
		return readString(data, 0, data.length, utf);
	}

	public static String readString(byte[] data) {
		return readString(data, 0, data.length, false);
	}

	public static byte[] getBytes(String s) {
		return s.getBytes();
	}

	/**
	 * Replaces each CR LF byte pair with a lone CR; the loop looks one byte ahead, so the last
	 * byte is copied after it. For example 'a' CR LF 'b' becomes 'a' CR 'b'.
	 */
	public static String normalizeLineEndings(String s) {
		byte[] b = s.getBytes();
		byte[] nb = new byte[b.length];
		int i = 0, ni = 0;

		while (i < b.length - 1) {
			if (b[i] == 13 && b[i + 1] == 10) {
				/* CR/LF -> CR */
				nb[ni++] = b[i++];
			} else if (b[i + 1] == 13) {
				/* Single character before a CR */
				nb[ni++] = b[i];
			} else {
				/* Two characters, the second not a CR */
				nb[ni++] = b[i++];
				nb[ni++] = b[i];
			}
			i++;
		}
		if (i < b.length) {
			nb[ni++] = b[i];
		}
		return new String(nb, 0, ni);
	}

	/**
	 * XOR undoes itself, so the same call masks the password in ClientInfoPacket.toBytes and
	 * unmasks it in parse.
	 */
	public static byte[] xorWithKey(byte[] a) {
		byte[] b = new byte[a.length];

		for (int i = 0; i < a.length; ++i) {
			b[i] = (byte) (a[i] ^ xorKey[i % 16]);
		}
		return b;
	}

	/**
	 * Keeps one bit by priority 2, 16, 4, 1, 32, passing -1 through and giving 0 otherwise; 6
	 * gives 2, and 256 gives 0.
	 */
	public static long normalizeStatus(long status) {
		if (status == -1) {
			return -1;
		}
		if ((status & 2) != 0) {
			return 2;
		}
		if ((status & 16) != 0) {
			return 16;
		}
		if ((status & 4) != 0) {
			return 4;
		}
		if ((status & 1) != 0) {
			return 1;
		}
		if ((status & 32) != 0) {
			return 32;
		}
		return 0;
	}
}
