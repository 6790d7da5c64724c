/*
 * Tests subscribing to published data. A provider answers the password check, one loginMgr
 * connection subscribes with an AxPublish callback that queues field 3001, and another connection
 * publishes through publish, which sends function 700001 with the customer in field 605 and the
 * value in field 3001.
 */
package com.evvirio.fix;

import static org.junit.Assert.*;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SubscriptionTest extends StubTestBase {
	final BlockingQueue<String> received = new ArrayBlockingQueue<String>(8);
	final AxPublish publish = new AxPublish() {
		public boolean OnRecvData(JFixSess session) {
			received.add(session.getItem(3001));
			return true;
		}
	};

	/** Answers a password check with 507=1 when field 598 holds password, else -1. */
	static AxSvcFunc check(final byte[] password) {
		return new AxSvcFunc() {
			public boolean onSvc(JFixSess sess, JFixComm comm) {
				// The password bytes are decoded as GBK before they are compared with field 598.
				boolean ok = sess.getItem(598).equals(new String(password, java.nio.charset.Charset.forName("GBK")));
				sess.createAnswer();
				sess.setItem(507, ok ? "1" : "-1");
				return sess.write();
			}
		};
	}

	void publish(JFixComm publisher, String customer, String value) {
		publisher.createHead(700001);
		publisher.setItem(605, customer);
		publisher.setItem(3001, value);
		assertTrue(publisher.publish());
	}

	@Test
	public void subscriptionByCustomerGetsItsPublicationsUntilCancelled() throws Exception {
		provider("610301", check("pw".getBytes()));
		JFixComm sub = loginMgr();
		JFixComm publisher = loginMgr();

		sub.createHead(700001);
		int id = sub.getSess().subscibeByKHH("C001", "pw", publish);
		assertTrue(id > 0);
		assertTrue(sub.haveSubs("700001"));

		publish(publisher, "C002", "other");
		publish(publisher, "C001", "mine");
		// Only the C001 publication reaches the queue, because C002 is filtered out by customer.
		assertEquals("mine", received.poll(5, TimeUnit.SECONDS));

		assertTrue(sub.unSubscibe(id));
		assertFalse(sub.haveSubs("700001"));
		publish(publisher, "C001", "late");
		// After unSubscibe, nothing arrives within a second.
		assertNull(received.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void subscriptionChecksEncodedPassword() {
		// The check compares against PwdEncode of the password, so subscibeByCustomer is expected
		// to send the password encoded.
		provider("190101", check(JFixComm.PwdEncode("pw".getBytes())));
		JFixComm sub = loginMgr();
		sub.createHead(700001);
		assertTrue(sub.getSess().subscibeByCustomer("C001", "pw", publish) > 0);
		sub.createHead(700001);
		// A wrong password yields a negative result.
		assertTrue(sub.getSess().subscibeByCustomer("C001", "bad", publish) < 0);
	}
}
