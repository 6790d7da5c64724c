/*
 * Builds tag=value request and answer packets, sends them through a connection object and collects
 * the answers. A create method (createHead, createAnswer and its variants) must come first: it
 * resets the per-request state, rebuilds the separator-joined header string and restarts the item
 * buffer with tag 35. The set methods then append items, and write or run, exec or more sends the
 * packet; getWriteBuf frames header plus items behind a little-endian binary header. Incoming
 * packets are queued by pushAnswer and pushEnd, setEvent or setError wakes Wait, and more, pop or
 * go parse them one at a time. The answers vector, the answered flag and answerLock are shared
 * between the sending thread and the thread delivering answers.
 */
package com.evvirio.fix;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * One instance carries a single request or answer at a time; create methods reset its answer queue
 * and flags, so an instance can be reused for the next request once the previous answers are
 * consumed.
 */
public class JFixSess extends JPacket {
	private static final Logger log = Logger.getLogger(JFixSess.class);
	/**
	 * Written both into slot 6 of the header string and into the binary packet header.
	 */
	private int packId = 0;
	/**
	 * Function number sent as tag 35; answer-building methods reuse it, and parser() reloads it
	 * from a received packet.
	 */
	private String func = "";
	/**
	 * Slots in order: version, usrId, wtly, node, fbdm, destFbdm, packId, dlsf, userHead,
	 * third-party flag; setString with a tag below 30 rewrites the slot of that index.
	 */
	private String body = ""; // 请求头
	private boolean xmlMode = false;
	/**
	 * After reset it is 1; createAnswerMul increments before writing, so its first tag 55 is 2,
	 * createNextAnswer repeats the current value and CreateEndMark writes -1.
	 */
	private int multiCount = 0; // 待发的多包应答消息号, 总是从1开始递增
	private String version = "2.0";
	private String node = "";
	private String wtly = "8";
	private String usrId = "99999999";
	private String fbdm = "0000";
	private String destFbdm = "0000";
	private String userHead = "Java";
	private int dlsf = 0;
	private char separator = '|';
	/**
	 * Byte value 1 ends each tag=value pair in the item buffer and ends the header string in the
	 * frame.
	 */
	private char soh = 1;

	/**
	 * Set by write and cleared by every create method and reset; while true, write refuses a
	 * second send and more only pops queued answers.
	 */
	private boolean sending = false;
	private boolean answerMode = false;

	private JAComm comm = null;
	private JFixComm fixComm = null;

	/** 订阅主题式下, 标识当前请求绑定到哪个订阅 */
	private int subsIdIndex;
	private String subsId;
	private String routePath;

	private long count = 0;
	private boolean sys = false;
	/**
	 * Flag bits: 1 answer, 2 system packet, 4 end of session, 8 multi-packet.
	 */
	private byte packDef = 0;
	/**
	 * Bit 1 marks an encrypted payload; getWriteBuf sets it when the connection has a cipher.
	 */
	private byte encode = 0;

	/** 数据类型: 2-订阅请求, 3-订阅主题发布 */
	private byte dataType = 0;
	/**
	 * Queue of raw received packets, guarded by synchronizing on the vector itself; pushAnswer and
	 * pushEnd add at the end and pop removes from the front.
	 */
	private Vector answers = new Vector();
	/** 标识请求已经有最终的应答 */
	private boolean answered = false;
	/** 应答锁 */
	private final Object answerLock = new Object();
	private boolean error = false;
	public String m_sErrMsg = "";

	/**
	 * Framed packet last built by getWriteBuf; writeleave keeps any unsent tail in it.
	 */
	private ByteBuffer sendBuf = null;

	// Xml ans
	private SAXBuilder xmlBuilder = null;
	/**
	 * When non-null, getItem reads child elements of this XML root instead of the parsed tags.
	 */
	private Element xmlRoot = null;

	/**
	 * Staging buffer for the text frame; reused only while it keeps its 16 KB size and the items
	 * fit, otherwise reallocated.
	 */
	private ByteBuffer writeBuf = null;

	/**
	 * Set by pushEnd; more then reports false once the queue runs empty.
	 */
	private boolean multi = false;

	private AxPublish publisher = null;

	private int timeout = 30; // 超时位秒
	private boolean use3rd = true;

	private int code = -1;
	/**
	 * Number of valid bytes in buf; items are written from here on and only buf[0, bufPos) is
	 * sent.
	 */
	private int bufPos = 0;
	private int bufSize = 16 * 1024;
	private byte[] buf = new byte[bufSize];
	/**
	 * While active and convData is non-empty, run and more append it as tag 62 before sending.
	 */
	private boolean convActive = false;
	private String convData = "";
	private boolean loginSess = false;
	private AxCallFunc callFunc = null;
	/**
	 * Time of the last write; isTimedOut measures the timeout from here.
	 */
	private long lastTime = System.currentTimeMillis();
	private byte systemId = 0;
	private short nodeId = 0;
	private boolean headAnswer = false;
	/**
	 * Threshold in milliseconds above which more logs a slow answer; 0 or less turns the log off.
	 */
	private int timeOutLog = 0;
	private String cmd = "";

