/*
 * Wraps a shared connection (JAComm) and a current request session (JFixSess) so callers can log
 * in, build a request, send it and read the reply. login and loginMgr first close any earlier
 * connection, register every comma-separated address, then try the addresses in order until
 * JAComm.getAComm yields a connection. createHead, allocateSess or CmdXml create curSess and stamp
 * it with the stored header fields; set* calls fill curSess; more or write copy it to lastSess
 * before delegating, and every get* reads from lastSess. Static helpers also mask a password by
 * XOR, and encrypt or decrypt one with AES.
 */
package com.evvirio.fix;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

public class JFixComm {
	private static final Logger logger = Logger.getLogger(JFixComm.class);

	/**
	 * Target of every set* call; replaced on each createHead, allocateSess or CmdXml. close does
	 * not clear it, so getErrMsg keeps reporting its error afterwards.
	 */
	private JFixSess curSess = null;	// 当前调用session,与Fix端的session不是同一个功能
	private JAComm comm = null;
	
	private String version = "2.0";		// 版本号
	private String node = "";			// 节点
	private String wtly = "8";			// 委托来源
	private String usrId = "99999999";	// 本地用户ID
	private String fbdm = "0000";		// 发布者ID
	private String destFbdm = "0000";
	private String userHead = "";		// 标识头字符串
	private int dlsf = 0;				// 登录身份
	/**
	 * Set by more and write, so reply reads stay on the last sent session even after createHead
	 * has started a new curSess.
	 */
	private JFixSess lastSess = null;	// 最后返回的session,用于返回调用的结果，与Fix端的session不是同一个功能
	
	private String certFile = "";		// 本地客户端证书文件名称
	private String certPwd = "";		// 本地客户端证书密码
	
	private String appName = "japp";	// 应用程序名称
	private String appVer = "1.1.0.1";	// 应用程序版本
	
	private String errMsg = "";			// 错误信息
	private String sslProto = "";		// SSL/TLS协议选择
	/**
	 * Never cleared here; passed to JAComm.getAComm on each login.
	 */
	private Vector trusts = new Vector();	// 信任的Server证书列表
	/**
	 * Kept unique case-insensitively by addLinkAddr and not cleared by close, so repeated logins
	 * keep adding to the same list.
	 */
	private Vector linkAddrs = new Vector();	// 连接地址列表
	private boolean verify = true;			// Server证书是否验证
	private int timeOut = 30;			// 超时时间
	private int keepAlive = 5;				// 心跳
	private String mgrSvcName = "";			// 管理服务名称，由loginMgr设置
	private boolean single = false;		// 单实例
	private AxEvent connEvent = null;
	private int systemId = 0;
	private int nodeId = 0;	
	private int timeOutLog = 0;
	private int heartBeatTimer = 15;
	private boolean ngVer = false;			// 是否NG版本
	
	public JFixComm() {
	}
	
	public void setNGVer(boolean ngVer) {
		this.ngVer = ngVer;
	}
	
	public boolean getNGVer() {
		return ngVer;
	}
	
	public void setSystemId(int sysId) {
		systemId = sysId;
	}
	
