package com.evvirio.fix;

import static org.junit.Assert.*;

import java.util.Random;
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
	public void closeReleasesAndSingleConnectionsAreShared() {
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
		assertEquals(before + 2, JFixComm.getCommNum());
		assertEchoed(two, 500900, "still");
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