	private JFixSess subPacket = null;

	public void setSystemId(int i_systemId) {
		systemId = (byte) i_systemId;
	}

	public int getSystemId() {
		return systemId;
	}

	public void setNodeId(int i_nodeId) {
		nodeId = (short) i_nodeId;
	}

	public int getNodeId() {
		return nodeId;
	}

	public void setWTLY(String wtly) {
		this.wtly = wtly;
	}

	public void setUsrId(String usrId) {
		this.usrId = usrId;
	}

	public void setFBDM(String fbdm) {
		this.fbdm = fbdm;
	}

	public void setDestFBDM(String destFBDM) {
		this.destFbdm = destFBDM;
	}

	public void setUserHead(String s) {
		this.userHead = s;
	}

	/** 请求创建数据包头 */
	public boolean createHead(String func) {

		// reset clears the answer queue, flags and multiCount, so a head for a new request never
		// sees answers of the previous one.
		reset();
		headAnswer = false;
		this.sending = false;
		this.body = this.version + separator + this.usrId + separator + this.wtly + separator + this.node + separator + this.fbdm + separator + this.destFbdm
				+ separator + Integer.toString(packId) + separator + this.dlsf + separator + this.userHead;

		// 追加第3方标记
		if (use3rd)
			this.body += separator + "1";
		else
			this.body += separator + "0";

		this.resetBufPos();
		// Restarting at position 0 drops items of the previous packet; e.g. func "100" leaves the
		// buffer holding "35=100" and one SOH byte.
		this.appendBytes((35 + "=" + func + soh).getBytes());
		this.func = func;

		return true;
	}

	/** 回应数据包头 */
	public boolean createAnswer() {

		reset();
		headAnswer = true;
		setEndMark(true);
		setAnsMark(true);
		setMultiMark(false);
		this.answerMode = true;
		this.sending = false;
		this.body = this.version + separator + this.usrId + separator + this.wtly + separator + this.node + separator + this.fbdm + separator + this.destFbdm
				+ separator + Integer.toString(packId) + separator + this.dlsf + separator + this.userHead;

		// 追加第3方标记
		if (use3rd)
			this.body += separator + "1";
		else
			this.body += separator + "0";

		this.resetBufPos();
		this.appendBytes((35 + "=" + this.func + soh).getBytes());

		return true;
	}

	public boolean createAnswerMul() {
		// Incrementing before writing gives each further packet of a multi-packet answer a new tag
		// 55 number.
		multiCount++;
		headAnswer = false;
		setEndMark(false);
		setAnsMark(true);
		setMultiMark(true);
		this.answerMode = true;
		this.sending = false;
		this.body = this.version + separator + this.usrId + separator + this.wtly + separator + this.node + separator + this.fbdm + separator + this.destFbdm
				+ separator + Integer.toString(packId) + separator + this.dlsf + separator + this.userHead;

		// 追加第3方标记
		if (use3rd)
			this.body += separator + "1";
		else
			this.body += separator + "0";

		this.resetBufPos();
		this.appendBytes((35 + "=" + this.func + soh + 55 + "=" + multiCount + soh).getBytes());

		return true;
	}

	public boolean createNextAnswer() {
		headAnswer = false;
		setEndMark(false);
		setAnsMark(true);
		setMultiMark(true);
		this.answerMode = true;
		this.sending = false;
		this.body = this.version + separator + this.usrId + separator + this.wtly + separator + this.node + separator + this.fbdm + separator + this.destFbdm
				+ separator + Integer.toString(packId) + separator + this.dlsf + separator + this.userHead;

		// 追加第3方标记
		if (use3rd)
			this.body += separator + "1";
		else
			this.body += separator + "0";

		this.resetBufPos();
		this.appendBytes((35 + "=" + this.func + soh + 55 + "=" + multiCount + soh).getBytes());
		return true;
	}

	public boolean CreateEndMark() {
		headAnswer = true;
		setEndMark(true);
		setAnsMark(true);
		setMultiMark(true);
		this.answerMode = true;
		this.sending = false;
		// -1 in tag 55 tells the receiver this is the closing packet of the series.
		multiCount = -1;
		this.body = this.version + separator + this.usrId + separator + this.wtly + separator + this.node + separator + this.fbdm + separator + this.destFbdm
				+ separator + Integer.toString(packId) + separator + this.dlsf + separator + this.userHead;

		// 追加第3方标记
		if (use3rd)
			this.body += separator + "1";
		else
			this.body += separator + "0";

		this.resetBufPos();
		this.appendBytes((35 + "=" + this.func + soh + 55 + "=" + multiCount + soh).getBytes());
		return true;
	}

	public boolean createHead(long func) {
		reset();
		headAnswer = false;
		this.sending = false;
		this.body = this.version + separator + this.usrId + separator + this.wtly + separator + this.node + separator + this.fbdm + separator + this.destFbdm
				+ separator + Integer.toString(packId) + separator + this.dlsf + separator + this.userHead;

		// 追加第3方标记
		if (use3rd)
			this.body += separator + "1";
		else
			this.body += separator + "0";

		this.resetBufPos();
		this.appendBytes((35 + "=" + func + soh).getBytes());

		this.func = String.valueOf(func);
		return true;
	}

