package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the message middleware server, which can't be had here. It does the middleware's
 * routing between connected clients: logins, service registration, requests forwarded to their
 * provider and answers back, subscriptions and publications. Frames: a 12-byte header (int16
 * length, int32 packet id, data type, encode, def, 3 zero bytes) or a 20-byte extended one that
 * starts with two zero bytes, little-endian, then "tag=value" fields split by byte 1. With a
 * keystore it also serves certificate login (functions 25 and 26, after which the connection's
 * bodies are encrypted with the session cipher) and, given a TLS port, a TLS listener.
 */
public class MiddlewareStub {
	private static final Charset GBK = Charset.forName("GBK");
	private static final Pattern RANGE = Pattern.compile("range\\((\\d+):(.*)\\)");

	private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
	private final List<Thread> acceptors = new ArrayList<Thread>();
	private final List<Conn> conns = new ArrayList<Conn>();
	private final Map<String, Conn> providers = new HashMap<String, Conn>();
	/** "provider connection:stub packet id" to the requester waiting for its answers. */
	private final Map<String, Route> routes = new HashMap<String, Route>();
	private final Map<Integer, Sub> subs = new HashMap<Integer, Sub>();
	private int counter = 0;
	private PrivateKey key;
	private X509Certificate cert;
	private X509Certificate ca;

	public MiddlewareStub(int port) throws Exception {
		this(port, null, null, -1);
	}

	/** keystore: PKCS12 with the stub's key, its chain ending in the CA; tlsPort below 0: none. */
	public MiddlewareStub(int port, String keystore, String password, int tlsPort) throws Exception {
		servers.add(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
		if (keystore == null) {
			return;
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keystore);
		ks.load(in, password.toCharArray());
		in.close();
		for (String alias : Collections.list(ks.aliases())) {
			if (ks.isKeyEntry(alias)) {
				key = (PrivateKey) ks.getKey(alias, password.toCharArray());
				Certificate[] chain = ks.getCertificateChain(alias);
				cert = (X509Certificate) chain[0];
				ca = (X509Certificate) chain[chain.length - 1];
			}
		}
		if (tlsPort < 0) {
			return;
		}
		// The library asks for exactly TLSv1, which current JDKs disable by default.
		String disabled = Security.getProperty("jdk.tls.disabledAlgorithms");
		Security.setProperty("jdk.tls.disabledAlgorithms", disabled.replaceAll("\\bTLSv1\\s*,", ""));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		SSLServerSocket tls = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(tlsPort, 50,
				InetAddress.getLoopbackAddress());
		tls.setEnabledProtocols(tls.getSupportedProtocols());
		tls.setWantClientAuth(true);
		servers.add(tls);
	}

	public int getPort() {
		return servers.get(0).getLocalPort();
	}

	public int getTlsPort() {
		return servers.get(1).getLocalPort();
	}

	public void start() {
		for (final ServerSocket server : servers) {
			Thread acceptor = new Thread("stub-accept") {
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
			acceptors.add(acceptor);
			acceptor.start();
		}
	}

	/** Closes the listeners, waiting until their ports are free again, then every connection. */
	public void stop() throws IOException, InterruptedException {
		for (ServerSocket server : servers) {
			server.close();
		}
		for (Thread acceptor : acceptors) {
			acceptor.join();
		}
		synchronized (this) {
			for (Conn c : new ArrayList<Conn>(conns)) {
				c.socket.close();
			}
		}
	}

	/** Arguments: PORT [TLSPORT KEYSTORE PASSWORD]. */
	public static void main(String[] args) throws Exception {
		boolean tls = args.length > 3;
		MiddlewareStub stub = new MiddlewareStub(Integer.parseInt(args[0]), tls ? args[2] : null, tls ? args[3] : null,
				tls ? Integer.parseInt(args[1]) : -1);
		stub.start();
		System.out.println("stub listening on 127.0.0.1@" + stub.getPort() + "/tcp" + (tls ? ", TLS on " + stub.getTlsPort() : ""));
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
		X509Certificate client;
		Cipher enc;
		Cipher dec;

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
					if ((head.get(at + 5) & 1) != 0) {
						body = dec.doFinal(body);
					}
					handle(this, head.getInt(at), head.get(at + 4), head.get(at + 6), body);
				}
			} catch (Exception e) {
				closed(this);
			}
		}

