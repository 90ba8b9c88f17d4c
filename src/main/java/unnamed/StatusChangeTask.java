/*
 * Sends one status-change packet and counts as complete at once, without waiting for a reply.
 * sendRequest copies a fixed record template, writes the wire code for the status at offset 4,
 * sends it, and records the new status on the connection right away.
 */
package unnamed;

public class StatusChangeTask extends Task {
	public static final byte[] template = { 0x00, 0x06, 0x00, 0x04, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x08, 0x00, 0x02, 0x00, 0x00, 0x00, 0x0C, 0x00,
			0x25, (byte) 0xC0, (byte) 0xA8, 0x00, 0x01, 0x00, 0x00, (byte) 0xAB,
			(byte) 0xCD, 0x01, 0x00, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x50, 0x00, 0x00, 0x00, 0x03, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFE, 0x00, 0x01, 0x00, 0x00, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFE, 0x00, 0x00 };

	private long status;

	public StatusChangeTask(long status) {
		super();
		this.status = status;
	}

	public boolean isDone() {
		return isComplete();
	}

	public boolean isRetryable() {
		return false;
	}

	protected void sendRequest() throws ProtocolException {
		long code = 0;

		/* Map the status to the code sent on the wire */
		if (status == 1) {
			code = 1;
		} else if (status == 32) {
			code = 32;
		} else if (status == 2) {
			code = 19;
		} else if (status == 256) {
			code = 256;
		} else if (status == 4) {
			code = 5;
		} else if (status == 16) {
			code = 17;
		} else if (status == 0) {
			code = 0;
		}
		byte[] data = new byte[template.length];
		System.arraycopy(template, 0, data, 0, data.length);
		// Four big-endian bytes at offset 4 overwrite the template's value there.
		ByteUtils.writeIntBigEndian(data, 4, code);

		DataPacket packet = new DataPacket(1, 30, 0, new byte[0], data);

		this.connection.reader.send(packet);
		this.connection.setStatus(status);
	}

	protected boolean handleResponse(Packet p) throws ProtocolException {
		return false;
	}

	public boolean isComplete() {
		return true;
	}

	public boolean isExpired() {
		return false;
	}
}