	/* 追加一个 长整型条目数据到 USIF包 */
	public boolean setLong(long tag, long data) {
		this.appendBytes((tag + "=" + data + soh).getBytes());
		return true;
	}

	/** 追加一个整型数值条目数据到USIF包 */
	public boolean setInt(long tag, int data) {
		this.appendBytes((tag + "=" + data + soh).getBytes());
		return true;
	}

	/** 追加一个 双精度浮点数值条目数据到USIF包 */
	public boolean setDouble(long tag, double data) {
		this.appendBytes((tag + "=" + data + soh).getBytes());

		return true;
	}

	public boolean setString(long tag, String data) {
		// Tags 0 to 9 address header slots; a tag from 10 to 29 is past the last slot and is
		// dropped without effect.
		if (tag < 30) {
			// 小于30的标签替换请求头中对应位置的字段
			String[] sbody = this.body.split("\\" + separator);

			// The rebuilt header gets a separator after every slot, the last included; e.g.
			// setting tag 1 to "A" turns "2.0|99999999|8||…|Java|1" into "2.0|A|8||…|Java|1|".
			if (tag >= 0 && tag < sbody.length) {
				this.body = "";
				sbody[(int) tag] = data;
				for (int i = 0; i < sbody.length; ++i) {
					this.body += sbody[i];
					this.body += separator;
				}
			}
		} else {
			this.appendBytes((tag + "=").getBytes());
			try {
				// Values at tag 30 and above are sent as GBK bytes, so non-ASCII text survives; if
				// GBK were unavailable the value bytes would be skipped while tag and SOH are
				// still written.
				this.appendBytes(data.getBytes("GBK"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			this.appendBytes((soh + "").getBytes());
		}
		return true;
	}

	/* 追加一个一般条目数据到USIF包 */
	public boolean setItem(long tag, String data) {
		return this.setString(tag, data);
	}

	public boolean setPwdItem(long tag, byte[] data) {
		return this.setBuf(tag, data);
	}

	/**
	 * The first call sends the packet and waits up to timeout seconds; later calls only pop the
	 * next queued answer without waiting, so they return false when nothing has arrived yet.
	 */
	public boolean more() {
		byte[] answer = null;
		long useTime = System.currentTimeMillis();

		if (!this.sending) {
			if (this.convData.length() > 0 && this.convActive)
				this.setItem(62, this.convData);

			if (this.write()) {
				if (this.Wait(this.timeout)) {
					if (error) {
						m_sErrMsg = "与服务器通信中断";
						return false;
					}
				} else {
					this.setError(true);
					m_sErrMsg = "等待应答超时. func:" + func + " ";
					return false;
				}
			} else
				return false;
		}

		// Answers are consumed in arrival order; each call parses one packet into the packet
		// fields.
		answer = this.pop();
		if (answer == null)
			return false;

		if (this.timeOutLog > 0) {
			useTime = System.currentTimeMillis() - useTime;
			if (useTime > this.timeOutLog) {
				log.info("fix more too slow." + " use time(ms):" + useTime + " timeout:" + this.timeOutLog + " packid:" + this.getPackId() + " type:"
						+ this.getDataType() + " func:" + func + " cmd:" + this.cmd + this.comm.getHandleInfo());
			}
		}

		this.m_Buffer = answer;
		this.parserData();
		// Once pushEnd has run, taking the last queued packet still parses it but reports false,
		// so a while(more()) loop stops at the closing packet.
		if (multi && answers.size() == 0) {
			return false;
		}
		if (xmlMode) {
			this.SetXmlAns(getItem(2042));
		}

		return true;

	}

	/**
	 * Sends once and waits for the final answer; marking answered afterwards makes pushAnswer
	 * refuse late answers to a plain request.
	 */
	public boolean run() {
		if (this.sending)
			return false;

		if (this.convData.length() > 0 && this.convActive)
			this.setItem(62, this.convData);

		if (!this.write()) {
			this.setError(true);
			m_sErrMsg = "发出请求失败";
			return false;
		}

		boolean result;
		if (!this.Wait(this.timeout)) {
			this.setError(true);
			m_sErrMsg = "等待应答超时";
			result = false;
		} else if (this.error)
			result = false;
		else
			result = true;

		synchronized (this.answers) {
			this.answered = true;
		}
		return result;
	}

	public long getCount() {
		return count;
	}

	public String getErrMsg() {
		// Server text in tag 508 takes precedence over the local message set on send or timeout
		// failures.
		if (haveItem(508)) {
			return getItem(508);
		}
		return m_sErrMsg;
	}

	/**
	 * A local communication error gives -1001; otherwise tag 240 is preferred to tag 507, and 1 is
	 * returned when neither is present.
	 */
	public int getCode() {
		if (error)
			return -1001;

		if (this.haveItem(240))
			return this.getInt(240);
		else if (this.haveItem(507)) {
			return this.getInt(507);
		}
		return 1;
	}

	/* 取返回错误码的类型 1-有错误码(在240或507) 0-无错误码 */
	public int getCodeType() {
		if (this.haveItem(240))
			return 1;
		else if (this.haveItem(507)) {
			return 1;
		}
		return 0;
	}

	/**
	 * Re-parses the i-th queued answer without removing it, unlike pop; an index outside the queue
	 * leaves the current fields unchanged.
	 */
	public boolean go(int i) {
		synchronized (this.answers) {
			if (i >= 0 && i < this.answers.size()) {
				this.m_Buffer = (byte[]) this.answers.get(i);
				this.parserData();
				return true;
			}
		}
		return false;
	}

	public void setTimeOut(int s) {
		timeout = s;
	}

	public void setTimeOutLog(int msec) {
		timeOutLog = msec;
	}

	public int getTimeOutLog() {
		return timeOutLog;
	}

	/**
	 * Setting answered along with error lets a waiter return at once and blocks later pushes to a
	 * plain request.
	 */
	public void setError(boolean error) {
		this.answered = error;
		this.error = error;
	}

	public boolean isAnswer() {
		return answerMode;
	}

	public void setCallFunc(AxCallFunc af) {
		callFunc = af;
	}

	public AxCallFunc getCallFunc() {
		return callFunc;
	}

	public boolean getLoginSess() {
		return loginSess;
	}

	public void setLoginSess(boolean b) {
		loginSess = b;
	}

	public void set3rd(boolean b) {
		use3rd = b;
	}

	private void resetBufPos() {
		bufPos = 0;
	}

	private void appendByte(byte data) {

		buf[bufPos] = data;
		bufPos++;
	}

	private void appendBytes(byte[] data) {
		// Grows to exactly the needed size plus 1024; e.g. length 16384, bufPos 16000 and 500 new
		// bytes give a 17524-byte buffer. reset shrinks it back to bufSize.
		if (data.length + bufPos >= buf.length) {
			byte[] bbuf = new byte[data.length + bufPos + 1024];
			System.arraycopy(buf, 0, bbuf, 0, bufPos);
			buf = bbuf;
		}

		System.arraycopy(data, 0, buf, bufPos, data.length);
		bufPos += data.length;
	}

	private void appendBytes(byte[] data, int size) {
		if (size + bufPos >= buf.length) {
			byte[] bbuf = new byte[size + bufPos + 1024];
			System.arraycopy(buf, 0, bbuf, 0, bufPos);
			buf = bbuf;
		}
		System.arraycopy(data, 0, buf, bufPos, size);
		bufPos += size;
	}

	public JFixSess() {
		writeBuf = ByteBuffer.allocate(16 * 1024);
		writeBuf.order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Only locks acomm while allocating; the connection itself must still be supplied through
	 * setComm before sending.
	 */
	public JFixSess(JAComm acomm) {
		synchronized (acomm) {
			writeBuf = ByteBuffer.allocate(16 * 1024);
			writeBuf.order(ByteOrder.LITTLE_ENDIAN);
		}
	}

	/**
	 * notify wakes one thread blocked in Wait; the callback runs after the lock is released.
	 */
	public boolean setEvent() {
		synchronized (answerLock) {
			this.answered = true;
			answerLock.notify();
		}

		if (callFunc != null) {
			callFunc.onReply(this, this.fixComm);
		}

		return true;
	}

	public byte getPackDef() {
		return this.packDef;
	}

	/* 设置系统包标记 */
	public boolean setSys(boolean b) {
		if (b) {
			sys = true;
			this.packDef |= 2;
		} else {
			// 253 clears only bit 2, leaving the answer, end and multi bits untouched.
			this.packDef &= 253;
			sys = false;
		}

		return true;
	}

	/* 设置应答包标记 */
	public boolean setAnsMark(boolean b) {
		if (b) {
			this.packDef |= 1;
		} else {
			this.packDef &= 254;
		}

		return true;
	}

	/* 取应答包标记 */
	public boolean getAnsMark() {
		if ((this.packDef & 1) > 0)
			return true;
		else
			return false;
	}

	/* 设置会话结束标记 */
	public boolean setEndMark(boolean b) {
		if (b)
			this.packDef |= 0x4;
		else
			this.packDef &= ~0x4;

		return true;
	}

	/* 设置多包标记 */
	public boolean setMultiMark(boolean b) {
		if (b)
			this.packDef |= 0x8;
		else
			this.packDef &= ~0x8;

		return true;
	}

	public boolean setEncode(boolean b) {
		if (b)
			this.encode |= 0x1;
		else
			this.encode &= 0xFE;

		return true;
	}

	public String getFunc() {
		return func;
	}

	/** 初始化, 读取必要的数据 */
	public void parser() {
		this.func = this.getItem("35");
	}

	/** 追加一个数据队(二进制块数据) 大型传送数据块专用 */
	public boolean setBuf(long tag, byte[] data) {
		this.appendBytes((tag + "=").getBytes());
		this.appendBytes(data);
		this.appendBytes((soh + "").getBytes());

		return true;
	}

	public boolean setItemBuf(byte[] data, int dataLen) {
		// Length goes in tag 95 and the raw bytes in tag 96; e.g. 3 bytes produce "95=3", SOH,
		// "96=", the bytes, SOH.
		this.appendBytes((95 + "=" + dataLen + soh + 96 + "=").getBytes());
		this.appendBytes(data, dataLen);
		this.appendByte((byte) soh);

		return true;
	}

	public boolean setItemBuf(byte[] data) {
		this.appendBytes((95 + "=" + data.length + soh + 96 + "=").getBytes());
		this.appendBytes(data);
		this.appendByte((byte) soh);

		return true;
	}

	public byte[] getAnsBuffer(int i) {
		if (i >= 0 && i < this.answers.size()) {
			return (byte[]) this.answers.get(i);
		}
		return null;
	}

	@Override
	public boolean getBoolean(int tag) {
		if (this.getInt(tag) > 0)
			return true;
		else
			return false;
	}

	/** 执行SUSIF包请求功能 */
	public boolean exec() {
		if (this.sending)
			return false;

		if (this.write()) {
			if (!this.Wait(this.timeout)) {
				this.setError(true);
				m_sErrMsg = "等待应答超时";
				return false;
			} else if (this.getError())
				return false;
		} else {
			this.setError(true);
			this.setErrMsg("发出请求失败");
			return false;
		}
		return true;
	}

	public boolean getError() {
		return this.error;
	}

	/** 初始化SUSIF包, 为读多个应答包做准备 */
	public boolean reset() {
		multiCount = 1;
		this.answerMode = false;

		this.error = false;
		this.multi = false;
		this.answered = false;

		count = 0;

		this.sending = false;

		// A buffer grown by appendBytes is replaced by a fresh default-size one.
		if (this.buf.length != bufSize) {
			buf = new byte[bufSize];
		}

		synchronized (this.answers) {
			this.answers.clear();
		}

		return true;
	}

	/** 批量请求时已收到的应答数 */
	public int getAnsSize() {
		return this.answers.size();
	}

	/**
	 * Sends without waiting; answers arrive later through the queue and callFunc.
	 */
	public boolean asyncMore() {
		if (this.sending)
			return false;

		if (this.write())
			return true;

		return false;
	}

	/**
	 * Never times out once answered; otherwise timeout seconds from the last write, e.g. 30 gives
	 * 30000 ms.
	 */
	private boolean isTimedOut() {

		synchronized (answers) {
			if (this.answered)
				return false;
		}

		if ((System.currentTimeMillis() - lastTime) >= (timeout * 1000)) {
			return true;
		}
		return false;
	}

	public boolean write() {
		if (this.sending) {
			this.setError(true);
			m_sErrMsg = "发送请求数据失败,禁止重发";
			return false;
		}

		if (this.isDead()) {
			this.setError(true);
			m_sErrMsg = "发送请求数据失败,连接未就绪";
			return false;
		}

		// Marked before handing off, so a failed send still counts as sent and must be followed by
		// a create method before retrying.
		this.sending = true;
		lastTime = System.currentTimeMillis();
		boolean res = this.comm.writeSess(this);
		if (!res) {
			this.setError(true);
			m_sErrMsg = "发送请求数据失败";
		}
		// The system bit applies to a single send; later sends go out as ordinary packets unless
		// setSys(true) is called again.
		this.setSys(false);
		return res;
	}

	public ByteBuffer getWriteBuf() {
		String body = "";

		body += "8=";
		body += this.body;
		body += soh;

		int bLen = 16 * 1024;
		// 15872 is 16384 minus the 512 bytes kept for the header string; a larger item buffer
		// forces a new staging buffer of its length plus 512.
		if (writeBuf.capacity() != 16 * 1024 || buf.length > 15872)
			writeBuf = null;

		if (writeBuf == null) {
			// 预加512
			if (buf.length + 512 > bLen)
				bLen = buf.length + 512;

			writeBuf = ByteBuffer.allocate(bLen);
			writeBuf.order(ByteOrder.LITTLE_ENDIAN);
		}
		writeBuf.clear();

		writeBuf.put(body.getBytes());
		writeBuf.put(buf, 0, bufPos);
		writeBuf.flip();

		int sndLen = bLen + 10;
		byte[] sDatas = new byte[writeBuf.limit()];
		writeBuf.get(sDatas);
		// The short header's length field holds at most 0xFFFF; a longer frame is refused here,
		// before the cipher is used.
		if (!this.comm.isExtendedHead() && sDatas.length + this.comm.getPacketHeadLen() > 0xFFFF)
			throw new IllegalArgumentException("报文长度超出包头上限:" + sDatas.length);

		// Only non-system packets are logged; tag 598 values are replaced by *** so passwords
		// never reach the debug log.
		if (((packDef >> 1) & 1) <= 0) {
			String tType = "req";

			if (this.getDataType() == 3)
				tType = "pub";
			if (this.getDataType() == 2)
				tType = "sub";

			try {

				String udata = new String(sDatas, "GBK");
				udata = udata.replaceAll("" + soh, "#");
				// 日志中隐藏密码
				udata = udata.replaceAll("#598=[^#]*", "#598=***");
				log.debug("fix snd:" + tType + " packid:" + this.getPackId() + " type:" + this.getDataType() + " body:"
						+ udata + this.comm.getHandleInfo());
			} catch (UnsupportedEncodingException e) {
				log.debug("fix req packid<:" + this.getPackId() + " type:" + this.getDataType() + " body:"
						+ new String(sDatas).replaceAll(soh + "598=[^" + soh + "]*", soh + "598=***")
						+ this.comm.getHandleInfo());
			}
		}

		// When taken, the payload is replaced by comm.encrypt's result and encode bit 1 is set. The bit
		// is never cleared in this class.
		if (this.comm.hasCipher()) {
			sDatas = this.comm.encrypt(sDatas);
			setEncode(true);
		}

		// The short header is 12 bytes: 2-byte length, packId, dataType, encode, packDef and three
		// zero bytes.
		if (!this.comm.isExtendedHead()) {
			// The length fits in 16 bits (checked above); the cast keeps them all.
			short tLen = (short) (sDatas.length + this.comm.getPacketHeadLen());

			sendBuf = ByteBuffer.allocate(sndLen);
			sendBuf.order(ByteOrder.LITTLE_ENDIAN);
			sendBuf.putShort(tLen);
			sendBuf.putInt(packId);
			sendBuf.put(dataType);
			sendBuf.put(encode);
			sendBuf.put(packDef);
			sendBuf.put((byte) 0);
			sendBuf.put((byte) 0);
			sendBuf.put((byte) 0);
		} else {
			// The extended header is 20 bytes with a 4-byte length after two zero bytes, and it
			// carries systemId and nodeId.
			int tLen = sDatas.length + this.comm.getPacketHeadLen();

			sendBuf = ByteBuffer.allocate(sndLen);
			sendBuf.order(ByteOrder.LITTLE_ENDIAN);

			sendBuf.put((byte) 0);
			sendBuf.put((byte) 0);
			sendBuf.putInt(tLen);
			sendBuf.putInt(packId);
			sendBuf.put(dataType);
			sendBuf.put(encode);
			sendBuf.put(packDef);
			sendBuf.put((byte) 0);
			sendBuf.put((byte) 0);
			sendBuf.put(systemId);
			sendBuf.putShort(nodeId);
			sendBuf.put((byte) 0);
			sendBuf.put((byte) 0);
		}

		sendBuf.put(sDatas);
		sendBuf.flip();

		return sendBuf;
	}

	public boolean isDead() {
		if (comm == null)
			return true;
		else
			return comm.isDead();
	}

	public void clearSndBuf() {
		sendBuf.clear();
	}

	/**
	 * After a partial write, compact moves the unsent bytes to the front so the next write
	 * continues from them.
	 */
	public void writeleave() {
		if (sendBuf == null)
			return;
		if (sendBuf.hasRemaining()) {
			log.info("write remaind. func:" + func + " packid:" + this.packId);
			sendBuf.compact();

		} else {
			sendBuf.clear();
		}
	}

	boolean clearAnswers() {
		synchronized (this.answers) {
			this.answered = false;
			count = 0;
			this.answers.clear();
		}
		return true;
	}

	boolean pushAnswer(byte[] data) {
		synchronized (this.answers) {
			// Only plain requests (dataType 0) refuse packets after the final answer; subscription
			// and publish types keep queuing them.
			if (this.answered && dataType == 0) {
				try {
					log.info("req push fail.( had answerd ) packid:"
							+ this.getPackId()
							+ " func:"
							+ func
							+ " type:"
							+ this.getDataType()
							+ " body:"
							+ new String(data,
									"GBK"));
				} catch (UnsupportedEncodingException e) {
					log.info("req push fail.( had answerd ) packid:"
							+ this.getPackId()
							+ " func:"
							+ func
							+ " type:" + this.getDataType());
				}
				return false;
			}
			count++;
			this.answers.add(data);
		}
		return true;
	}

	/**
	 * The received data is wrapped in its own session so publish handlers get parsed fields
	 * without touching this request's state.
	 */
	void parseSubPacket(byte[] data) {
		subPacket = new JFixSess();
		subPacket.init(data);
		subPacket.parserData();
	}

	/**
	 * Handler calls over 2 ms are logged because they run on the thread that delivers data.
	 */
	boolean callPublish() {
		if (publisher != null) {
			long useTime = System.currentTimeMillis();
			publisher.OnRecvData(subPacket);
			useTime = System.currentTimeMillis() - useTime;
			if (useTime > 2) {
				log.info("call publish func slow:" + useTime + " func:" + func + " type:" + this.comm.getMgrSvcName());
			}
			return true;
		}
		return false;
	}

	/**
	 * Queues the closing packet without counting it and sets multi, which changes how more reports
	 * the end.
	 */
	boolean pushEnd(byte[] data) {
		synchronized (this.answers) {
			if (this.answered && dataType == 0) {
				try {
					log.info("req push_end fail.( had answerd end ) packid:"
							+ this.getPackId()
							+ " func:"
							+ func
							+ " type:"
							+ this.getDataType()
							+ " body:"
							+ new String(data,
									"GBK"));
				} catch (UnsupportedEncodingException e) {
					log.info("req push_end fail.( had answerd end ) packid:"
							+ this.getPackId()
							+ " func:"
							+ func
							+ " type:" + this.getDataType());
				}
				return false;
			}
			this.answers.add(data);
			multi = true;
		}

		return true;
	}

	public byte[] pop() {
		synchronized (this.answers) {
			if (this.answers.size() > 0) {
				return (byte[]) this.answers.remove(0);
			}
		}
		return null;
	}

	/**
	 * Returns at once if answers are queued or the request is answered; otherwise it waits on
	 * answerLock. timeout is in seconds, and 0 or below waits with no limit. The result is the
	 * answered flag, so an interrupt or an elapsed wait returns true only if setEvent or
	 * setError(true) ran.
	 */
	public boolean Wait(int timeout) {
		try {

			// Queued answers count as ready before locking answerLock, so answers pushed before
			// the wait are not missed.
			synchronized (this.answers) {
				if (this.answers.size() > 0)
					return true;
			}

			synchronized (answerLock) {
				if (this.answered)
					return true;
				if (timeout <= 0)
					answerLock.wait();
				else
					answerLock.wait(timeout * 1000);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return this.answered;
	}

	public boolean SetXmlAns(String xmlData) {

		// Cleared first so a failed parse falls back to reading parsed tags instead of a stale XML
		// tree.
		xmlRoot = null;
		ByteArrayInputStream data = null;

		try {
			data = new ByteArrayInputStream(xmlData.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return false;
		}

		Document doc = null;
		try {
			if (xmlBuilder == null) {
				xmlBuilder = new SAXBuilder();
				// 禁止解析外部实体
				xmlBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			doc = xmlBuilder.build(data);
		} catch (Exception e) {
			return false;
		}

		xmlRoot = doc.getRootElement();
		if (xmlRoot == null)
			return false;

		return true;
	}

	@Override
	public String getItem(String tag) {
		String result = "";
		Element child = null;

		if (xmlRoot == null) {
			return this.getItemData(tag);
		}

		// Missing child elements yield an empty string, as missing tags do for numeric getters.
		child = xmlRoot.getChild(tag);
		if (child == null)
			return result;
		else
			return child.getText();
	}

	/**
	 * Missing or non-numeric values give 0 instead of an exception.
	 */
	public long getLong(String tag) {
		try {
			return Long.parseLong(getItem(tag));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public int getInt(String tag) {
		try {
			return Integer.parseInt(getItem(tag));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public int subscibeByCustomer(String customer, String pwd, AxPublish publisher) {
		final int func = 190101;
		final int tagCustomer = 605;
		final int tagPwd = 598;
		final int tagErrorId = 507;
		final int tagErrorDesc = 508;
		final int tagFlag = 781;

		if (customer.length() <= 0) {
			this.code = -1;
			this.m_sErrMsg = "客户号为空";
			return this.code;
		}

		if (comm == null) {
			this.code = -2;
			this.m_sErrMsg = "连接无效";
			return this.code;
		}

		// The customer and password check runs on a separate session from comm, so this session's
		// buffer keeps its own request.
		JFixSess req = comm.NewFixSess();
		req.setSystemId(this.systemId);
		req.setNodeId(this.nodeId);
		req.createHead(func);
		req.setItem(tagCustomer, customer);
		req.setBuf(tagPwd, JFixComm.PwdEncode(pwd.getBytes()));
		req.setItem(tagFlag, "0");
		req.more();

		// Only a positive tag 507 counts as success; 0 or a negative value is returned with the
		// tag 508 text.
		if (req.getLong(tagErrorId) <= 0) {
			this.code = req.getInt(tagErrorId);
			this.m_sErrMsg = req.getItem(tagErrorDesc);

			return this.code;
		}

		// 使用通配符方式建立订阅
		final String routePath = "range(" + tagCustomer + ":" + customer + ")";

		this.subsIdIndex = 0;
		this.publisher = publisher;
		this.dataType = 2;
		// Tag 220 is appended to whatever this session's buffer already holds; no head is created
		// here.
		this.setItem(220, routePath);
		// Keeps reading answers while tag 507 is positive; when more fails the subscription index
		// is returned.
		do {
			if (!this.more()) {
				if (!this.error)
					this.setErrMsg(this.getItem(tagErrorDesc));
				return this.subsIdIndex;
			}
		} while (this.getInt(tagErrorId) > 0);

		return this.getInt(tagErrorId);
	}

	public int subscibeByKHH(String khh, String pwd, AxPublish publisher) {
		final int func = 610301;
		final int tagCustomer = 605;
		final int tagPwd = 598;
		final int tagErrorId = 507;
		final int tagErrorDesc = 508;
		final int tagFlag = 781;

		if (khh.length() <= 0) {
			this.code = -1;
			this.m_sErrMsg = "客户号为空";
			return this.code;
		}

		if (comm == null) {
			this.code = -2;
			this.m_sErrMsg = "连接无效";
			return this.code;
		}

		JFixSess req = comm.NewFixSess();
		req.setSystemId(this.systemId);
		req.setNodeId(this.nodeId);
		req.createHead(func);
		req.setItem(tagCustomer, khh);
		// Unlike the customer variant, the password goes as a GBK string item and the flag is "2".
		req.setItem(tagPwd, pwd);
		req.setItem(tagFlag, "2");
		req.more();

		if (req.getLong(tagErrorId) <= 0) {
			this.code = req.getInt(tagErrorId);
			this.m_sErrMsg = req.getItem(tagErrorDesc);

			return this.code;
		}

		// 使用通配符方式建立订阅
		final String routePath = "range(" + tagCustomer + ":" + khh + ")";

		this.subsIdIndex = 0;
		this.publisher = publisher;
		this.dataType = 2;
		this.setItem(220, routePath);
		do {
			if (!this.more()) {
				this.setErrMsg(this.getItem(tagErrorDesc));
				return this.subsIdIndex;
			}
		} while (this.getInt(tagErrorId) > 0);

		return this.getInt(tagErrorId);
	}

	public int subscibe(String routePath, AxPublish publisher) {

		if (this.comm == null) {
			this.m_sErrMsg = "订阅失败,连接未就绪.";
			return -2;
		}

		// Subscriptions are refused when the connection reports its third-party flag.
		if (this.comm.get3rd()) {
			this.m_sErrMsg = "订阅失败,被系统禁用.";
			return -1;
		}

		this.subsIdIndex = 0;
		this.publisher = publisher;
		this.dataType = 2;
		this.setItem(220, routePath);
		do {
			if (!this.more()) {
				return this.subsIdIndex;
			}
		} while (this.getLong(507) > 0);

		// Reached when an answer carries tag 507 of 0 or below.
		return 0;
	}

	public boolean unSubscibe(int subsIdIndex) {

		// The subscription to cancel is looked up by the index returned from a subscribe call.
		JFixSess session = this.comm.findSubsSess(subsIdIndex);

		if (session == null)
			return false;
		else {
			this.subsId = session.subsId;
			this.createHead(session.func);
			this.setItem(246, session.routePath);
			this.setItem(384, session.subsId);

			// Data type 9 marks the cancel; the loop drains every answer and the result ignores
			// their content.
			this.dataType = 9;
			while (this.more())
				;
		}

		return true;
	}

	/**
	 * Data type 3 marks a publication; it is sent without waiting for an answer.
	 */
	public boolean publish() {
		this.dataType = 3;
		return this.write();
	}

	public String getSubsId() {
		return this.subsId;
	}

	public void setComm(JAComm acomm) {
		this.comm = acomm;
	}

	public void setFixComm(JFixComm afixcomm) {
		this.fixComm = afixcomm;
	}

	public JFixComm getFixComm() {
		return fixComm;
	}

	public String getNode() {

		return this.node;
	}

	public void setNode(String n) {
		this.node = n;
	}

	public int getDataType() {
		return this.dataType;
	}

	public void setDataType(int type) {
		this.dataType = (byte) type;
	}

	public void setSubsId(String subsId) {
		this.subsId = subsId;
	}

	public void setRoutePath(String routePath) {
		this.routePath = routePath;
	}

	public void setErrMsg(String sMsg) {
		this.m_sErrMsg = sMsg;
	}

	public void setSubsIdIndex(int n) {
		this.subsIdIndex = n;
	}

	public int getSubsIdIndex() {
		return this.subsIdIndex;
	}

	public int getPackId() {
		return packId;
	}

	void setPackId(int n) {
		this.packId = n;
	}

	boolean isSys() {
		return sys;
	}

	void setVersion(String ver) {
		this.version = ver;
	}

	public void setDLSF(int dlsf) {
		this.dlsf = dlsf;
	}

	public void setXml(boolean b) {
		this.xmlMode = b;
	}

	public boolean beginConv() {
		this.convData = "";
		this.convActive = true;
		// Data types 10, 8 and 11 mark the start, continuation and end of a conversation; the
		// matching data is sent as tag 62 by run and more.
		this.dataType = 10;

		return false;
	}

	public boolean continueConv(String data) {
		this.dataType = 8;
		this.convData = data;
		this.convActive = true;

		return true;
	}

	public boolean endConv(String data) {
		this.dataType = 11;
		this.convData = data;
		this.convActive = true;

		// func must hold digits or parseInt throws; createHead's reset leaves convData and
		// convActive, so the final request still carries tag 62.
		createHead(Integer.parseInt(this.func));
		// Keeps the code and message of the last answer; false is returned when that code is
		// negative.
		while (this.more()) {
			this.m_sErrMsg = this.getItem(508);
			this.code = this.getInt(507);
		}

		if (this.code < 0)
			return false;

		return true;
	}

	/**
	 * Builds a complete function 101 request with the command in tag 254.
	 */
	public void setCmd(String cmd) {
		this.createHead(101);
		this.setItem(254, cmd);
		this.cmd = cmd;
	}

	public boolean isMulti() {
		return multi;
	}

	/**
	 * Only sessions with a callback time out here; setError marks the request answered, so the
	 * callback fires at most once for it.
	 */
	public boolean checkTimeOut() {
		if (isTimedOut() && callFunc != null) {
			this.setError(true);
			m_sErrMsg = "应答超时";
			setEvent();

			return true;
		}

		return false;
	}

}
