package com.evvirio.fix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

import stubs.MiddlewareStub;

/** Starts the middleware stand-in on a free port and closes what a test logged in. */
public abstract class StubTestBase {
	MiddlewareStub stub;
	String addr;
	final List<JFixComm> comms = new ArrayList<JFixComm>();

	@Before
	public void startStub() throws Exception {
		stub = newStub();
		stub.start();
		addr = "127.0.0.1@" + stub.getPort() + "/tcp";
	}

	@After
	public void stopStub() throws Exception {
		for (JFixComm c : comms) {
			c.close();
		}
		stub.stop();
	}

	MiddlewareStub newStub() throws Exception {
		return new MiddlewareStub(0);
	}

	JFixComm comm() {
		JFixComm c = new JFixComm();
		comms.add(c);
		return c;
	}

	JFixComm login() {
		JFixComm c = comm();
		assertTrue(c.getErrMsg(), c.login(addr, "u", "p"));
		return c;
	}

	JFixComm loginMgr() {
		JFixComm c = comm();
		assertTrue(c.getErrMsg(), c.loginMgr(addr, "u", "p", "svc"));
		return c;
	}

	/** A loginMgr connection serving func through svc, as a provider program would. */
	JFixComm provider(String func, AxSvcFunc svc) {
		JFixComm c = loginMgr();
		assertTrue(c.registerSvc(func, "f" + func, svc, ""));
		return c;
	}

	/** Answers each request with field 2001 set to the request's field named by tag. */
	static AxSvcFunc echo(final int tag) {
		return new AxSvcFunc() {
			public boolean onSvc(JFixSess sess, JFixComm comm) {
				String v = sess.getItem(tag);
				sess.createAnswer();
				sess.setItem(507, "1");
				sess.setItem(2001, v);
				return sess.write();
			}
		};
	}

	/** Sends value in field 1001 to an echo(1001) provider of func and checks the answer. */
	static void assertEchoed(JFixComm caller, long func, String value) {
		caller.createHead(func);
		caller.setItem(1001, value);
		assertTrue(caller.getErrMsg(), caller.more());
		assertEquals(value, caller.getItem(2001));
	}

	static final AxSvcFunc SILENT = new AxSvcFunc() {
		public boolean onSvc(JFixSess sess, JFixComm comm) {
			return true;
		}
	};
}
