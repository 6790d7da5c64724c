/*
 * Callback contract: OnRecvData receives a JFixSess and returns a boolean result.
 */
package com.evvirio.fix;

public interface AxPublish {
	public boolean OnRecvData(JFixSess session);
}
