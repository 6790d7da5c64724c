/*
 * Mutable public record linking an AxSvcFunc callback and a JFixComm to four strings and a long
 * handle.
 */
package com.evvirio.fix;

public class AxRegSvc {
	public String	m_sFunc = "";
	public String	m_sFName = "";
	public String	m_sCondi = "";
	public String	m_sSvcId = "";
	public long		m_nSvcHandle = 0;
	public AxSvcFunc m_SvcFunc = null;
	public JFixComm m_FixComm = null;
}
