package unnamed;

import java.util.Date;

import org.garranor.Garranor;

public class ServerInfoTask extends Task {
	private String uin;

	private String host, cookie, token, key;

	private Date sentAt;

	public ServerInfoTask(String uin) {
		super();
		this.uin = new String(uin);
	}

	public String getUin() {
		return new String(uin);
	}

	public String getHost() {
		return new String(host);
	}

	public String getCookie() {
		return new String(cookie);
	}

	public String getToken() {
		return new String(token);
	}

	public String getKey() {
		return new String(key);
	}

	public boolean isDone() {
		return isComplete();
	}

	public boolean isRetryable() {
		return false;
	}

	protected void sendRequest() throws ProtocolException {
		byte[] data = new byte[6];
		ByteUtils.writeShort(data, 0, 1202, false);	
		ByteUtils.writeInt(data, 2, Long.parseLong(uin), false);
		
		RequestPacket v = new RequestPacket(0, Garranor.instance.getSettings().getUin(), 2000, new byte[0], data);
		
		this.connection.reader.send(v);
		sentAt = new Date();
	}

	protected synchronized boolean handleResponse(Packet p)
			throws ProtocolException {
		if (p instanceof ResponsePacket) {
			ResponsePacket g = (ResponsePacket) p;

			if (g.getReplyType() == 2010) {
				byte[] data = g.getData();

				if (data != null && data.length >= 2
						&& ByteUtils.readUnsignedShort(data, 0, false) == 200) {
					int l;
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
					host = fields[0];
					cookie = fields[1];
					token = fields[2];
					key = fields[3];

					return true;
				}
			}
		}

		return false;
	}

	public synchronized boolean isComplete() {
		return host != null && cookie != null && token != null && key != null;
	}

	public synchronized boolean isExpired() {
		return sentAt.getTime() + 7000 < System.currentTimeMillis();
	}
}
