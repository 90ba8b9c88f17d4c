/*
 * Checks the packet classes against their wire layout. Every kind is written with toBytes, parsed
 * back and compared byte for byte. The SNAC extra-data framing and the meta request and reply are
 * checked against literal bytes, and each malformed header is mapped to the ProtocolException
 * message it must raise.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PacketTest {
	@Test
	public void whatToBytesWritesParseReadsBack() throws Exception {
		Packet[] packets = { new ClientInfoPacket(), new ClientInfoPacket(new byte[] { 1, 2, 3 }),
				new ClientInfoPacket("100001", "alpha1", "en", "us"), new ClientInfoPacket("100001", "p\u00e4ss", "en", "us"),
				new DataPacket(0x13, 0x05, 7, new byte[0], new byte[] { 1, 2 }),
				new DataPacket(0x01, 0x1E, 0, new byte[] { 9, 9 }, new byte[] { 5 }), new PacketCodec(new byte[] { 1 }),
				new DisconnectPacket(new byte[] { 0, 5, 0, 1, 'x' }), new KeepAlivePacket() };
		for (Packet p : packets) {
			// A fixed sequence makes the header bytes predictable, so the second toBytes must
			// match the first exactly.
			p.setSequence(0x1234);
			byte[] bytes = p.toBytes();
			Packet back = Packet.parse(bytes);
			assertEquals(p.getClass(), back.getClass());
			assertArrayEquals(bytes, back.toBytes());
		}
		// the extra bytes stand behind flag 0x8000 and their length
		assertArrayEquals(new byte[] { 0x2A, 2, 0x12, 0x34, 0, 15, 0, 1, 0, 0x1E, (byte) 0x80, 0, 0, 0, 0, 0, 0, 2, 9, 9, 5 },
				packets[5].toBytes());
	}

	@Test
	public void theMetaRequestAndReplyHaveTheirLayout() throws Exception {
		RequestPacket request = new RequestPacket(0, "100001", 2000, new byte[0],
				new byte[] { (byte) 0xB2, 0x04, (byte) 0xA2, (byte) 0x86, 0x01, 0x00 });
		request.setSequence(1);
		request.setSeqNumber(2);
		// The FLAP length 30 is the 10-byte SNAC header plus a 4-byte TLV header and 16 bytes of
		// value. Inside, A1 86 01 00 is 100001 little-endian and D0 07 is type 2000.
		assertArrayEquals(new byte[] { 0x2A, 2, 0, 1, 0, 30, 0, 0x15, 0, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 16, 14, 0, (byte) 0xA1,
				(byte) 0x86, 1, 0, (byte) 0xD0, 0x07, 2, 0, (byte) 0xB2, 0x04, (byte) 0xA2, (byte) 0x86, 0x01, 0x00 }, request.toBytes());

		ResponsePacket reply = (ResponsePacket) Packet.parse(new byte[] { 0x2A, 2, 0, 1, 0, 27, 0, 0x15, 0, 3, 0, 0, 0, 0, 0, 0,
				0, 1, 0, 13, 11, 0, (byte) 0xA1, (byte) 0x86, 1, 0, (byte) 0xDA, 0x07, 2, 0, (byte) 0xC8, 0, 0x0A });
		// DA 07, read little-endian, is 0x07DA = 2010.
		assertEquals(2010, reply.getReplyType());
		assertArrayEquals(new byte[] { (byte) 0xC8, 0, 0x0A }, reply.getData());
	}

	@Test
	public void eachMalformedHeaderThrowsItsCode() {
		byte[][] bad = { { 0x2A, 2, 0, 0, 0 }, { 0x2B, 5, 0, 0, 0, 0 }, { 0x2A, 0, 0, 0, 0, 0 }, { 0x2A, 6, 0, 0, 0, 0 },
				{ 0x2A, 5, 0, 0, 0, 1 }, { 0x2A, 2, 0, 0, 0, 2, 0, 1 },
				{ 0x2A, 2, 0, 0, 0, 12, 0, 1, 0, 3, (byte) 0x80, 0, 0, 0, 0, 0, 0, 9 } };
		// In order these are: 5 bytes, too short for a header (130.0); start byte 0x2B (130.1);
		// channels 0 and 6 (130.2); a declared body of 1 byte that is missing (130.3); a channel-2
		// body shorter than a SNAC header (133.0); and extra data of length 9 with too few bytes
		// left (133.1).
		String[] codes = { "130.0", "130.1", "130.2", "130.2", "130.3", "133.0", "133.1" };
		for (int i = 0; i < bad.length; i++) {
			try {
				Packet.parse(bad[i]);
				fail("parsed " + codes[i]);
			} catch (ProtocolException e) {
				assertEquals(codes[i], e.getMessage());
			}
		}
	}
}
