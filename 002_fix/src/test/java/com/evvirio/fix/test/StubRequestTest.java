package com.evvirio.fix.test;

import static org.junit.Assert.*;

import org.junit.Test;

import com.evvirio.fix.JFixComm;

import stubs.MiddlewareStub;

public class StubRequestTest {
	@Test
	public void requestToUnservedFunctionGetsTheServersAnswer() throws Exception {
		MiddlewareStub stub = new MiddlewareStub(0);
		stub.start();
		try {
			JFixComm comm = new JFixComm();
			assertTrue(comm.login("127.0.0.1@" + stub.getPort() + "/tcp", "u", "p"));
			assertFalse(comm.isDead());
			comm.createHead(500999);
			assertTrue(comm.more());
			assertTrue(comm.getLong(507) < 0);
			assertTrue(comm.getItem(508).contains("500999"));
			assertFalse(comm.CmdXml("<REQ><WANT>1</WANT></REQ>"));
			comm.close();
			assertTrue(comm.isDead());
		} finally {
			stub.stop();
		}
	}
}
