package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the message middleware server, which can't be had here. It does the middleware's
 * routing between connected clients: logins, service registration, requests forwarded to their
 * provider and answers back, subscriptions and publications. Frames: a 12-byte header (int16
 * length, int32 packet id, data type, encode, def, 3 zero bytes) or a 20-byte extended one that
 * starts with two zero bytes, little-endian, then "tag=value" fields split by byte 1.
 */
public class MiddlewareStub {
	private static final Charset GBK = Charset.forName("GBK");
	private static final Pattern RANGE = Pattern.compile("range\\((\\d+):(.*)\\)");

	private final ServerSocket server;
	private final List<Conn> conns = new ArrayList<Conn>();
	private final Map<String, Conn> providers = new HashMap<String, Conn>();
	/** "provider connection:stub packet id" to the requester waiting for its answers. */
	private final Map<String, Route> routes = new HashMap<String, Route>();
	private final Map<Integer, Sub> subs = new HashMap<Integer, Sub>();
	private int counter = 0;
	private Thread acceptor;

	public MiddlewareStub(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void start() {
		acceptor = new Thread("stub-accept") {
			public void run() {
				try {
					while (true) {
						Conn c = new Conn(server.accept());
						synchronized (MiddlewareStub.this) {
							conns.add(c);
						}
						c.start();
					}
				} catch (IOException e) {
					// listener closed by stop()
				}
			}
		};
		acceptor.start();
	}

	/** Closes the listener, waiting until the port is free again, then every connection. */
	public void stop() throws IOException, InterruptedException {
		server.close();
		acceptor.join();
		synchronized (this) {
			for (Conn c : new ArrayList<Conn>(conns)) {
				c.socket.close();
			}
		}
	}

	public static void main(String[] args) throws IOException {
		MiddlewareStub stub = new MiddlewareStub(Integer.parseInt(args[0]));
		stub.start();
		System.out.println("stub listening on 127.0.0.1@" + stub.getPort() + "/tcp");
	}

	static class Route {
		Conn requester;
		int id;
		int dataType;
	}

	static class Sub {
		Conn conn;
		String func;
		String route;
	}

	class Conn extends Thread {
		final Socket socket;
		final int n;
		boolean extended = false;

		Conn(Socket socket) {
			this.socket = socket;
			synchronized (MiddlewareStub.this) {
				this.n = ++counter;
			}
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					byte[] start = new byte[2];
					in.readFully(start);
					extended = start[0] == 0 && start[1] == 0;
					ByteBuffer head = ByteBuffer.allocate(extended ? 20 : 12).order(ByteOrder.LITTLE_ENDIAN);
					head.put(start);
					in.readFully(head.array(), 2, head.capacity() - 2);
					int len = extended ? head.getInt(2) : head.getShort(0) & 0xFFFF;
					int at = extended ? 6 : 2;
					byte[] body = new byte[len - head.capacity()];
					in.readFully(body);
					handle(this, head.getInt(at), head.get(at + 4), head.get(at + 6), body);
				}
			} catch (IOException e) {
				closed(this);
			}
		}

