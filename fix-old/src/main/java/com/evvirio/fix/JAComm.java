/*
 * Keeps one shared socket connection per link address and carries request sessions over it.
 * getAComm looks up or creates the connection: open parses the address, connects, starts the
 * receive thread and runs a system handshake, while a later lookup for the same address only
 * raises the reference count, and Release closes the connection when the count reaches zero.
 * writeSess gives each session a new packet id, queues it in m_arSess and writes its frame. The
 * receive thread reads a 12-byte little-endian header and its body, finds the waiting session by
 * packet id, queues the body on it and wakes it. On a read error every pending session is flagged
 * and woken, then the connection is reopened and the handshake is re-run while m_bRunning is set.
 */
package com.evvirio.fix;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class JAComm implements Runnable {

	/**
	 * Sessions sent and awaiting replies; writeSess and the receive thread both lock on this
	 * vector itself.
	 */
	public Vector<JFixSess> m_arSess = new Vector<JFixSess>();
	public boolean m_bRunning = false;			//是否运行

	public boolean m_bLogin = false;			//用户已登录
	public boolean m_bConnected = false;		//已经连接
	public boolean m_bAuthing = false ;			//正在验证身份
	   	
	ByteBuffer m_BufRead = ByteBuffer.allocate(8192);
	/**
	 * Frame header: 2-byte length, 4-byte packet id, two skipped bytes, one definition byte and
	 * three trailing bytes.
	 */
	ByteBuffer m_BufHead = ByteBuffer.allocate(12);
	
	SocketChannel m_Channel = null;

	String m_sFindKey = "";
	String m_sErrMsg = "";
	String m_sAddr = "";
	String m_sLocalAddr = "";
	int    m_nPort;
	/**
	 * Last issued id; allocpackid increments it first, so the first request gets 1.
	 */
	Integer	   m_nPackId = new Integer(0);
	/**
	 * Starts at 1 for the caller whose getAComm created the connection.
	 */
	Integer	   m_nRef = 1;

	/**
	 * Address used to reconnect after a read error; getAComm sets it only after open succeeds.
	 */
	String m_sLinkAddr = "";

	Thread m_ThrCommAuth = null;

	private static HashMap<Object, Object> m_arAComm = new HashMap<Object, Object>();	
		
	public JAComm()
	{	
	}
		
	public void start() { 
		Thread thread = new Thread(this);
		try
		{
			thread.start(); // 启动线程
		}catch (Exception e)
		{
			
		} 
	}
	
	/**
	 * Sends a system session, which writeSess lets through before login, and returns true if any
	 * reply has field 240 above 0. m_bLogin becomes true either way.
	 */
	public boolean commAuth() {
		JFixSess sess = NewFixSess();
		
		boolean bRet = false;
		sess.createHead(9);
		sess.setItem(235, "NORSA");
		sess.setItem(230, "1.0");
		sess.setSys(true);
		while(sess.more()) {
			if(sess.getLong(240) > 0)  bRet = true;
		}
		m_bLogin = true;
		return bRet;	
	}
	
	/**
	 * Expects host@port/rest, so "host@9000/x" gives host "host" and port 9000; the part after the
	 * slash must exist but is not read.
	 */
	public boolean connect(String sLinkAddr) {
		m_bConnected = false;
		m_bLogin = false;
		
		// Drops any earlier channel so that a reconnect replaces it.
		if (m_Channel != null && m_Channel.isConnected()) {
			try {
				m_Channel.close();
			} catch (IOException e) { }
		}
		
		String[] tmp = sLinkAddr.split("@");
		if (tmp.length != 2) return false;
		
		String[] tmp2 = tmp[1].split("/");
		if (tmp2.length != 2) return false;
		
		m_sAddr = tmp[0];
		m_nPort = Integer.parseInt(tmp2[0]);
		
		try {
			InetSocketAddress isa = new InetSocketAddress(m_sAddr, m_nPort);
			m_Channel = SocketChannel.open();
			m_Channel.connect(isa);
			// The local IP becomes the default node of new sessions in NewFixSess.
			m_sLocalAddr = m_Channel.socket().getLocalAddress().getHostAddress();
		} catch (IOException e) {
			m_sErrMsg = e.getMessage(); 
			return false;
		} catch (Exception e) {
			m_sErrMsg = e.getMessage(); 
			return false;
		} 
		
		return true; 		
	}
	
	/**
	 * m_bRunning is set before the thread starts so that errors lead to a reconnect. The handshake
	 * runs after start because its reply arrives only through the receive thread.
	 */
	public boolean open(String sLinkAddr) {
		m_sFindKey = sLinkAddr;
		m_bConnected = false;
		if (connect(sLinkAddr)) {
			m_bConnected = true;
			m_bRunning = true;
			start();
			return commAuth();			
		}
		return false;
		
	}
		
	public JFixSess NewFixSess()
	{		
		JFixSess sess = new JFixSess();
		if (sess.m_sNode.length() == 0)
			sess.m_sNode = m_sLocalAddr;
		sess.m_comm = this;
		return sess;		
	}
	
	public boolean isDead()
	{
		if(m_Channel != null && m_Channel.isConnected() == true) return false;
		return true;
	}
	
	// 接收线程：读取包头和包体，按包ID分发给等待中的会话；出错时重连
	public void run() {
		int nRead = 0;
		short nPackLen = 0;
     	int nPackID = 0;
     	int nRecv = 0;
     	m_BufHead.order(ByteOrder.LITTLE_ENDIAN);
     	m_BufRead.order(ByteOrder.LITTLE_ENDIAN);
		while(true) {
		     	try {
		     		// A single read may return part of the header, so it loops until all 12 bytes
		     		// are in.
		     		while((nRead = m_Channel.read(m_BufHead)) != -1) {
		     			if(m_BufHead.remaining() <= 0) break;
		     		}
		     		// End of stream ends the receive thread with no reconnect.
		     		if(nRead == -1) break;
		     		m_BufHead.flip();
		     		nPackLen = m_BufHead.getShort();
		     		nPackID = m_BufHead.getInt();
		     		m_BufHead.get();
		     		m_BufHead.get();
		     		byte nPackDef = m_BufHead.get();
		     		
		     		// The length includes the header, so 12 means an empty body. A shorter length,
		     		// or a body over 8192 bytes, is handled as a read error.
		     		if (nPackLen < 12 || nPackLen - 12 > m_BufRead.capacity()) {
		     			m_BufHead.clear();
		     			m_BufRead.clear();
		     			throw new IOException("invalid packet length: " + nPackLen);
		     		}
		     		// Reads exactly this body: a length of 112 reads 100 bytes.
		     		m_BufRead.limit(nPackLen-12);
		     		nRead = 0;
		     		nRecv = 0;
		     		while((nRecv = m_Channel.read(m_BufRead)) != -1) {
		     			nRead += nRecv;
		     			if(m_BufRead.remaining() <= 0) break;		     			
		     		}
		     		if(nRecv == -1) break;
		     		m_BufRead.flip();

		     		// writeSess holds this lock while queuing and writing, so a reply cannot be
		     		// dispatched before its session is queued.
		     		synchronized(m_arSess) {
			     		for(int i = 0; i < m_arSess.size(); i ++) {
			     			JFixSess req = m_arSess.get(i);
			     			if(req.m_nPackId != nPackID) continue ;
			     			byte[] record = new byte[nRead];		     				
		     				// Bit 2 clear: the body is queued and the session stays pending. Bit 2
		     				// set ends the session, and its body is queued only if bit 3 is clear.
		     				// So 0x00 queues and waits, 0x04 queues and completes, and 0x0C
		     				// completes without queuing.
		     				if (((nPackDef >> 2) & 1) <= 0){
				     			for(int j = 0; j < nRead; j++)
				     				record[j] = m_BufRead.array()[j];
				     			req.push(record);	
		     					break;
		     				}
		     				if (((nPackDef >> 3) & 1) <= 0) {
				     			for(int j = 0; j < nRead; j++)
				     				record[j] = m_BufRead.array()[j];
				     			req.push(record);			     					
		     				} 
			     			m_arSess.remove(i);
			     			req.setEvent();
			     			break;
			     		}		     			
		     		}
			     	m_BufHead.clear();
			     	m_BufRead.clear();
		     	} catch (IOException e) {
		     		// Every pending session is flagged and woken, so its Wait returns.
		     		m_sErrMsg = e.getMessage();
		     		m_BufHead.clear();
		     		m_BufRead.clear();
		     		synchronized(m_arSess) {
			     		for(int i = 0; i < m_arSess.size(); i ++) {
			     			m_arSess.get(i).m_bError = true;
			     			m_arSess.get(i).setEvent();
			     		}
			     		m_arSess.clear();
		     		}
		     		// Close clears m_bRunning, so a closed connection ends this thread here.
		     		if(!m_bRunning) return ;
		     		if(connect(m_sLinkAddr) == true) {
		     			m_bConnected = true;
		     			// Runs on another thread because the handshake waits for a reply that only
		     			// this thread receives.
		     			Thread_commAuth();
		     		}
		     	}
		 }
		
	}

	/**
	 * If the handshake fails the channel is closed, so the next read fails and another reconnect
	 * is tried.
	 */
	private boolean Thread_commAuth() {
		m_ThrCommAuth = new Thread("commAuth") { 
			public void run(){
				if(commAuth() == true) return;		//commAuth处理完成后 m_bLogin为true
				if(m_Channel.isConnected())
				try {
					m_Channel.close();
				} catch (IOException e) {
				}
			}
		};
		m_ThrCommAuth.start();	
		return true;
	}
	
	private int allocpackid()
	{
		int id;
		synchronized (this) {
			id = m_nPackId;
			id ++;
			m_nPackId = new Integer(id);		
		}
		return id;
	}
	
	/**
	 * Only system sessions pass before login. Writing the frame under the same lock keeps dispatch
	 * ordered after queuing.
	 */
	public boolean writeSess(JFixSess sess) {
		if (!m_bConnected) return false;
		if (sess.m_bSys == false && m_bLogin == false) return false;
		
		sess.m_nPackId = allocpackid();
		sess.m_comm = this;
		synchronized(m_arSess) {
			m_arSess.add(sess);
			try {
				m_Channel.write(sess.getWriteBuf());
			} catch (IOException e) {
				return false;
			}
			sess.writeleave();
		}
		return true;
	}
	
	/**
	 * sUser and sPwd are not read. Being static synchronized, it stops two callers from creating
	 * two connections for one address.
	 */
	public static synchronized JAComm getAComm(String sLinkAddr, String sUser, String sPwd)
	{
		JAComm comm = null;
		
		synchronized(m_arAComm) {
			comm = (JAComm) m_arAComm.get(sLinkAddr);
		}
		if(comm == null) {
			comm = new JAComm();
			if (comm.open(sLinkAddr) == false) {
				comm.Close();
				return null;
			}			
			comm.m_sLinkAddr = sLinkAddr;
			synchronized(m_arAComm) {
				m_arAComm.put(sLinkAddr, comm);
			}
		}
		else
		{		
			comm.AddRef();	
		}
		return comm;		
	}
	
	/**
	 * Clears m_bRunning before closing, so the resulting read error ends the receive thread
	 * instead of reconnecting.
	 */
	public boolean Close() {
		m_bRunning = false;
		if (m_Channel != null && m_Channel.isConnected())
		{
			try {
				m_Channel.close();
			} catch (IOException e) {
			}
		}
		return true;
	}
	
    public void AddRef() {
    	synchronized (this) {
    		m_nRef ++;
    	}
    }
    
    /**
     * The last release removes the registry entry before closing.
     */
    public void Release()
    {
    	long n = 1;
    	synchronized (this) {
    		m_nRef --;
    		n = m_nRef;
    	}
    	if (n == 0) {
    		synchronized(m_arAComm) {
    			m_arAComm.remove(m_sLinkAddr);	
    		}
    		Close();
    	}    	
    }
	
    
	/**
	 * Returns the integer in the root's FUNC child, for example 100 from
	 * "<R><FUNC>100</FUNC></R>". Bad XML, a missing FUNC or a non-number gives 0. External
	 * entities and DTD loading are turned off.
	 */
	public long getXmlFunc(String sXml) {
		Element root = null;
		SAXBuilder sb = new SAXBuilder();
		sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		ByteArrayInputStream in;

		Document doc = null;
		Element node = null;
		
		try {
			in = new ByteArrayInputStream(sXml.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException uee) {
			return 0;
		}
		
		try {
			doc = sb.build(in);
		} catch (Exception e) {
			return 0;
		}
		
		root = doc.getRootElement();
		if (root == null)	return 0;
		
		node = root.getChild("FUNC");
		if (node == null)	return 0;
		try {
			return Integer.parseInt(node.getText());
		} catch (NumberFormatException e) {
			return 0;
		}

	}
    
    
}
