/*
 * Delegates encoding and decoding to the JDK's standard java.util.Base64 codec.
 */
package com.evvirio.fix;

public class Base64 {
	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(String data) {
		return java.util.Base64.getDecoder().decode(data);
	}
}
