package unnamed;

/**
 * SNAC 0x15/0x02, a meta request: TLV 0x01 holding the length of the rest, the own UIN, the
 * request type and the sequence (little-endian), then the request's data.
 */
public class RequestPacket extends DataPacket implements SequencedPacket {
	private String uin;

	private int requestType, seqNumber;

	private byte[] request;

	public RequestPacket(long requestId, String uin, int requestType, byte[] extra, byte[] request) {
		super(0x15, 0x02, requestId, extra, new byte[0]);
		this.uin = uin;
		this.requestType = requestType;
		this.request = request;
	}

	public void setSeqNumber(int n) {
		seqNumber = n;
	}

	public byte[] toBytes() {
		// This is rebuilt at each call, so a sequence set after construction is written. A 2-byte
		// request gives 16 bytes, TLV length 12 and inner length 10.
		data = new byte[14 + request.length];
		ByteUtils.writeShortBigEndian(data, 0, 0x0001);
		ByteUtils.writeShortBigEndian(data, 2, 10 + request.length);
		ByteUtils.writeShort(data, 4, 8 + request.length, false);
		// uin must parse as a long, and the number goes little-endian.
		ByteUtils.writeInt(data, 6, Long.parseLong(uin), false);
		ByteUtils.writeShort(data, 10, requestType, false);
		ByteUtils.writeShort(data, 12, seqNumber, false);
		System.arraycopy(request, 0, data, 14, request.length);
		return super.toBytes();
	}
}
