package com.evvirio.fix.test;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

import com.evvirio.fix.JAComm;
import com.evvirio.fix.JFixComm;
import com.evvirio.fix.JFixSess;

import stubs.MiddlewareStub;

public class StubRequestTest {
	@Test
	public void requestToUnservedFunctionGetsTheServersAnswer() throws Exception {
		MiddlewareStub stub = new MiddlewareStub(0);
		stub.start();
		try {
			String addr = "127.0.0.1@" + stub.getPort() + "/tcp";
			JFixComm comm = new JFixComm();
			assertTrue(comm.login(addr, "u", "p"));
			assertFalse(comm.isDead());
			comm.createHead(500999);
			assertTrue(comm.more());
			assertTrue(comm.getLong(507) < 0);
			assertTrue(comm.getItem(508).contains("500999"));
			assertFalse(comm.CmdXml("<REQ><WANT>1</WANT></REQ>"));

			// a request longer than one 4096-byte buffer
			comm.createHead(500998);
			comm.setItem(1001, new String(new char[5000]).replace('\0', 'x'));
			assertTrue(comm.more());
			assertTrue(comm.getItem(508).contains("500998"));

			JFixComm other = new JFixComm();
			assertTrue(other.login(addr, "u", "p"));
			other.close();
			other.close();
			assertFalse(comm.isDead());
			comm.createHead(500997);
			comm.close();
			assertTrue(comm.isDead());
			assertFalse(comm.more());
			assertEquals(-1, comm.getCode());
		} finally {
			stub.stop();
		}
	}

	@Test
	public void pooledConnectionCountsConcurrentUsers() throws Exception {
		MiddlewareStub stub = new MiddlewareStub(0);
		stub.start();
		try {
			final JAComm shared = JAComm.getAComm("127.0.0.1@" + stub.getPort() + "/tcp", "u", "p");
			Thread[] users = new Thread[4];
			for (int i = 0; i < users.length; i++) {
				users[i] = new Thread() {
					public void run() {
						for (int n = 0; n < 100000; n++) {
							shared.AddRef();
							shared.Release();
						}
					}
				};
				users[i].start();
			}
			for (Thread user : users) {
				user.join();
			}
			assertFalse(shared.isDead());
			shared.Release();
			assertTrue(shared.isDead());
		} finally {
			stub.stop();
		}
	}

	@Test
	public void answerWaitAndLongValues() {
		JFixSess sess = new JFixSess();
		sess.setEvent();
		long start = System.currentTimeMillis();
		assertTrue(sess.Wait(5));
		assertTrue(System.currentTimeMillis() - start < 1000);

		sess.m_bSend = true;
		sess.m_arAns.add("9=12345678901\u0001".getBytes());
		assertTrue(sess.more());
		assertEquals(12345678901L, sess.getLong(9));
	}

	@Test
	public void refusedLoginClosesItsConnection() throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread login = new Thread() {
			public void run() {
				assertFalse(new JFixComm().login("127.0.0.1@" + server.getLocalPort() + "/tcp", "u", "p"));
			}
		};
		login.start();
		try (Socket s = server.accept()) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			ByteBuffer head = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
			in.readFully(head.array());
			in.readFully(new byte[head.getShort(0) - 12]);
			byte[] body = "240=0\u0001".getBytes();
			ByteBuffer out = ByteBuffer.allocate(12 + body.length).order(ByteOrder.LITTLE_ENDIAN);
			out.putShort((short) out.capacity()).putInt(head.getInt(2)).put((byte) 0).put((byte) 0).put((byte) 5);
			out.position(12);
			s.getOutputStream().write(out.put(body).array());
			s.setSoTimeout(5000);
			assertEquals(-1, in.read());
		} finally {
			server.close();
		}
		login.join();
	}
}