		synchronized void send(int id, int dataType, int def, byte[] body) throws IOException {
			int headLen = extended ? 20 : 12;
			ByteBuffer b = ByteBuffer.allocate(headLen + body.length).order(ByteOrder.LITTLE_ENDIAN);
			if (extended) {
				b.putShort((short) 0).putInt(headLen + body.length);
			} else {
				b.putShort((short) (headLen + body.length));
			}
			b.putInt(id).put((byte) dataType).put((byte) 0).put((byte) def);
			b.position(headLen);
			b.put(body);
			System.out.println("conn " + n + " out id=" + id + " type=" + dataType + " func=" + text(fields(body), "35"));
			OutputStream out = socket.getOutputStream();
			out.write(b.array());
			out.flush();
		}
	}

	private synchronized void handle(Conn c, int id, int dataType, int def, byte[] body) throws IOException {
		Map<String, byte[]> f = fields(body);
		String func = text(f, "35");
		System.out.println("conn " + c.n + " in  id=" + id + " type=" + dataType + " func=" + func);
		if ((def & 1) != 0) {
			Route r = routes.get(c.n + ":" + id);
			if (r == null) {
				return;
			}
			if ((def & 4) != 0) {
				routes.remove(c.n + ":" + id);
			}
			r.requester.send(r.id, r.dataType, def, body);
		} else if ((def & 2) != 0) {
			if (func.equals("9") || func.equals("10") || func.equals("27")) {
				reply(c, id, dataType, f, "240=1");
			} else {
				reply(c, id, dataType, f, "240=-1\u0001241=certificate login is not served here");
			}
		} else if (func.equals("101")) {
			String cmd = text(f, "254");
			Matcher m = Pattern.compile("Login -s(\\S*) .*").matcher(cmd);
			if (m.matches()) {
				reply(c, id, dataType, f, "507=1\u0001383=" + m.group(1) + ".token" + ++counter);
			} else {
				reply(c, id, dataType, f, "507=-1\u0001508=unknown command: " + cmd);
			}
		} else if (dataType == 13) {
			providers.put(func, c);
			reply(c, id, dataType, f, "507=1\u0001386=" + ++counter);
		} else if (dataType == 2) {
			Sub s = new Sub();
			s.conn = c;
			s.func = func;
			s.route = text(f, "220");
			subs.put(++counter, s);
			reply(c, id, dataType, f, "507=1\u0001384=" + counter + "\u0001246=" + s.route);
		} else if (dataType == 3) {
			for (Map.Entry<Integer, Sub> e : subs.entrySet()) {
				Sub s = e.getValue();
				Matcher m = RANGE.matcher(s.route);
				if (s.func.equals(func) && (!m.matches() || text(f, m.group(1)).equals(m.group(2)))) {
					byte[] tail = ("384=" + e.getKey() + "\u0001").getBytes(GBK);
					byte[] pub = Arrays.copyOf(body, body.length + tail.length);
					System.arraycopy(tail, 0, pub, body.length, tail.length);
					s.conn.send(++counter, 3, 0, pub);
				}
			}
		} else if (dataType == 9) {
			if (subs.remove(Integer.valueOf(text(f, "384"))) != null) {
				reply(c, id, dataType, f, "507=1");
			} else {
				reply(c, id, dataType, f, "507=-1\u0001508=unknown subscription " + text(f, "384"));
			}
		} else {
			Conn provider = providers.get(func);
			if (provider == null) {
				reply(c, id, dataType, f, "507=-1\u0001508=no service for function " + func);
				return;
			}
			Route r = new Route();
			r.requester = c;
			r.id = id;
			r.dataType = dataType;
			routes.put(provider.n + ":" + ++counter, r);
			provider.send(counter, 0, 0, body);
		}
	}

	private void reply(Conn c, int id, int dataType, Map<String, byte[]> request, String items) throws IOException {
		String body = "8=" + text(request, "8") + "\u000135=" + text(request, "35") + "\u0001" + items + "\u0001";
		c.send(id, dataType, 1 | 4, body.getBytes(GBK));
	}

	private synchronized void closed(Conn c) {
		conns.remove(c);
		providers.values().removeAll(Arrays.asList(c));
		for (Iterator<Sub> it = subs.values().iterator(); it.hasNext();) {
			if (it.next().conn == c) {
				it.remove();
			}
		}
		for (Iterator<Map.Entry<String, Route>> it = routes.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Route> e = it.next();
			if (e.getValue().requester == c || e.getKey().startsWith(c.n + ":")) {
				it.remove();
			}
		}
		try {
			c.socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** Fields by tag, first occurrence kept; field 96 holds the raw bytes whose length field 95 gives. */
	static Map<String, byte[]> fields(byte[] b) {
		Map<String, byte[]> m = new HashMap<String, byte[]>();
		int raw = 0;
		int i = 0;
		while (i < b.length) {
			int eq = i;
			while (eq < b.length && b[eq] != '=') {
				eq++;
			}
			String tag = new String(b, i, eq - i, GBK);
			int end = eq + 1;
			if (tag.equals("96")) {
				end += raw;
			} else {
				while (end < b.length && b[end] != 1) {
					end++;
				}
			}
			if (end > b.length) {
				break;
			}
			if (!m.containsKey(tag)) {
				m.put(tag, Arrays.copyOfRange(b, eq + 1, end));
			}
			if (tag.equals("95")) {
				raw = Integer.parseInt(text(m, "95"));
			}
			i = end + 1;
		}
		return m;
	}

	static String text(Map<String, byte[]> f, String tag) {
		byte[] v = f.get(tag);
		return v == null ? "" : new String(v, GBK);
	}
}
