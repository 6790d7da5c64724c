package com.evvirio.fix;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class JPacketTest {
	private static final byte[] RAW = { 1, '=', 'a' };

	private static JPacket packet(String head, byte[] raw, String tail) {
		byte[] h = head.getBytes(), t = tail.getBytes();
		byte[] all = new byte[h.length + raw.length + t.length];
		System.arraycopy(h, 0, all, 0, h.length);
		System.arraycopy(raw, 0, all, h.length, raw.length);
		System.arraycopy(t, 0, all, h.length + raw.length, t.length);
		JPacket p = new JPacket();
		p.init(all);
		return p;
	}

	@Test
	public void rawFieldIsSkippedByItsLengthAndComesBackWhole() {
		JPacket p = packet("35=100\u000195=3\u000196=", RAW, "\u0001605=abc\u0001");
		assertEquals("100", p.getItem(35));
		assertEquals("abc", p.getItem(605));
		assertEquals("abc", p.getItem("605"));
		assertArrayEquals(RAW, p.getItemBuf());

		p.getAllItem();
		assertEquals(Arrays.asList("35", "95", "605"), p.getAllId());
		assertEquals(Arrays.asList("100", "3", "abc"), p.getAllVal());
	}

	@Test
	public void parsedMapAnswersAfterParserData() {
		JPacket p = packet("7=first\u00017=last\u0001code=5\u0001", new byte[0], "");
		assertEquals("first", p.getItem(7));
		assertEquals("5", p.getItem("CODE"));
		p.parserData();
		assertEquals("last", p.getItem(7));
		p.setBuffer("7=other\u00019=12345678901\u0001".getBytes());
		assertEquals("other", p.getItem(7));
		assertEquals(12345678901L, p.getLong(9));
		p.parserData();
		p.init("7=again\u0001".getBytes());
		assertEquals("again", p.getItem(7));
	}
}
