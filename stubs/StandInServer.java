/*
 * StandInServer: a small stand-in for the messaging server, which can't be had. It speaks the
 * subset of OSCAR FLAP/SNAC that the client uses (../shared/PROTOCOL.md) on 127.0.0.1 only, and
 * does the work for real: accounts from a data file, the two-stage login with a cookie, contact
 * lists, presence, message routing, user info, removing contacts. It prints a line for each
 * packet it gets.
 *
 * Usage: java stubs/StandInServer.java PORT ACCOUNTS-FILE
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {
	/** The client's password key (ByteUtils.xorKey). */
	static final byte[] XOR_KEY = new byte[16];

	static final Map<String, Account> accounts = new LinkedHashMap<>();

	static final Map<String, String> cookies = new HashMap<>();

	static final Map<String, Session> online = new HashMap<>();

	static final SecureRandom random = new SecureRandom();

	static int port;

	static class Account {
		String uin, password, nick, first, last, email, group;

		Map<String, String> list = new LinkedHashMap<>();

		long changed = 1;
	}

	public static void main(String[] args) throws IOException {
		port = Integer.parseInt(args[0]);
		for (String line : Files.readAllLines(Path.of(args[1]), StandardCharsets.UTF_8)) {
			String[] f = line.split(";", -1);
			if (line.startsWith("#") || f.length < 8) {
				continue;
			}
			Account a = new Account();
			a.uin = f[0]; a.password = f[1]; a.nick = f[2]; a.first = f[3]; a.last = f[4]; a.email = f[5]; a.group = f[6];
			for (String item : f[7].split(",")) {
				String[] kv = item.split("=", 2);
				if (kv.length == 2) {
					a.list.put(kv[0].trim(), kv[1].trim());
				}
			}
			accounts.put(a.uin, a);
		}
		// Bound to the loopback address only, so unlike a public messaging server it takes no
		// connections from other hosts.
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("listening on 127.0.0.1:" + port + " with " + accounts.size() + " accounts");
		while (true) {
			new Thread(new Session(server.accept())).start();
		}
	}

	/** Builds a big-endian byte string. */
	static class Out {
		ByteBuffer b = ByteBuffer.allocate(65536);

		Out u8(int v) { b.put((byte) v); return this; }
		Out u16(int v) { b.putShort((short) v); return this; }
		Out u32(long v) { b.putInt((int) v); return this; }
		Out le16(int v) { b.order(ByteOrder.LITTLE_ENDIAN).putShort((short) v); b.order(ByteOrder.BIG_ENDIAN); return this; }
		Out le32(long v) { b.order(ByteOrder.LITTLE_ENDIAN).putInt((int) v); b.order(ByteOrder.BIG_ENDIAN); return this; }
		Out bytes(byte[] v) { b.put(v); return this; }
		Out str8(String s) { byte[] v = s.getBytes(StandardCharsets.UTF_8); return u8(v.length).bytes(v); }
		Out str16(String s) { byte[] v = s.getBytes(StandardCharsets.UTF_8); return u16(v.length).bytes(v); }
		Out tlv(int t, byte[] v) { return u16(t).u16(v.length).bytes(v); }
		byte[] done() { return Arrays.copyOf(b.array(), b.position()); }
	}

	/** The TLVs of data from offset on, by type. */
	static Map<Integer, byte[]> tlvs(byte[] data, int offset) {
		Map<Integer, byte[]> m = new HashMap<>();
		ByteBuffer b = ByteBuffer.wrap(data, offset, data.length - offset);
		while (b.remaining() >= 4) {
			int t = b.getShort() & 0xFFFF;
			byte[] v = new byte[Math.min(b.getShort() & 0xFFFF, b.remaining())];
			b.get(v);
			m.put(t, v);
		}
		return m;
	}

	static String hex(byte[] v) {
		StringBuilder s = new StringBuilder();
		for (byte x : v) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	static class Session implements Runnable {
		final Socket socket;

		OutputStream out;

		int seq = random.nextInt(0x7FFF);

		Account account;

		long status;

		boolean ready;

		Session(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try (Socket s = socket) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				out = s.getOutputStream();
				send(1, new Out().u32(1).done());
				for (boolean open = true; open; ) {
					byte[] head = new byte[6];
					in.readFully(head);
					if (head[0] != 0x2A) {
						System.out.println(who() + " <- bad FLAP start, closing");
						break;
					}
					byte[] body = new byte[ByteBuffer.wrap(head, 4, 2).getShort() & 0xFFFF];
					in.readFully(body);
					int channel = head[1];
					if (channel == 2 && body.length >= 10) {
						System.out.printf("%s <- channel 2 SNAC %02X/%02X, %d bytes%n", who(), body[1], body[3], body.length);
					} else {
						System.out.printf("%s <- channel %d%s, %d bytes%n", who(), channel, channel == 5 ? " keep-alive" : "", body.length);
					}
					if (channel == 1) {
						open = login(body);
					} else if (channel == 2 && account != null && body.length >= 10) {
						snac(body);
					} else if (channel == 4) {
						open = false;
					}
				}
			} catch (EOFException e) {
				// the client closed the connection
			} catch (IOException e) {
				System.out.println(who() + " connection error: " + e.getMessage());
			}
			leave();
		}

		String who() {
			return account == null ? "?" : account.uin;
		}

		synchronized void send(int channel, byte[] body) throws IOException {
			seq = (seq + 1) & 0xFFFF;
			out.write(new Out().u8(0x2A).u8(channel).u16(seq).u16(body.length).bytes(body).done());
			out.flush();
		}

		void snacOut(int family, int subtype, long requestId, byte[] data) throws IOException {
			send(2, new Out().u16(family).u16(subtype).u16(0).u32(requestId).bytes(data).done());
		}

		/** Channel 1: the credentials (answered on channel 4, then closed) or the cookie. */
		boolean login(byte[] body) throws IOException {
			Map<Integer, byte[]> t = tlvs(body, 4);
			if (t.containsKey(0x06)) {
				String uin;
				synchronized (StandInServer.class) {
					uin = cookies.remove(hex(t.get(0x06)));
				}
				if (uin == null) {
					send(4, new Out().tlv(0x08, new Out().u16(0x18).done()).done());
					return false;
				}
				account = accounts.get(uin);
				snacOut(0x01, 0x03, 0, new Out().u16(0x01).u16(0x03).u16(0x04).u16(0x13).u16(0x15).done());
				return true;
			}
			if (!t.containsKey(0x01)) {
				return true;
			}
			String uin = new String(t.get(0x01), StandardCharsets.UTF_8);
			byte[] password = t.getOrDefault(0x02, new byte[0]);
			for (int i = 0; i < password.length; i++) {
				password[i] ^= XOR_KEY[i % 16];
			}
			Account a = accounts.get(uin);
			Out answer = new Out().tlv(0x01, t.get(0x01));
			if (a == null || !a.password.equals(new String(password, StandardCharsets.UTF_8))) {
				System.out.println(uin + " login refused");
				answer.tlv(0x08, new Out().u16(a == null ? 0x01 : 0x05).done());
			} else {
				byte[] cookie = new byte[16];
				random.nextBytes(cookie);
				synchronized (StandInServer.class) {
					cookies.put(hex(cookie), uin);
				}
				answer.tlv(0x05, ("127.0.0.1:" + port).getBytes(StandardCharsets.UTF_8)).tlv(0x06, cookie);
			}
			send(4, answer.done());
			return false;
		}

		void snac(byte[] body) throws IOException {
			ByteBuffer b = ByteBuffer.wrap(body);
			int family = b.getShort() & 0xFFFF, subtype = b.getShort() & 0xFFFF, flags = b.getShort() & 0xFFFF;
			long requestId = b.getInt() & 0xFFFFFFFFL;
			if ((flags & 0x8000) != 0) {
				b.position(b.position() + 2 + (b.getShort() & 0xFFFF));
			}
			byte[] data = Arrays.copyOfRange(body, b.position(), body.length);
			b = ByteBuffer.wrap(data);
			switch (family << 16 | subtype) {
			case 0x0001001E:
				byte[] s = tlvs(data, 0).get(0x06);
				synchronized (StandInServer.class) {
					status = s == null ? 0 : ByteBuffer.wrap(s).getInt() & 0xFFFFFFFFL;
					if (ready) {
						announce();
					}
				}
				break;
			case 0x00010002:
				synchronized (StandInServer.class) {
					ready = true;
					online.put(account.uin, this);
					announce();
					for (String uin : account.list.keySet()) {
						Session other = online.get(uin);
						if (other != null && other.visible()) {
							snacOut(0x03, 0x0B, 0, other.presence());
						}
					}
				}
				break;
			case 0x00130005:
				long time = b.getInt() & 0xFFFFFFFFL;
				int count = b.getShort() & 0xFFFF;
				synchronized (StandInServer.class) {
					if (time == account.changed && count == account.list.size() + 1) {
						snacOut(0x13, 0x0F, requestId, new Out().u32(time).u16(count).done());
					} else {
						Out list = new Out().u8(0).u16(account.list.size() + 1).str16(account.group).u16(1).u16(0).u16(1).u16(0);
						int item = 1;
						for (Map.Entry<String, String> e : account.list.entrySet()) {
							byte[] name = new Out().tlv(0x0131, e.getValue().getBytes(StandardCharsets.UTF_8)).done();
							list.str16(e.getKey()).u16(1).u16(item++).u16(0).u16(name.length).bytes(name);
						}
						snacOut(0x13, 0x06, requestId, list.u32(account.changed).done());
					}
				}
				break;
			case 0x0013000A:
				byte[] name = new byte[b.getShort() & 0xFFFF];
				b.get(name);
				boolean removed;
				synchronized (StandInServer.class) {
					removed = account.list.remove(new String(name, StandardCharsets.UTF_8)) != null;
					if (removed) {
						account.changed++;
					}
				}
				snacOut(0x13, 0x0E, requestId, new Out().u16(removed ? 0 : 2).done());
				break;
			case 0x00040006:
				b.position(10);
				byte[] to = new byte[b.get() & 0xFF];
				b.get(to);
				Session target;
				synchronized (StandInServer.class) {
					target = online.get(new String(to, StandardCharsets.UTF_8));
				}
				if (target == null) {
					System.out.println(account.uin + " message to " + new String(to, StandardCharsets.UTF_8) + " not delivered: offline");
					break;
				}
				target.snacOut(0x04, 0x07, 0, new Out().bytes(Arrays.copyOfRange(data, 0, 10)).str8(account.uin).u16(0).u16(1)
						.tlv(0x06, new Out().u32(status).done()).bytes(Arrays.copyOfRange(data, b.position(), data.length)).done());
				break;
			case 0x00150002:
				byte[] meta = tlvs(data, 0).get(0x01);
				ByteBuffer m = ByteBuffer.wrap(meta).order(ByteOrder.LITTLE_ENDIAN);
				m.position(6);
				int type = m.getShort() & 0xFFFF, sequence = m.getShort() & 0xFFFF;
				if (type != 2000 || m.remaining() < 6 || (m.getShort() & 0xFFFF) != 0x04B2) {
					break;
				}
				Account asked = accounts.get(Long.toString(m.getInt() & 0xFFFFFFFFL));
				if (asked == null) {
					System.out.println(account.uin + " info request for an unknown UIN: no answer");
					break;
				}
				Out reply = new Out().le32(Long.parseLong(account.uin)).le16(2010).le16(sequence).le16(200).u8(0x0A);
				for (String field : new String[] { asked.nick, asked.first, asked.last, asked.email }) {
					byte[] v = (field + "\0").getBytes(StandardCharsets.UTF_8);
					reply.le16(v.length).bytes(v);
				}
				byte[] r = reply.done();
				snacOut(0x15, 0x03, requestId, new Out().tlv(0x01, new Out().le16(r.length).bytes(r).done()).done());
				break;
			default:
				break;
			}
		}

		boolean visible() {
			return ready && (status & 0x100) == 0;
		}

		/** 03/0B with this user's status. */
		byte[] presence() {
			return new Out().str8(account.uin).u16(0).u16(1).tlv(0x06, new Out().u32(status).done()).done();
		}

		/** Tells those who list this user its presence: 03/0B, or 03/0C when invisible or gone. */
		void announce() {
			List<Session> watchers = new ArrayList<>();
			for (Session other : online.values()) {
				if (other.account.list.containsKey(account.uin)) {
					watchers.add(other);
				}
			}
			for (Session other : watchers) {
				try {
					if (visible()) {
						other.snacOut(0x03, 0x0B, 0, presence());
					} else {
						other.snacOut(0x03, 0x0C, 0, new Out().str8(account.uin).u16(0).u16(0).done());
					}
				} catch (IOException e) {
					// that session is closing
				}
			}
		}

		void leave() {
			synchronized (StandInServer.class) {
				if (account != null && online.get(account.uin) == this) {
					online.remove(account.uin);
					ready = false;
					announce();
					System.out.println(account.uin + " left");
				}
			}
		}
	}
}
