/*
 * Callback interface that takes a JFixSess and a JFixComm and returns a boolean.
 */
package com.evvirio.fix;

public interface AxCallFunc {
	boolean	onReply(JFixSess sess, JFixComm fixComm);
}
