/*
 * Checks that encrptPwd output decrypts back and differs on each call, and that PwdEncode
 * space-pads its input to eight bytes and XORs each byte with a cycling key.
 */
package com.evvirio.fix;

import static org.junit.Assert.*;

import org.junit.Test;

public class JFixCommPwdTest {
	@Test
	public void encryptedPasswordDecryptsAndKeyIsRandom() throws Exception {
		String enc = JFixComm.encrptPwd("密码pwd1");
		assertEquals("密码pwd1", JFixComm.decrptPwd(enc));
		assertNotEquals(enc, JFixComm.encrptPwd("密码pwd1"));
	}

	@Test
	public void pwdEncodePadsToEightAndXorsWithCyclingKey() {
		byte[] shortPwd = JFixComm.PwdEncode("abc".getBytes());
		assertEquals(8, shortPwd.length);
		assertEquals((byte) ('a' ^ 255), shortPwd[0]);
		assertEquals((byte) ('c' ^ 253), shortPwd[2]);
		// The eighth byte is a padding space, and it is XORed like any other byte.
		assertEquals((byte) (' ' ^ 248), shortPwd[7]);

		byte[] longPwd = JFixComm.PwdEncode("0123456789".getBytes());
		assertEquals(10, longPwd.length);
		assertEquals((byte) ('8' ^ 247), longPwd[8]);
		assertEquals((byte) ('9' ^ 255), longPwd[9]);
	}
}
