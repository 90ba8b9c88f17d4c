/*
 * Asks the server for a user's details by number and collects nick, first name, last name and
 * email from the reply. sendRequest sends the query and starts the 7-second expiry clock;
 * handleResponse fills the four fields once a matching reply arrives, after which isComplete and
 * isDone turn true.
 */
package unnamed;

import java.util.Date;

import org.garranor.Garranor;

public class ServerInfoTask extends Task {
	private String uin;

	private String nick, firstName, lastName, email;

	private Date sentAt;

	public ServerInfoTask(String uin) {
		super();
		this.uin = new String(uin);
	}

	public String getUin() {
		return new String(uin);
	}

	/**
	 * These four getters copy their field, so they throw NullPointerException until isComplete
	 * returns true.
	 */
	public String getNick() {
		return new String(nick);
	}

	public String getFirstName() {
		return new String(firstName);
	}

	public String getLastName() {
		return new String(lastName);
	}

	public String getEmail() {
		return new String(email);
	}

	public boolean isDone() {
		return isComplete();
	}

	public boolean isRetryable() {
		return false;
	}

	protected void sendRequest() throws ProtocolException {
		// Six little-endian bytes: the value 1202, then the number as 4 bytes, so uin must parse
		// as a long and only its low 32 bits are sent.
		byte[] data = new byte[6];
		ByteUtils.writeShort(data, 0, 1202, false);	
		ByteUtils.writeInt(data, 2, Long.parseLong(uin), false);
		
		RequestPacket request = new RequestPacket(0, Garranor.instance.getSettings().getUin(), 2000, new byte[0], data);
		
		this.connection.reader.send(request);
		sentAt = new Date();
	}

	protected synchronized boolean handleResponse(Packet p)
			throws ProtocolException {
		if (p instanceof ResponsePacket) {
			ResponsePacket response = (ResponsePacket) p;

			if (response.getReplyType() == 2010) {
				byte[] data = response.getData();

				if (data != null && data.length >= 2
						&& ByteUtils.readUnsignedShort(data, 0, false) == 200) {
					int l;
					// Strings start at index 3, each a 2-byte little-endian length and its bytes;
					// fields are stored only after all four fit, so a short reply changes nothing.
					int pos = 3;
					String[] fields = new String[4];

					for (int i = 0; i < fields.length; ++i) {
						if (data.length < pos + 2) {
							return false;
						}
						l = ByteUtils.readUnsignedShort(data, pos, false);
						if (data.length < pos + 2 + l) {
							return false;
						}
						fields[i] = ByteUtils.readPlainString(data, pos + 2, l);
						pos += 2 + l;
					}
					nick = fields[0];
					firstName = fields[1];
					lastName = fields[2];
					email = fields[3];

					return true;
				}
			}
		}

		return false;
	}

	public synchronized boolean isComplete() {
		return nick != null && firstName != null && lastName != null && email != null;
	}

	public synchronized boolean isExpired() {
		return sentAt.getTime() + 7000 < System.currentTimeMillis();
	}
}
