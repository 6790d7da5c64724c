/*
 * Builds one request, sends it through JAComm and collects its replies. The text is a
 * "|"-separated header followed by fid=value fields, each ended by byte 1 and starting with
 * 35=function. write prefixes "8=", and getWriteBuf wraps the text in a 12-byte little-endian
 * frame. The receive thread queues reply bodies in m_arAns and calls setEvent. more() sends on its
 * first call, waits, then moves one reply per call into m_Buffer for the field getters. For XML
 * sessions each reply's field 2042 is parsed so getItem(String) can read elements by tag.
 */
package com.evvirio.fix;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class JFixSess extends JPacket {

	public int		m_nPackId = 0;  	// 消息包ID
	public String	m_sFunc = "";			
	public String	m_sHead;					// fix包头
	public boolean 	m_bXml = false;			// 是否为xml会话
	public String	m_sXmlAns = "";			// xml应答字符串
	
	String	 m_sDataOut = "";
	
	public String m_sVersion = "2.0";
	public String m_sNode="";             // node 为空则为当前登录IP
	public String m_sWTLY="GT";           // 委托类型
	public String m_sUsrId="99999999";    // 用户资金账号
	public String m_sFBDM="0000";         // 发布商代码
	public String m_sDestFBDM="0000";     // 目标发布商代码
	public String m_sUserHead="Java"; 	
	public int    m_nDLSF = 0;

	public char m_cSubFS = '|';     // 标头部分 分隔符
	public char m_cFS = 1;          // 标尾部分  ascii 1 - (Control+A)做为字段分割

	public boolean m_bSend = false;			// 已经发送请求

	public JAComm	m_comm = null;

	/**
	 * Grows with each queued reply and is never reset.
	 */
	public long	m_nCount = 0;				// 此次调用的响应条数
	public boolean m_bSys = false;			// 系统包。在未登录时被允许发送
	public byte		m_nPackDef = 0;			// 请求包定义

	public Vector<byte[]> m_arAns = new Vector<byte[]>();

	public boolean		m_bAnsOver = false;
	public boolean		m_bError = false;
	public String		m_sErrMsg = "";

	private ByteBuffer 	m_bufSnd = null;

	SAXBuilder sb = null;
	Element	m_root = null;

	/**
	 * Guards m_bAnsOver and links setEvent to Wait.
	 */
	private final Object mutex=new Object();

	public JFixSess() {}

	public boolean setEvent() {
		synchronized(mutex) {
			this.m_bAnsOver = true;
			mutex.notify();
		}
		return true;
	} 

	/**
	 * Bit value 2 marks a system packet, and the 0xFD mask clears only that bit, so 0x06 becomes
	 * 0x04.
	 */
	public boolean setSys(boolean bVal) {
		if(bVal) {
			m_bSys = true;
			m_nPackDef |= 2;  
		} else {
			m_nPackDef = (byte) (m_nPackDef & 0xFD);
			m_bSys = false;
		}
		return true;
	}

	/**
	 * Resets the field text, so call it before any setter. With defaults and an empty node the
	 * header is "2.0|99999999|GT||0000|0000|0|0|Java", slots 0 to 8.
	 */
	public boolean createHead(long nFunc) {
		m_bSend = false;
		m_sHead = String.valueOf(m_sVersion);
		m_sHead += m_cSubFS;
		m_sHead += m_sUsrId;
		m_sHead += m_cSubFS;
		m_sHead += m_sWTLY;
		m_sHead += m_cSubFS;
		m_sHead += m_sNode;
		m_sHead += m_cSubFS;
		m_sHead += m_sFBDM;
		m_sHead += m_cSubFS;
		m_sHead += m_sDestFBDM;
		m_sHead += m_cSubFS;
		m_sHead += Integer.toString(m_nPackId);
		m_sHead += m_cSubFS;
		m_sHead += m_nDLSF;
		m_sHead += m_cSubFS;
		m_sHead += m_sUserHead;
		m_sDataOut = "35=";
		m_sDataOut += nFunc;
		m_sDataOut += m_cFS;
		return true;
	}

	public boolean setLong(long nFid,long nVal) {
		m_sDataOut += nFid;
		m_sDataOut += "=";
		m_sDataOut += nVal;
		m_sDataOut += m_cFS;
		return true;
	}

	public boolean setDouble(long nFid,double dVal) {
		m_sDataOut += nFid;
		m_sDataOut += "=";
		m_sDataOut += dVal;
		m_sDataOut += m_cFS;
		return true;
	}

	/**
	 * Field IDs below 30 replace a header slot by index, empty slots included, and out-of-range
	 * indexes are ignored. "2.0|1|GT" becomes "2.0|X|GT".
	 */
	public boolean setString(long nFid,String sVal) {
		if(nFid < 30) {
			// The -1 limit keeps trailing empty slots, so the slot count does not change.
			String[] tmp = m_sHead.split("\\|", -1);
			if (nFid < 0 || nFid >= tmp.length) return true;
			m_sHead = "";
			tmp[(int)nFid] = sVal;
			for(int i=0;i<tmp.length;i++) {
				if (i > 0) m_sHead += m_cSubFS;
				m_sHead += tmp[i];
			}
		} else {
			m_sDataOut += nFid;
			m_sDataOut += "=";
			m_sDataOut += sVal;
			m_sDataOut += m_cFS;
		}
		return true;
	}

	public boolean setItem(long nFid,String sVal) {
		return setString(nFid, sVal);
	}

	public long getCount() {
		return m_nCount;
	}

	/**
	 * The first call sends and waits up to 30 seconds, and later calls only pop. It returns false
	 * once the queue is empty, so a loop visits each reply once.
	 */
	public boolean more() {
		if(m_bSend == false) {	//发送模式
			if(!write()) {	//写到fix服务器
				m_bError = true;
				return false;
			}
			if(Wait(30) == false)
			{
				m_bError = true;
				m_sErrMsg = "\u7b49\u5f85\u5e94\u7b54\u8d85\u65f6";
				return false;
			}
			if(m_bError) {
				m_sErrMsg = "\u4e0eLosap\u901a\u4fe1\u4e2d\u65ad";
				return false;
			}

		}
		// The popped bytes become the packet the field getters read.
		m_Buffer = pop();
		if(m_Buffer == null) return false;
		if(m_bXml == true)
			SetXmlAns(getItem(2042));		
		return true;
	}

	/**
	 * Works once per session and makes the frame text "8=" + header + byte 1 + fields.
	 */
	public boolean write() {
		if (m_bSend)	return false;
		if (isDead() == true) return false;
		m_bSend = true;
		m_sHead +=  m_cFS;
		m_sHead += m_sDataOut;
		m_sDataOut = "8=";
		m_sDataOut += m_sHead;
		// the length field is an unsigned short, so a longer packet is not sent
		boolean bRet = m_sDataOut.getBytes().length + 12 <= 0xFFFF && m_comm.writeSess(this);
		setSys(false);
		return bRet;
	}

	/**
	 * The length field is the data bytes plus 12, so 100 bytes gives 112. The data is encoded in
	 * the platform default charset, and the buffer is sized to fit it.
	 */
	public ByteBuffer getWriteBuf(){
		if(m_sDataOut.length() <= 0) return null;
		byte b = 0;
		int nDataLen = m_sDataOut.getBytes().length;
		int nAlloSize= nDataLen+12;
		// write keeps the total at or below 0xFFFF. Above 32767 the short is negative, but the two
		// bytes sent hold the same unsigned value.
		short nPackLen= (short) (nDataLen+12);

		m_bufSnd = ByteBuffer.allocate(nAlloSize);
		m_bufSnd.order(ByteOrder.LITTLE_ENDIAN);
		m_bufSnd.putShort(nPackLen);//unsigned short;
		m_bufSnd.putInt(m_nPackId);//unsigned int;
		m_bufSnd.put(b);//unsigned char;
		m_bufSnd.put(b);//unsigned char;
		m_bufSnd.put(m_nPackDef);
		m_bufSnd.put(b);
		m_bufSnd.put(b);
		m_bufSnd.put(b);
		m_bufSnd.put(m_sDataOut.getBytes());
		m_bufSnd.flip();
		return m_bufSnd;
	}

	public boolean isDead() {
		if(m_comm == null) return true;
		return m_comm.isDead();
	}
	/**
	 * After a partial write, compact moves the unsent bytes to the front; otherwise the buffer is
	 * cleared.
	 */
	public void writeleave() {
		if(m_bufSnd == null) return;
		if(m_bufSnd.hasRemaining() == true) {
			m_bufSnd.compact();
		} else {
			m_bufSnd.clear();
		}
	}

	/**
	 * Called by the receive thread; the count and queue change together under one lock.
	 */
	boolean push(byte[] val) {  // 增加响应条数
		synchronized(m_arAns) {
			m_nCount ++;
			m_arAns.add(val);
		}
		return true;
	}

	/**
	 * Oldest reply first; null when none is left.
	 */
	public byte [] pop() {
		synchronized(m_arAns) {
			if (m_arAns.size() > 0)
				return m_arAns.remove(0);
			return null;
		}
	}

	/**
	 * Returns at once if replies are already queued or setEvent has run. Otherwise returns whether
	 * setEvent ran; a timeout gives false. nSec <= 0 waits with no limit.
	 */
	public boolean Wait(int nSec) {
		try
		{
			synchronized(m_arAns) {
				if (m_arAns.size() > 0)
					return true;
			}

			synchronized(mutex) {
				if (m_bAnsOver)
					return true;
				if(nSec <= 0)
					mutex.wait();
				else
					mutex.wait(nSec * 1000);
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		// After a timeout without setEvent this is false.
		return m_bAnsOver;
	}

	/**
	 * The parser is built once per session. A failure leaves m_root null, so the tag getters
	 * return "".
	 */
	public boolean SetXmlAns(String sXml) {
		m_sXmlAns = sXml;

		m_root = null;

		ByteArrayInputStream in;
		Document doc = null;

		try {
			in = new ByteArrayInputStream(sXml.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException uee) {
			return false;
		}

		try {
			if (sb == null) {
				sb = new SAXBuilder();
				sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
				sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			doc = sb.build(in);
		} catch (Exception e) {
			return false;
		}

		m_root = doc.getRootElement();
		if (m_root == null)
			return false;

		return true;
	}

	// 对于xml应答，通过本函数按标签取域值。
	public String getItem(String sTag)
	{
		String sRet = "";
		Element node = null;
		
		if (m_root == null) return sRet;
		 node = m_root.getChild(sTag);
		if (node == null) return sRet;
		return node.getText();
	}
	// 对于xml应答，通过本函数按标签取整数值，无法解析时返回0。
	public long getLong(String sTag) {
		try {
			return Long.parseLong(getItem(sTag));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

}
