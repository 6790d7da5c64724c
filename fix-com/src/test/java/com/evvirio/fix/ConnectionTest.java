package com.evvirio.fix;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import stubs.MiddlewareStub;

public class ConnectionTest extends StubTestBase {
	@Test
	public void loginTriesAddressesInTurnAndRejectsMalformedOnes() {
		JFixComm c = comm();
		assertTrue(c.getErrMsg(), c.login("127.0.0.1@1/tcp," + addr, "u", "p"));
		assertEquals(addr, c.getLinkAddr());

		for (String bad : new String[] { "127.0.0.1:1/tcp", "127.0.0.1@1" }) {
			JFixComm b = comm();
			assertFalse(b.login(bad, "u", "p"));
			assertTrue(b.getErrMsg(), b.getErrMsg().contains("连接串格式不正确"));
		}
	}

	@Test
	public void plainLoginMayNotServe() {
		assertFalse(login().registerSvc("500800", "f", SILENT, ""));
	}

	@Test
	public void closeReleasesAndSingleConnectionsAreShared() throws Exception {
		int before = JFixComm.getCommNum();
		JFixComm c = login();
		assertEquals(before + 1, JFixComm.getCommNum());
		c.close();
		assertEquals(before, JFixComm.getCommNum());
		assertTrue(c.isDead());

		provider("500900", echo(1001));
		JFixComm one = comm(), two = comm();
		one.setSingle(true);
		two.setSingle(true);
		assertTrue(one.login(addr, "u", "p"));
		assertTrue(two.login(addr, "u", "p"));
		assertEquals(before + 2, JFixComm.getCommNum());
		one.close();
		one.close();
		assertEquals(before + 2, JFixComm.getCommNum());
		assertEchoed(two, 500900, "still");

		// users of the shared connection come and go at once
		final JAComm shared = JAComm.getAComm(addr, "u", "p", "", "", "", new Vector(), new Vector(Arrays.asList(addr)), true, "", two);
		Thread[] users = new Thread[4];
		for (int i = 0; i < users.length; i++) {
			users[i] = new Thread() {
				public void run() {
					for (int n = 0; n < 100000; n++) {
						shared.addRef();
						shared.release();
					}
				}
			};
			users[i].start();
		}
		for (Thread user : users) {
			user.join();
		}
		assertEquals(before + 2, JFixComm.getCommNum());
		shared.release();
		assertEchoed(two, 500900, "counted");
	}

	@Test
	public void undecryptableAnswerFailsTheRequestAtOnce() throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				// answers the login, then the request with the encrypted bit set
				try (Socket s = server.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					for (int encode = 0; encode < 2; encode++) {
						ByteBuffer head = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
						in.readFully(head.array());
						in.readFully(new byte[head.getShort(0) - 12]);
						byte[] body = "240=1\u0001".getBytes();
						ByteBuffer out = ByteBuffer.allocate(12 + body.length).order(ByteOrder.LITTLE_ENDIAN);
						out.putShort((short) out.capacity()).putInt(head.getInt(2)).put((byte) 0).put((byte) encode).put((byte) 5);
						out.position(12);
						s.getOutputStream().write(out.put(body).array());
					}
					in.read();
				} catch (IOException e) {
					// the test fails on its own
				}
			}
		}.start();
		JFixComm c = comm();
		c.setTimeOut(5);
		assertTrue(c.getErrMsg(), c.login("127.0.0.1@" + server.getLocalPort() + "/tcp", "u", "p"));
		c.createHead(500001);
		assertFalse(c.more());
		assertTrue(c.getErrMsg(), c.getErrMsg().contains("通信中断"));
		server.close();
	}

	@Test
	public void reconnectsToRestartedServer() throws Exception {
		// below the ephemeral range, so that no reconnect attempt connects a socket to itself
		int port = 20000 + new Random().nextInt(10000);
		stub.stop();
		stub = new MiddlewareStub(port);
		stub.start();
		addr = "127.0.0.1@" + port + "/tcp";
		final BlockingQueue<Integer> events = new ArrayBlockingQueue<Integer>(8);
		JFixComm caller = comm();
		caller.setConnEvent(new AxEvent() {
			public boolean onEvent(int nEvent, int nError, String svrAddr, String errMsg) {
				events.add(nError);
				return true;
			}
		});
		assertTrue(caller.login(addr, "u", "p"));
		stub.stop();
		assertEquals(Integer.valueOf(0), events.poll(10, TimeUnit.SECONDS));
		stub = new MiddlewareStub(port);
		stub.start();
		assertEquals(Integer.valueOf(1), events.poll(15, TimeUnit.SECONDS));

		provider("501000", echo(1001));
		assertEchoed(caller, 501000, "back");
	}
}
