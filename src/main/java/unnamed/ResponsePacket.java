package unnamed;

/**
 * SNAC 0x15/0x03, a meta reply: TLV 0x01 holding the length of the rest, the UIN, the reply type
 * and the sequence (little-endian), then the reply's data.
 */
public class ResponsePacket extends DataPacket {
	private int replyType;

	private byte[] reply;

	public ResponsePacket(long requestId, byte[] extra, byte[] data) throws ProtocolException {
		super(0x15, 0x03, requestId, extra, data);
		byte[] tlv = ByteUtils.readTlv(data, 0);

		// Value layout: length at 0, UIN at 2, type at 6, sequence at 8, reply from 10. Shorter
		// values throw 133.2.
		if (tlv == null || tlv.length < 10) {
			throw new ProtocolException(133, 2);
		}
		replyType = ByteUtils.readUnsignedShort(tlv, 6, false);
		reply = copy(tlv, 10, tlv.length - 10);
	}

	public int getReplyType() {
		return replyType;
	}

	/**
	 * The reply's data, after its type and sequence.
	 */
	public byte[] getData() {
		return reply;
	}
}
