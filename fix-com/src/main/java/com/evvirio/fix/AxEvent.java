/*
 * Callback given an event code, error code, server address and error message.
 */
package com.evvirio.fix;

public interface AxEvent {
	boolean onEvent(int nEvent, int nError, String svrAddr, String errMsg);
}
