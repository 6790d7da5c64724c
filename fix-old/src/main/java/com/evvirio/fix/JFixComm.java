/*
 * Gives callers one handle holding a reference to a shared JAComm and one current JFixSess. login
 * releases any previous connection and takes one from getAComm. createHead starts a new session
 * carrying this object's header fields, the setters append fields, and more() sends and then steps
 * through replies for the getters to read. With no session, each call returns false, 0 or "".
 * CmdXml and UI_More drive the XML form, where the function number comes from the XML FUNC tag and
 * the whole text is sent as field 2042.
 */
package com.evvirio.fix;

import java.io.UnsupportedEncodingException;

public class JFixComm {
	
	public JFixSess m_Sess = null;
	private JAComm m_comm = null;
	String m_sDataOut = "";
	
	public String m_sVersion = "2.0";
	public String m_sNode="";
	public String m_sWTLY="GT";
	public String m_sUsrId="99999999";
	public String m_sFBDM="0000"; 
	public String m_sDestFBDM="0000";
	public String m_sUserHead="";	
	public String m_sFunc = "";		
	public int m_nDLSF = 0;		
	public int m_nPackId = 0;	
	public byte m_nPackDef = 0;	
	
	public JFixComm()
	{
	}
	
	/**
	 * Without a connection it returns false and leaves no session. The node is copied only when
	 * non-empty, so otherwise the connection's local IP stays.
	 */
	public boolean createHead(long nFunc)
	{
		m_Sess = null;
		if (m_comm == null)	return false;
		
		m_Sess = m_comm.NewFixSess();
		m_Sess.m_sVersion = m_sVersion;
		if(m_sNode.length() > 0) m_Sess.m_sNode = m_sNode;
		m_Sess.m_sWTLY = m_sWTLY;
		m_Sess.m_sUsrId = m_sUsrId; 
		m_Sess.m_sFBDM = m_sFBDM;
		m_Sess.m_sDestFBDM = m_sDestFBDM;
		m_Sess.m_sUserHead = m_sUserHead;
		m_Sess.m_nDLSF = m_nDLSF;
		
		m_Sess.createHead(nFunc);
		return true;
	}
	
	/**
	 * 0 means no session and -1 a flagged error from writing, a timeout or a dropped link. 1 does
	 * not show that a reply arrived.
	 */
	public long getCode()
	{
		if (m_Sess == null)	return 0;
		if (m_Sess.m_bError == true)	return -1;
		return 1;
	}
	
    public boolean setLong(long nFid,long nVal)
    {
    	if(m_Sess == null)	return false;
    	m_Sess.setLong(nFid, nVal);
    	return true;
    }
    
    public boolean setDouble(long nFid,double dVal)
    {
    	if(m_Sess == null)	return false;
    	m_Sess.setDouble(nFid, dVal);
    	return true;
    }
    
    public boolean setString(long nFid,String sVal)
    {
    	if(m_Sess == null)	return false;
    	m_Sess.setString(nFid, sVal);
    	return true;
    }

    public boolean setItem(long nFid,String sVal)
    {
    	return setString(nFid, sVal);
    }
    
    public long getCount()
    {
    	if(m_Sess == null)	return 0;
    	return m_Sess.getCount();
    }
    
    public boolean more()
    {
    	if(m_Sess == null)	return false;
    	return m_Sess.more();
    }
    
    public boolean write()
    {
    	if(m_Sess == null)	return false;
    	return m_Sess.write();
    }
    
    public String getItem(long nFid)
    {
    	if(m_Sess == null)	return "";
    	return m_Sess.getItem(nFid);
    }
    
    public long getLong(long nFid)
    {
    	if(m_Sess == null)	return 0;
    	return m_Sess.getLong(nFid);
    }
    
    public String getItem(String sFid)
    {
    	if(m_Sess == null)	return "";
    	return m_Sess.getItem(sFid);
    }
    
    public long getLong(String sFid)
    {
    	if(m_Sess == null)	return 0;
    	return m_Sess.getLong(sFid);
    }
    
    public double getDouble(long nFid)
    {
    	if(m_Sess == null)	return 0.000;
    	return m_Sess.getDouble(nFid);
    }
    
    public boolean haveItem(long nFid)
    {
    	if(m_Sess == null)	return false;
    	return m_Sess.haveItem(nFid);
    }
    
    public boolean login(String sLinkAddr, String sUser, String sPwd)
    {
    	close();
    	m_comm = JAComm.getAComm(sLinkAddr, sUser, sPwd);
    	if (m_comm == null) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * Release lowers the shared count; the connection closes only when its last holder releases.
     */
    public boolean close()
    {
    	if(m_comm != null) {
    		m_comm.Release();
    		m_comm = null;
    	}
    	return true;
    }
    
    public boolean isDead() {
    	if(m_comm == null) return true;
    	return m_comm.isDead();
    }

    /**
     * True only if the command was built, a reply arrived, and that reply's XML CODE element
     * parses above 0.
     */
    public boolean UI_More(String sXml)
    {
    	if(CmdXml(sXml) && more() == true) {
	    	if(getLong("CODE") > 0)	return true;
    	}
    	return false;
    }
    
    public boolean CmdXml(String sXml){
    	if(m_comm == null)	return false;
    	long nFunc = m_comm.getXmlFunc(sXml);
    	if(nFunc <= 0)	return false;      	
    	createHead(nFunc);
    	try {
			// The XML text is sent whole as field 2042.
			setItem(2042, new String(sXml.getBytes("UTF-8"),"UTF-8"));
		} catch (UnsupportedEncodingException uee) {
			return false;
		}	
		// more() then parses each reply's field 2042, so the tag getters work.
		if (m_Sess != null) m_Sess.m_bXml = true;
    	return true;
    }
    
    public String GetXmlVal(String sId)
    {
    	return getItem(sId);
    }

}
