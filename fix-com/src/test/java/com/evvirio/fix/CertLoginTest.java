/*
 * Tests certificate and TLS logins against a MiddlewareStub whose certificates a shell script
 * generates once for the whole class. certComm gives a JFixComm with a PKCS#12 client certificate
 * and ca.crt as trust, and each test checks what such a login may or may not do. It may serve a
 * plain caller but is refused under another application name. Over TLS it is accepted only when
 * the host matches the certificate, and it may subscribe only with the internal certificate.
 */
package com.evvirio.fix;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.MiddlewareStub;

public class CertLoginTest extends StubTestBase {
	static String dir;

	@BeforeClass
	public static void makeCerts() throws Exception {
		File certs = new File("target/certs");
		Process p = new ProcessBuilder("bash", "../stubs/certs.sh", certs.getPath()).inheritIO().start();
		// A non-zero exit from the script fails the class before any test runs.
		assertEquals(0, p.waitFor());
		// dir ends in a slash so certComm can append file names directly.
		dir = certs.getPath() + "/";
	}

	@Override
	MiddlewareStub newStub() throws Exception {
		// with a TLS port the stub also lets this JVM's TLS clients ask for TLSv1
		return new MiddlewareStub(0, dir + "server.p12", "changeit", 0);
	}

	JFixComm certComm(String p12) {
		JFixComm c = comm();
		// The same password opens server.p12 in newStub.
		c.setCert(dir + p12, "changeit");
		c.addTrust(dir + "ca.crt");
		return c;
	}

	@Test
	public void certificateLoginMayServeThroughTheSessionCipher() {
		JFixComm server = certComm("client.p12");
		assertTrue(server.getErrMsg(), server.login(addr, "u", "p"));
		assertTrue(server.registerSvc("510100", "f", echo(1001), ""));
		JFixComm caller = login();
		// login() is a plain login, so the echo shows that its request reaches the
		// certificate-authenticated provider.
		assertEchoed(caller, 510100, "加密");
	}

	@Test
	public void certificateOfAnotherApplicationIsRefused() {
		JFixComm c = certComm("client.p12");
		c.setAppInfo("other", "1.0");
		// Only the application name differs from the first test, so the refusal comes from it.
		assertFalse(c.login(addr, "u", "p"));
		assertTrue(c.getErrMsg(), c.getErrMsg().contains("证书使用者不正确"));
	}

	@Test
	public void tlsLoginRequestAndAnswer() {
		provider("510200", echo(1001));
		JFixComm c = certComm("client.p12");
		c.enableTLS();
		assertTrue(c.getErrMsg(), c.login("localhost@" + stub.getTlsPort() + "/tcp", "u", "p"));
		assertEchoed(c, 510200, "tls");

		// the stand-in's certificate names localhost only
		JFixComm other = certComm("client.p12");
		other.enableTLS();
		assertFalse(other.login("127.0.0.1@" + stub.getTlsPort() + "/tcp", "u", "p"));
	}

	@Test
	public void onlyInternalCertificateMaySubscribe() throws Exception {
		final BlockingQueue<String> received = new ArrayBlockingQueue<String>(4);
		AxPublish publish = new AxPublish() {
			public boolean OnRecvData(JFixSess session) {
				received.add(session.getItem(3001));
				return true;
			}
		};
		JFixComm third = certComm("client.p12");
		assertTrue(third.login(addr, "u", "p"));
		third.createHead(700002);
		// -1 marks the refused subscription; the internal certificate below gets a positive value
		// instead.
		assertEquals(-1, third.getSess().subscibe("all", publish));

		JFixComm internal = certComm("client-internal.p12");
		assertTrue(internal.getErrMsg(), internal.login(addr, "u", "p"));
		internal.createHead(700002);
		assertTrue(internal.getSess().subscibe("all", publish) > 0);
		JFixComm publisher = loginMgr();
		publisher.createHead(700002);
		publisher.setItem(3001, "pub");
		assertTrue(publisher.publish());
		// poll waits up to five seconds and gives null on timeout, which fails the comparison.
		assertEquals("pub", received.poll(5, TimeUnit.SECONDS));
	}
}
