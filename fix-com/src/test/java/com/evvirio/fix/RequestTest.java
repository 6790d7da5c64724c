/*
 * Exercises request and answer over a stub server: each test registers provider callbacks, logs a
 * caller in, builds a request with createHead and setters, and checks what more, exec or a
 * callback returns. The cases cover single and multi-row answers, timeouts, XML, binary fields,
 * conversations, async calls and the extended header.
 */
package com.evvirio.fix;

import static org.junit.Assert.*;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RequestTest extends StubTestBase {
	@Test
	public void requestIsServedByRegisteredProvider() {
		provider("500100", new AxSvcFunc() {
			public boolean onSvc(JFixSess sess, JFixComm comm) {
				String name = sess.getItem(1001);
				long n = sess.getLong(1002);
				double d = sess.getDouble(1003);
				sess.createAnswer();
				sess.setItem(2001, "你好," + name);
				// 40 plus 2.5 gives the 42.5 that the caller checks.
				sess.setDouble(2002, n + d);
				return sess.write();
			}
		});
		JFixComm caller = login();
		caller.createHead(500100);
		caller.setItem(1001, "张三");
		caller.setLong(1002, 40);
		caller.setDouble(1003, 2.5);
		// more sends the request and returns true once the first answer row has arrived.
		assertTrue(caller.more());
		assertEquals("你好,张三", caller.getItem(2001));
		assertEquals(42.5, caller.getDouble(2002), 0);

		caller.createHead(500999);
		caller.more();
		// No provider serves 500999, so the request fails with a negative code and a message that
		// names the function.
		assertTrue(caller.getCode() < 0);
		assertTrue(caller.getErrMsg(), caller.getErrMsg().contains("500999"));
	}

	@Test
	public void multiRowAnswerGivesEachRowOnce() {
		provider("500200", new AxSvcFunc() {
			public boolean onSvc(JFixSess sess, JFixComm comm) {
				for (String row : new String[] { "a", "b" }) {
					sess.createAnswerMul();
					sess.setItem(2001, row);
					sess.write();
				}
				sess.CreateEndMark();
				return sess.write();
			}
		});
		JFixComm caller = login();
		caller.createHead(500200);
		assertTrue(caller.more());
		assertEquals("a", caller.getItem(2001));
		assertTrue(caller.more());
		assertEquals("b", caller.getItem(2001));
		assertFalse(caller.more());
		assertEquals(2, caller.getCount());

		caller.createHead(500200);
		JFixSess sess = caller.getSess();
		assertTrue(sess.exec());
		// exec gathers every answer packet at once, and three is one more than the rows written.
		// go moves to a row by index, also backwards.
		assertEquals(3, sess.getAnsSize());
		assertTrue(sess.go(1));
		assertEquals("b", sess.getItem(2001));
		assertTrue(sess.go(0));
		assertEquals("a", sess.getItem(2001));
	}

	@Test
	public void unansweredRequestTimesOut() {
		provider("500300", SILENT);
		JFixComm caller = login();
		caller.setTimeOut(1);
		caller.createHead(500300);
		assertFalse(caller.more());
		assertTrue(caller.getErrMsg(), caller.getErrMsg().contains("等待应答超时"));

		// an answer that came before the wait began is not waited for
		JFixSess answered = new JFixSess();
		answered.setEvent();
		long start = System.currentTimeMillis();
		assertTrue(answered.Wait(5));
		assertTrue(System.currentTimeMillis() - start < 1000);
	}

	@Test
	public void xmlCommandAndAnswer() {
		provider("2030", new AxSvcFunc() {
			public boolean onSvc(JFixSess sess, JFixComm comm) {
				// SetXmlAns with the request's field 2042 lets getItem read XML elements by name,
				// such as WANT.
				sess.SetXmlAns(sess.getItem(2042));
				String code = sess.getItem("WANT");
				sess.createAnswer();
				sess.setItem(2042, "<ANS><CODE>" + code + "</CODE><MESSAGE>结果" + code + "</MESSAGE></ANS>");
				return sess.write();
			}
		});
		JFixComm caller = login();
		assertTrue(caller.UI_More("<REQ><FUNC>2030</FUNC><WANT>1</WANT></REQ>"));
		assertEquals("结果1", caller.GetXmlVal("MESSAGE"));
		// WANT 0 makes the answer's CODE 0, which is not positive, so UI_More returns false.
		assertFalse(caller.UI_More("<REQ><FUNC>2030</FUNC><WANT>0</WANT></REQ>"));
		// Without FUNC no function number can be read, so CmdXml refuses, and UI_More fails the
		// same way.
		assertFalse(caller.CmdXml("<REQ><WANT>1</WANT></REQ>"));
		assertTrue(caller.CmdXml("<REQ><FUNC>2030</FUNC><WANT>1</WANT></REQ>"));
		assertFalse(caller.UI_More("<REQ><WANT>1</WANT></REQ>"));
	}

	@Test
	public void binaryFieldTravelsWholeBothWays() {
		// Both arrays hold the bytes 1 and '=', so the test checks that a binary field is not
		// split on those bytes.
		final byte[] up = { 1, '=', 0, 'x', 1 };
		final byte[] down = { '=', 1, 2, 1, '=' };
		final byte[][] seen = new byte[1][];
		provider("500400", new AxSvcFunc() {
			public boolean onSvc(JFixSess sess, JFixComm comm) {
				seen[0] = sess.getItemBuf();
				sess.createAnswer();
				sess.setItemBuf(down);
				return sess.write();
			}
		});
		JFixComm caller = login();
		caller.createHead(500400);
		caller.setItemBuf(up);
		assertTrue(caller.more());
		assertArrayEquals(up, seen[0]);
		assertArrayEquals(down, caller.getItemBuf());

		// too long for the short header's length field: refused, and the connection goes on
		caller.setTimeOut(2);
		caller.createHead(500400);
		// 70000 exceeds 65535, the most a two-byte length can hold.
		caller.setStringBuf(1001, new byte[70000]);
		assertFalse(caller.more());
		caller.createHead(500400);
		caller.setItemBuf(up);
		assertTrue(caller.getErrMsg(), caller.more());
	}

	@Test
	public void conversationStepsReachProvider() {
		// echo(62) copies request field 62 into answer field 2001, which shows what each
		// conversation step carried.
		provider("500500", echo(62));
		// a plain login may send data type 0 and 9 only (JAComm.writeSess)
		JFixComm caller = loginMgr();
		caller.createHead(500500);
		JFixSess sess = caller.getSess();
		sess.beginConv();
		assertTrue(sess.more());
		// The first step carries no field 62, so the echo is empty.
		assertEquals("", sess.getItem(2001));
		sess.continueConv("conv-1");
		sess.createHead(500500);
		assertTrue(sess.more());
		// After continueConv, the next request carries the conversation ID in field 62.
		assertEquals("conv-1", sess.getItem(2001));
		assertTrue(sess.endConv("conv-1"));
	}

	@Test
	public void asyncRequestCallsBackWithAnswerOrTimeOut() throws Exception {
		provider("500600", echo(1001));
		provider("500601", SILENT);
		final BlockingQueue<String> replies = new ArrayBlockingQueue<String>(4);
		AxCallFunc callback = new AxCallFunc() {
			public boolean onReply(JFixSess sess, JFixComm fixComm) {
				replies.add(sess.getError() ? "error" : sess.more() ? sess.getItem(2001) : "none");
				return true;
			}
		};
		JFixComm caller = login();
		caller.createHead(500600);
		caller.setItem(1001, "async");
		caller.getSess().setCallFunc(callback);
		// asyncMore returns at once, and the callback later adds the answer, an error marker or
		// none to the queue.
		assertTrue(caller.getSess().asyncMore());
		assertEquals("async", replies.poll(10, TimeUnit.SECONDS));

		caller.setTimeOut(1);
		caller.createHead(500601);
		caller.getSess().setCallFunc(callback);
		assertTrue(caller.getSess().asyncMore());
		// With SILENT sending no answer, the timeout reaches the callback as an error, and the
		// 12-second poll bounds the wait.
		assertEquals("error", replies.poll(12, TimeUnit.SECONDS));
	}

	@Test
	public void extendedHeaderRequestAndAnswer() {
		JFixComm provider = comm();
		// Both sides switch to the extended header before logging in.
		provider.setNGVer(true);
		assertTrue(provider.loginMgr(addr, "u", "p", "svc"));
		assertTrue(provider.registerSvc("500700", "f", echo(1001), ""));
		JFixComm caller = comm();
		caller.setNGVer(true);
		assertTrue(caller.login(addr, "u", "p"));
		assertEchoed(caller, 500700, "ng");
	}
}
