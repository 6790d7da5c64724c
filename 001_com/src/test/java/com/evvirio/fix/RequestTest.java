package com.evvirio.fix;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.MiddlewareStub;

public class RequestTest {
	MiddlewareStub stub;
	String addr;
	JFixComm provider = new JFixComm();
	JFixComm caller = new JFixComm();

	@Before
	public void setUp() throws Exception {
		stub = new MiddlewareStub(0);
		stub.start();
		addr = "127.0.0.1@" + stub.getPort() + "/tcp";
	}

	@After
	public void tearDown() throws Exception {
		provider.close();
		caller.close();
		stub.stop();
	}

	@Test
	public void requestIsServedByRegisteredProvider() {
		assertTrue(provider.loginMgr(addr, "u", "p", "svc"));
		assertTrue(provider.registerSvc("500100", "calc", new AxSvcFunc() {
			public boolean onSvc(JFixSess sess, JFixComm comm) {
				String name = sess.getItem(1001);
				long n = sess.getLong(1002);
				double d = sess.getDouble(1003);
				sess.createAnswer();
				sess.setItem(2001, "你好," + name);
				sess.setDouble(2002, n + d);
				return sess.write();
			}
		}, ""));

		assertTrue(caller.login(addr, "u", "p"));
		caller.createHead(500100);
		caller.setItem(1001, "张三");
		caller.setLong(1002, 40);
		caller.setDouble(1003, 2.5);
		assertTrue(caller.more());
		assertEquals("你好,张三", caller.getItem(2001));
		assertEquals(42.5, caller.getDouble(2002), 0);

		caller.createHead(500999);
		caller.more();
		assertTrue(caller.getCode() < 0);
		assertTrue(caller.getErrMsg(), caller.getErrMsg().contains("500999"));
	}
}