	public int getSystemId() {
		return systemId;
	}
	
	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}
	
	public int getNodeId() {
		return nodeId;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		// A zero or negative value is ignored and the previous timeout stays, so timeOut is always
		// positive.
		if (timeOut > 0) {
			this.timeOut = timeOut;
		}
	}

	public boolean getVerify() {
		return verify;
	}

	public void setVerify(boolean verify) {
		this.verify = verify;
	}

	public boolean addLinkAddr(String linkAddr) {
		// Case-insensitive match, so "Host:80" and "host:80" count as one address; a duplicate
		// returns false and is not forwarded to comm.
		for (int i = 0; i < linkAddrs.size(); i++) {
			if (((String)linkAddrs.get(i)).compareToIgnoreCase(linkAddr) == 0) {
				return false;
			}
		}
		linkAddrs.add(linkAddr);

		// When already connected, the live connection also learns the new address.
		if (comm != null) {
			comm.addLinkAddr(linkAddr);
		}
		return true;
	}

	/**
	 * 设置本地证书
	 */
	public boolean setCert(String cerFile, String cerPwd) {
		// An empty file name is rejected and the previous certificate and password are kept; a
		// null name throws NullPointerException here.
		if (cerFile.length() <= 0) {
			return false;
		}
		certFile = cerFile;
		certPwd = cerPwd;
		return true;
	}

	/**
	 * 添加Server证书
	 */
	public void addTrust(String svrCert) {
		if (svrCert.length() > 0) {
			trusts.add(svrCert);
		}
	}

	public boolean enableSSL() {
		// not SSLv3, which is broken; TLSv1 is the newest protocol that the SSL library knows
		sslProto = "TLSv1";
		return true;
	}

	public boolean enableTLS() {
		sslProto = "TLSv1";
		return true;
	}
	
	// 设置应用程序信息
	public void setAppInfo(String name, String version) {
		// The name "axsvr" in any letter case is ignored and the current appName stays, but the
		// version is always applied.
		if (name.compareToIgnoreCase("axsvr") != 0) {
			appName = name;
		}
		appVer = version;
	}
	
	/**
	 * 登陆
	 * @param addrs 工作Server地址, IP1:Port,IP2:Port
	 */
	public boolean login(String addrs, String name, String password) {
		// Releases any earlier connection first, so a failed login leaves this object
		// disconnected.
		close();
		
		String[] addrsArray = addrs.split(",");
		// split drops trailing empty strings, so only an input made of commas, such as ",,", gives
		// length 0; an empty string still yields one empty address.
		if (addrsArray.length<=0) {
			return false;
		}
		String addr = addrsArray[0];

		// 添加连接地址         
		for (int i=0; i<addrsArray.length; i++) {
		    addLinkAddr(addrsArray[i]);
		}
		
		
		// 取得连接
		for (int i = 0; i < addrsArray.length; i++) {
			// Reset on each attempt, so after all attempts fail it holds only the last address's
			// exception message, or "" if getAComm returned null without throwing.
			errMsg = "";
			addr = addrsArray[i];
			try {
				comm = JAComm.getAComm(addr, name, password, certFile, certPwd, 
						               sslProto, trusts, linkAddrs, verify, "", this);
			} catch (FixCommException e) {
				errMsg = e.getMessage();
			}	
			if (comm != null) {
				break;
			}		
		}
		if (comm == null) {
			return false;			// COMM not connect
		}
		return true;
	}

	/**
	 * 退出
	 */
	public boolean close() {
		if (comm != null) {
			// Detaches this wrapper from the connection before releasing the connection itself.
			comm.releaseFixComm(this);
			comm.release();
			comm = null;
		}
		return true;
	}
	
	public String getErrMsg() {
		// Once any session exists, its error replaces the login error message.
		if (curSess == null) {
		    return errMsg;
		} else {
		    return curSess.getErrMsg();
		}
	}
	
	public boolean isDead() {
		if (comm == null) {
			return true;
		} else {
		    return comm.isDead();
		}
	}

	// 分配session
	public synchronized JFixSess allocateSess() {
		
		// With a connection, the session comes from comm and also gets systemId and nodeId;
		// without one, a standalone JFixSess is built without those two fields.
		if (comm != null) {
			curSess = comm.NewFixSess();
			curSess.setVersion(version);
			// An empty node is not applied, so the session keeps its own node value.
			if (node.length() > 0) {
				curSess.setNode(node);
			}
			curSess.setWTLY(wtly);
			curSess.setUsrId(usrId);
			curSess.setFBDM(fbdm);
			curSess.setDestFBDM(destFbdm);
			curSess.setUserHead(userHead);
			curSess.setDLSF(dlsf);
			curSess.setTimeOut(timeOut);
			curSess.setSystemId(systemId);
			curSess.setNodeId(nodeId);
			curSess.setFixComm(this);
			curSess.setTimeOutLog(timeOutLog);
			return curSess;
		} else {
			curSess = new JFixSess();
			curSess.setVersion(version);
			if (node.length() > 0) {
				curSess.setNode(node);
			}
			curSess.setWTLY(wtly);
			curSess.setUsrId(usrId);
			curSess.setFBDM(fbdm);
			curSess.setDestFBDM(destFbdm);
			curSess.setUserHead(userHead);
			curSess.setDLSF(dlsf);
			curSess.setTimeOut(timeOut);
			curSess.setTimeOutLog(timeOutLog);
			curSess.setFixComm(this);
			return curSess;
		}
	}
	
	public void setWTLY(String wtly) {
		this.wtly = wtly;
	}
	
	public void setNode(String node) {
		this.node = node;
	}
	
	public void setUsrId(String usrId) {
		this.usrId = usrId;
	}
	
	public void setFBDM(String fbdm) {
		this.fbdm = fbdm;
	}
	
	public void setDestFBDM(String fbdm) {
		this.destFbdm = fbdm;
	}
	
	public void setUserHead(String userHead) {
		this.userHead = userHead;
	}
	
	/**
	 * Pads the input with spaces to at least 8 bytes, then XORs byte i with 255 minus a key that
	 * cycles 0..8. Example: "ab" becomes "ab" plus six spaces; 'a' (0x61) XOR 0xFF gives 0x9E and
	 * 'b' (0x62) XOR 0xFE gives 0x9C. Because XOR is its own inverse, encoding the result again
	 * restores the padded input. Inputs longer than 8 bytes are kept at full length.
	 */
	public static byte[] PwdEncode(byte[] srcPwd)
	{
		int _nSrc, _nMax;
		int _nKey;

		_nMax    = srcPwd.length;
		_nSrc    = 0;
		_nKey     = 0;

		if (_nMax < 8)
		{
			_nMax = 8;
		}

		byte []dstPwd = new byte[_nMax];

		// 不足8字节时以空格补齐
		for( ; _nSrc < dstPwd.length; _nSrc++ )
		{
			if( _nSrc < srcPwd.length)
			{
				dstPwd[_nSrc] = srcPwd[_nSrc];
			}
			else
			{
				dstPwd[_nSrc] = ' ';
			}
		}

		// 逐字节与循环变化的key异或
		for( _nSrc = 0; _nSrc < dstPwd.length; _nSrc++ )
		{
			dstPwd[_nSrc] ^= (255-_nKey);
			_nKey++;
			// The key takes nine values, 0 through 8, then restarts, so byte 9 uses 0xFF again.
			if (_nKey > 8) _nKey = 0;
		}
		return dstPwd;
	}
	
	public String getLinkAddr() {
		if (comm != null) {
		   return comm.getAddr();
		}
		return "";
	}
	
	public void setTimeOutLog(int timeOutLog) {
		this.timeOutLog = timeOutLog;
	}
	
	public int getTimeOutLog() {
		return timeOutLog;
	}
	
	public void setHeartBeatTimer(int timer) {
		// Values below 5 are ignored and the previous interval stays.
		if (timer >= 5) {
			heartBeatTimer = timer;
		}
	}

	public void setConnEvent(AxEvent event) {
		connEvent = event;
	}
	
	public AxEvent getConnEvent() {
		return connEvent;
	}
	
	public void setSingle(boolean single) {
		this.single = single;
	}
	
	public boolean getSingle() {
		return single;
	}
	
	public String getMgrSvcName() {
		return mgrSvcName;
	}
	
	public void setKeepAlive(int keepAlive) {
		if (keepAlive > 0) {
			this.keepAlive = keepAlive;
		}
	}
	
	public int getKeepAlive() {
		return keepAlive;
	}

	// 设置登录身份
	public void setDLSF(int dlsf) {
		this.dlsf = dlsf;
	}
	
	public JFixSess getSess() {
		return curSess;
	}
	
	public boolean setStringBuf(long nFid, byte []buf)
	{
		if (curSess == null) {
			return false;
		}
		return curSess.setBuf(nFid, buf);
	}

    
	/**
	 * Sixteen random bytes serve as both the AES-128 key and the CBC IV. The result is Base64 of
	 * those 16 bytes followed by the ciphertext. With PKCS5 padding, a 5-byte password gives 16
	 * bytes of ciphertext, 32 bytes in total, and 44 Base64 characters.
	 */
	public static String encrptPwd(String pwd) throws InvalidAlgorithmParameterException,
              InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
              IllegalBlockSizeException, NoSuchPaddingException {
		
		byte []iv = new byte[16];
		// 随机生成key值
		SecureRandom rand = new SecureRandom();
		for (int i=0; i<iv.length; i++) {
			iv[i] = (byte) rand.nextInt(256);
		}
		// Uses the platform default charset, as does the String built in decrptPwd, so both sides
		// must share that charset for the text to round-trip.
		byte []pwdByte = pwd.getBytes();
		
		// 进行加密
		SecretKeySpec key = new SecretKeySpec(iv, "AES");		
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
	    byte []desPwd = cipher.doFinal(pwdByte);
	    
	    // 将key和加密后的密码进行合并(key在前，密文在后)
	    byte []allInfoByte = new byte[iv.length+desPwd.length];
	    System.arraycopy(iv, 0, allInfoByte, 0, iv.length);
	    System.arraycopy(desPwd, 0, allInfoByte, iv.length, desPwd.length);
	    
	    // 进行base64编码
	    return new String(Base64.encode(allInfoByte));
	}
	
	public static int getCommNum() {
		return JAComm.getCommNum();
	}
	
	public static String decrptPwd(String encodedData) throws InvalidAlgorithmParameterException,
    InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
    IllegalBlockSizeException, NoSuchPaddingException {
		
		// 期初的密码是base64编码，需要先解码
		byte []allInfo = Base64.decode(encodedData);
		
		// 获取密钥值
		byte []key = new byte[16];
		// Fewer than 16 decoded bytes makes this length negative and throws
		// NegativeArraySizeException; a remainder that is not a multiple of 16 fails in doFinal.
		byte []desPwd = new byte[allInfo.length-key.length];
		System.arraycopy(allInfo, 0, key, 0, key.length);
		System.arraycopy(allInfo, key.length, desPwd, 0, allInfo.length-key.length);
		
	    // 进行解密
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
	    // Mirrors encrptPwd: the leading 16 bytes act as both key and IV.
	    IvParameterSpec iv = new IvParameterSpec(key);
	    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	    cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
	    byte[] original = cipher.doFinal(desPwd);

	    return new String(original);
	}

	public boolean UI_More(String cmdXml) {
		// Succeeds only if the XML maps to a function, the request goes through more, and the
		// reply's CODE field is positive.
		if (!CmdXml(cmdXml) || !more()) {
			return false;
		}
		long code = getLong("CODE");
		if (code <= 0) {
			return false;
		} 
		return true;
	}

	public boolean CmdXml(String sXmlCommand)
	{
	  if (comm == null)
	    return false;
	  // A non-positive function id fails before any session is created, so curSess is left
	  // unchanged.
	  long nFuncId = comm.getXmlFunc(sXmlCommand);
	  if (nFuncId <= 0)
	    return false;
	  createHead(nFuncId);
	  try {
		  setItem(2042, new String(sXmlCommand.getBytes("UTF-8"), "UTF-8"));
	  } catch (UnsupportedEncodingException e) {
			return false;
	  }
	  // createHead has just set curSess because comm is non-null here, so this marks the new
	  // session as an XML request.
	  if (curSess != null)
	    curSess.setXml(true);
	  return true;
	}

	public String GetXmlVal(String nEid)
	{
	  return getItem(nEid);
	}

	public JFixSess alloceteSess()
	{
	  return allocateSess();
	}

	public String getFileCert()
	{
	  return certFile;
	}

	public String getCertPwd()
	{
	  return certPwd;
	}

	public Vector getTrust()
	{
	  return trusts;
	}

	public String getAppName()
	{
	  return appName;
	}

	public String getAppVer()
	{
	  return appVer;
	}

	public boolean createHead(String func)
	{
	  // Cleared first, so without a connection curSess stays null and later set* calls return
	  // false.
	  curSess = null;
	  if (comm != null) {
	    curSess = comm.NewFixSess();
	    curSess.setVersion(version);
	    if (node.length()>0)
	      curSess.setNode(node);
	    curSess.setWTLY(wtly);
	    curSess.setUsrId(usrId);
	    curSess.setFBDM(fbdm);
	    curSess.setDestFBDM(destFbdm);
	    curSess.setUserHead(userHead);
	    curSess.setDLSF(dlsf);
	    curSess.setSystemId(systemId);
	    curSess.setNodeId(nodeId);
	    // Unlike allocateSess, this starts the header with the function and does not call
	    // setFixComm.
	    curSess.createHead(func);
	    curSess.setTimeOut(timeOut);
	    curSess.setTimeOutLog(timeOutLog);
	    return true;
	  }
	  else {
	    return false;
	  }
	}



	public boolean createHead(long func)
	{

	  curSess = null;
	  if (comm != null) {
	    curSess = comm.NewFixSess();
	    curSess.setVersion(version);
	    if (node.length()>0)
	      curSess.setNode(node);
	    curSess.setWTLY(wtly);
	    curSess.setUsrId(usrId);
	    curSess.setFBDM(fbdm);
	    curSess.setDestFBDM(destFbdm);
	    curSess.setUserHead(userHead);
	    curSess.setDLSF(dlsf);
	    curSess.setSystemId(systemId);
	    curSess.setNodeId(nodeId);
	    curSess.createHead(func);
	    curSess.setTimeOut(timeOut);
	    curSess.setTimeOutLog(timeOutLog);
	    return true;
	  }
	  else {
	    return false;
 	  }
	}

	public long getCode()
	{
	  // -1 means no request has been sent through more or write yet.
	  if (lastSess == null) {
	    return -1;
	  }
	  else {
	    return lastSess.getCode();
	  }
	}

	public boolean setLong(long eid, long value)
	{
	  if (curSess == null)
	    return false;
	  curSess.setLong(eid, value);
	  return true;
	}

	public boolean setDouble(long eid, double value)
	{
	  if (curSess == null)
	    return false;
	  curSess.setDouble(eid, value);
	  return true;
	}
	public int subscibeByKHH(String funcNo, String khh, AxPublish event) {
	  if (curSess==null)
	    return 0;
	  return curSess.subscibeByKHH(funcNo, khh, event);
	}

	public int subscibe(String funcNo, AxPublish event) {
	  if (curSess==null)
	    return 0;
	  return curSess.subscibe(funcNo, event);
	}

	public boolean unSubscibe(int subId) {
	  if (comm == null)
	    return false;
	  // A separate session is used so curSess and its pending fields are left untouched;
	  // timeOutLog is not applied to it.
	  JFixSess sess = comm.NewFixSess();
	  sess.setVersion(version);
	  if (node.length() > 0) {
	    sess.setNode(node);
	  }
	  sess.setWTLY(wtly);
	  sess.setUsrId(usrId);
	  sess.setFBDM(fbdm);
	  sess.setDestFBDM(destFbdm);
	  sess.setUserHead(userHead);
	  sess.setDLSF(dlsf);
	  sess.setTimeOut(timeOut);
	  sess.setSystemId(systemId);
	  sess.setNodeId(nodeId);

	  return sess.unSubscibe(subId);
	}

	public boolean publish() {
	  if (curSess == null)
	    return false;
	  return curSess.publish();
	}

	public boolean setString(long eid, String value)
	{
	  if (curSess == null)
	    return false;
	  curSess.setString(eid,value);
	  return true;
	}

	public boolean setItem(long eid, String value)
	{
	  return setString(eid, value);
	}

	public long getCount()
	{
	  if (lastSess == null)
	    return 0;
	  return lastSess.getCount();
	}

	public boolean setItemBuf(byte []buf)
	{
	  if (curSess == null)
	    return false;
	  return curSess.setItemBuf(buf);
	}

	public boolean more() {
	  if (curSess == null)
	    return false;
	  // Recorded before the call, so reads reflect this session even when more returns false.
	  lastSess = curSess;
	  return curSess.more();
	}


	public boolean write() {
	  if (curSess == null)
	    return false;
	  lastSess = curSess;
	  return curSess.write();
	}

	public String getItem(int eid)
	{
	  // Without a sent request, reads fall back to "", 0, false or null instead of throwing.
	  if (lastSess == null)
	    return "";
	  return lastSess.getItem(eid);
	}

	public byte[] getItemBuf() {
	  if (lastSess == null)
	    return null;
	  return lastSess.getItemBuf();
	}

	public long getLong(int eid)
	{
	  if (lastSess == null)
	    return 0;
	  return lastSess.getLong(eid);
	}

	public String getItem(String nEid)
	{
	  if (lastSess == null)
	    return "";
	  return lastSess.getItem(nEid);
	}

	public long getLong(String nEid)
	{
	  if (lastSess == null)
	    return 0;
	  return lastSess.getLong(nEid);
	}

	public double getDouble(int eid)
	{
	  if (lastSess == null)
	    return 0;
	  return lastSess.getDouble(eid);
	}

	public boolean haveItem(int eid)
	{
	  if (lastSess == null)
	    return false;
	  return lastSess.haveItem(eid);
	}

	public boolean loginMgr(String addrList, String name, String password, String mgrSvcName)
	{
	  // Runs before the argument checks, so an empty mgrSvcName still drops the earlier
	  // connection.
	  close();
	  String []addrArrays = addrList.split(",");
	  if (addrArrays.length <= 0) {
	    return false;
	  }
	  if (mgrSvcName.length() <= 0) {
	    return false;
	  }
	  String addr = addrArrays[0];
	  for (int i = 0; i < addrArrays.length; i++) {
	    addLinkAddr(addrArrays[i]);
	  }

	  // Stored before connecting and kept even if every address fails.
	  this.mgrSvcName = mgrSvcName;

	  for (int i = 0; i < addrArrays.length; i++) {

	    errMsg = "";
	    addr = addrArrays[i];
	    try {
	      // Same as login except that the manager service name is passed instead of "".
	      comm = JAComm.getAComm(addr, name, password, certFile, certPwd,
	                             sslProto, trusts, linkAddrs, this.verify, mgrSvcName, this);
	    }
	    catch (FixCommException e) {
	      errMsg = e.getMessage();
	    }

	    if (comm != null) {
	      break;
	    }
	  }

	  if (comm == null) {
	    return false;
	  }
	  return true;

	}

	public void setErrMsg(String errMsg)
	{
	  this.errMsg = errMsg;
	}

	public void setVersion(String version)
	{
	  this.version = version;
	}

	public boolean haveSubs(String funcNo)
	{
	  if (comm == null)
	    return false;
	  return comm.hasSubsFunc(funcNo);
	}

	public int getHeartBeatTimer()
	{
        return heartBeatTimer;
	}

	public boolean  registerSvc(String funcNo, String fileName, AxSvcFunc svcFunc, String condi) {

	  String svcId = "";
	  if (comm == null) {
	    return false;
	  }

	  // comm is non-null here, so allocateSess returns a connected session; it also becomes
	  // curSess.
	  JFixSess sess = allocateSess();

	  sess.createHead(funcNo);
	  sess.setDataType(13);
	  sess.setItem(253, fileName);
	  if (condi.length() > 0) {
	    sess.setItem(220, condi);
	  }
	  if (sess.more()) {
	    svcId = sess.getItem(386);
	  }
	  // The code is checked even when more returned false; a non-positive code aborts before
	  // anything is registered.
	  if (sess.getCode() <= 0) {
	    return false;
	  }

	  AxRegSvc regSvc = new AxRegSvc();

	  regSvc.m_sFunc = funcNo;
	  regSvc.m_sFName = fileName;
	  regSvc.m_sCondi = condi;
	  regSvc.m_sSvcId = svcId;
	  regSvc.m_SvcFunc = svcFunc;
	  regSvc.m_FixComm = this;
	  // Registers the service details, including the id read from the reply, with the shared
	  // connection.
	  comm.addRegSvc(regSvc, false);
  
      return true;
	}
}
