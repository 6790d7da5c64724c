/*
 * Logs in a provider with loginMgr and registers a handler for function 600001, then logs in a
 * client on the same address, sends two values and prints each answer; a last request for 600002,
 * which nothing here registers, prints the error text.
 */
package example;

import com.evvirio.fix.AxSvcFunc;
import com.evvirio.fix.JFixComm;
import com.evvirio.fix.JFixSess;

/** Serves a sum function on one connection and calls it from another. Argument: host@port/tcp. */
public class Example {
	public static void main(String[] args) {
		String addr = args.length > 0 ? args[0] : "127.0.0.1@7006/tcp";

		JFixComm server = new JFixComm();
		if (!server.loginMgr(addr, "demo", "demo", "sumsvc")) {
			System.out.println("provider login failed: " + server.getErrMsg());
			return;
		}
		server.registerSvc("600001", "sum", new AxSvcFunc() {
			public boolean onSvc(JFixSess sess, JFixComm comm) {
				// Fields 1001 and 1002 are read as longs, so the client's "40" and "2" give 42,
				// sent back as text in field 1003.
				long sum = sess.getLong(1001) + sess.getLong(1002);
				sess.createAnswer();
				sess.setItem(1003, String.valueOf(sum));
				return sess.write();
			}
		}, "");

		JFixComm client = new JFixComm();
		if (!client.login(addr, "demo", "demo")) {
			System.out.println("client login failed: " + client.getErrMsg());
			server.close();
			return;
		}
		client.createHead(600001);
		client.setItem(1001, "40");
		client.setItem(1002, "2");
		while (client.more()) {
			System.out.println("sum 40 + 2 = " + client.getItem(1003) + ", code " + client.getCode());
		}

		client.createHead(600002);
		client.more();
		System.out.println("unserved function: " + client.getErrMsg());

		client.close();
		server.close();
	}
}