		/** A connection that can't be written to is closed; its reader thread then drops it. */
		synchronized void send(int id, int dataType, int def, byte[] body) {
			System.out.println("conn " + n + " out id=" + id + " type=" + dataType + " func=" + text(fields(body), "35"));
			try {
				if (enc != null) {
					body = enc.doFinal(body);
				}
				int headLen = extended ? 20 : 12;
				ByteBuffer b = ByteBuffer.allocate(headLen + body.length).order(ByteOrder.LITTLE_ENDIAN);
				if (extended) {
					b.putShort((short) 0).putInt(headLen + body.length);
				} else {
					b.putShort((short) (headLen + body.length));
				}
				b.putInt(id).put((byte) dataType).put((byte) (enc != null ? 1 : 0)).put((byte) def);
				b.position(headLen);
				b.put(body);
				OutputStream out = socket.getOutputStream();
				out.write(b.array());
				out.flush();
			} catch (Exception e) {
				try {
					socket.close();
				} catch (IOException closing) {
					// already closed
				}
			}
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
			} else if ((func.equals("25") || func.equals("26")) && key != null) {
				try {
					certLogin(c, id, dataType, f);
				} catch (GeneralSecurityException e) {
					reply(c, id, dataType, f, "240=-1\u0001241=certificate login failed: " + e);
				}
			} else {
				reply(c, id, dataType, f, "240=-1\u0001241=function " + func + " is not served here (no keystore)");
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
		reply(c, id, dataType, request, items, null);
	}

	/** Answers with items and, when raw is given, raw as field 96 after its length in 95. */
	private void reply(Conn c, int id, int dataType, Map<String, byte[]> request, String items, byte[] raw)
			throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("8=" + text(request, "8") + "\u000135=" + text(request, "35") + "\u0001" + items + "\u0001").getBytes(GBK));
		if (raw != null) {
			body.write(("95=" + raw.length + "\u000196=").getBytes(GBK));
			body.write(raw);
			body.write(1);
		}
		c.send(id, dataType, 1 | 4, body.toByteArray());
	}

	/**
	 * Function 25 checks the client certificate (field 96) against the CA and its signature (393)
	 * of 394, and answers "version|time|tolerance;" and the stub's certificate under the client's
	 * key. Function 26 decrypts the client's '|' text, answers it with a new session key in field 5
	 * under the client's key, and from then on the connection's bodies use the proposed cipher.
	 */
	private void certLogin(Conn c, int id, int dataType, Map<String, byte[]> f) throws GeneralSecurityException, IOException {
		if (text(f, "35").equals("25")) {
			X509Certificate client = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(f.get("96")));
			client.checkValidity();
			client.verify(ca.getPublicKey());
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(client);
			sig.update(f.get("394"));
			if (!sig.verify(Base64.getDecoder().decode(text(f, "393")))) {
				throw new SignatureException("bad signature");
			}
			c.client = client;
			byte[] head = ("1.0|" + System.currentTimeMillis() / 1000 + "|300;").getBytes(GBK);
			byte[] plain = Arrays.copyOf(head, head.length + cert.getEncoded().length);
			System.arraycopy(cert.getEncoded(), 0, plain, head.length, cert.getEncoded().length);
			reply(c, id, dataType, f, "240=1", rsa(Cipher.ENCRYPT_MODE, client.getPublicKey(), plain));
			return;
		}
		if (c.client == null) {
			throw new GeneralSecurityException("function 25 comes first");
		}
		String[] in = new String(rsa(Cipher.DECRYPT_MODE, key, f.get("96")), GBK).split("\\|");
		String sessKey = String.format("%016x", new SecureRandom().nextLong());
		String out = in[0] + "|" + in[1] + "|" + in[2] + "|" + in[3] + "|" + in[4] + "|" + sessKey + "|" + System.currentTimeMillis() / 1000;
		reply(c, id, dataType, f, "240=1", rsa(Cipher.ENCRYPT_MODE, c.client.getPublicKey(), out.getBytes(GBK)));
		String cipher = in[4].toUpperCase();
		c.enc = Cipher.getInstance(cipher);
		c.enc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessKey.getBytes(GBK), cipher));
		c.dec = Cipher.getInstance(cipher);
		c.dec.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessKey.getBytes(GBK), cipher));
	}

	/** RSA with PKCS#1 padding, piece by piece: pieces that fit the key, or whole blocks to decrypt. */
	static byte[] rsa(int mode, Key k, byte[] data) throws GeneralSecurityException {
		int size = (((RSAKey) k).getModulus().bitLength() + 7) / 8;
		int piece = mode == Cipher.ENCRYPT_MODE ? size - 11 : size;
		Cipher ci = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		ci.init(mode, k);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i += piece) {
			byte[] b = ci.doFinal(data, i, Math.min(piece, data.length - i));
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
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
