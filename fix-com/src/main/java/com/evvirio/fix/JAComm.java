package com.evvirio.fix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLSocket;

import lombok.SneakyThrows;

import org.apache.commons.ssl.KeyMaterial;
import org.apache.commons.ssl.SSLClient;
import org.apache.commons.ssl.TrustMaterial;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import unnamed.CommTimerTask;
import unnamed.ReconnectThread;

public class JAComm implements Runnable {
    private static final Logger LOG = Logger.getLogger(com.evvirio.fix.JAComm.class);
    private static HashMap LOCKS = new HashMap();
    private HashMap pendingSess = new HashMap();
    private HashMap subsSess = new HashMap();
    private HashMap resubSess = new HashMap();
    private boolean running = false;
    private boolean authed = false;
    private boolean connected = false;
    private ByteBuffer bodyBuf = ByteBuffer.allocate(8192);
    private ByteBuffer headBuf = ByteBuffer.allocate(12);
    private SocketChannel channel = null;
    private SSLSocket sslSocket = null;
    private boolean useSsl = false;
    private String errMsg = "";
    private String host = "";
    private String localIp = "";
    private int port;
    private Integer packIdCounter = new Integer(0);
    private Integer refCount = Integer.valueOf(1);
    private final Object refLock = new Object();
    private String addr = "";
    private Thread authThread = null;
    private static HashMap commCache = new HashMap();
    private String certFile = "";
    private String certPwd = "";
    private boolean mgrFlag = false;
    private PrivateKey privateKey = null;
    private Certificate clientCert = null;
    private HashMap trustedCerts = new HashMap();
    private Certificate serverCert = null;
    private static Random rnd = null;
    private static char[] charset = null;
    private static Object lockObj = new Object();
    private String appName = "java";
    private String appVer = "1.0.0.1";
    private String cipherName = "rc4";
    private String extra = "";
    private String user = "testuser";
    private String mgrSvc = "";
    private String pwd = "testpwd";
    private String sessKey = "";
    private Integer subsIdCounter = Integer.valueOf(0);
    private String sslProto = "";
    private boolean is3rd = true;
    private Vector certPaths = new Vector();

    private Vector linkAddrs = new Vector();
    private Vector fixComms = new Vector();
    private SAXBuilder saxBuilder = new SAXBuilder();
    private Cipher encCipher = null;
    private Cipher decCipher = null;
    private boolean checkCert = true;
    private Timer resubTimer = null;
    private TimerTask resubTask = null;
    private boolean certAuthed = false;
    private int keepAlive = 5;
    private String loginRet = "";
    private String keyComm = "";
    private int index = 0;
    private static int indexCounter = 0;
    private int timerState = 0;
    private Object chanLock = new Object();
    private String handleInfo;
    private int heartBeat = 15;
    private short headLen = 12;
    private boolean extendedHead = false;

    private HashMap regSvcs = new HashMap();
    private HashMap timerRegSvcs = new HashMap();

    public boolean addRegSvc(AxRegSvc reg, boolean issub) {
        if (!issub) {
            synchronized (this.regSvcs) {
                this.regSvcs.put(reg.m_sFunc, reg);
            }
        } else {
            synchronized (this.timerRegSvcs) {
                this.timerRegSvcs.put(reg.m_sFunc, reg);
            }
        }
        return true;
    }

    public boolean removeRegSvc(String usCode, boolean issub) {
        if (!issub) {
            synchronized (this.regSvcs) {
                if (this.regSvcs.remove(usCode) == null) {
                    LOG.error("removeRegSvc fail. func:" + usCode);
                }
            }
        } else {
            synchronized (this.timerRegSvcs) {
                if (this.timerRegSvcs.remove(usCode) == null) {
                    LOG.error("removeRegSvc timer fail. func:" + usCode);
                }
            }
        }
        return true;
    }

    public short getPacketHeadLen() {
        return this.headLen;
    }

    void setExtendedHead(boolean value) {
        this.extendedHead = value;
        if (this.extendedHead) {
            this.headLen = 20;
        } else {
            this.headLen = 12;
        }
        this.headBuf = ByteBuffer.allocate(this.headLen);
    }

    boolean isExtendedHead() {
        return this.extendedHead;
    }

    public void setIndex(int value) {
        this.index = value;
    }

    public static int getCommNum() {
        synchronized (commCache) {
            return commCache.size();
        }
    }

    public void setFixComm(JFixComm fixcomm) {
        if (fixcomm == null) {
            return;
        }
        boolean isHas = false;
        synchronized (this.fixComms) {
            for (int i = 0; i < this.fixComms.size(); i++) {
                if (this.fixComms.get(i) == fixcomm) {
                    isHas = true;
                    break;
                }
            }
            if (!isHas) {
                this.fixComms.add(fixcomm);
            }
        }
    }

    public void removeFixComm(JFixComm fixcomm) {
        if (fixcomm == null) {
            return;
        }
        synchronized (this.fixComms) {
            for (int i = 0; i < this.fixComms.size(); i++) {
                if (this.fixComms.get(i) == fixcomm) {
                    this.fixComms.remove(i);
                    return;
                }
            }
        }
    }

    public void setKeyComm(String value) {
        this.keyComm = value;
    }

    public String getKeyComm() {
        return this.keyComm;
    }

    public static final String randomString(int length) {
        if (length < 1) {
            return null;
        }

        if (rnd == null) {
            synchronized (lockObj) {
                if (rnd == null) {
                    rnd = new SecureRandom();
                    charset = "0123456789abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
                }
            }
        }
        char[] randomBuffer = new char[length];
        for (int i = 0; i < randomBuffer.length; i++) {
            randomBuffer[i] = charset[rnd.nextInt(71)];
        }
        return new String(randomBuffer);
    }

    public void start() {
        Thread td = new Thread(this);
        try {
            td.start();
        } catch (Exception e) {
            LOG.warn(e, e);
        }
    }

    public String getMgrSvcName() {
        return this.mgrSvc;
    }

    public void setMgrSvcName(String value) {
        this.mgrFlag = true;
        this.mgrSvc = value;
    }

    public String getLoginRet() {
        return this.loginRet;
    }

    public boolean commProcMgr() {
        boolean ret = false;
        this.loginRet = "";
        String cmd = "Login -s" + this.mgrSvc + " -u" + this.user + " -p" + this.pwd;

        JFixSess sess = NewFixSess();
        sess.setTimeOut(10);
        sess.setCmd(cmd);
        sess.setLoginSess(true);

        while (sess.more()) {
            if (sess.getInt(507) <= 0) {
                setErrMsg(sess.getItem(508) + "(" + this.mgrSvc + ")");
                return false;
            }

            String[] svs = sess.getItem(383).split("\\.");
            if (svs.length < 1) {
                setErrMsg("Token error." + sess.getItem(383) + "(" + this.mgrSvc + ")");
                return false;
            }

            if (!svs[0].equals(this.mgrSvc)) {
                setErrMsg("服务名大小写错误,请删除后重新加入.(" + svs[0] + ")" + "(" + this.mgrSvc + ")");
                return false;
            }

            ret = true;

            if (sess.getInt(511) > 0) {
                this.loginRet = ("最近一次补丁升级失败，请检查后重新安装补丁！(" + this.mgrSvc + ")");
                setErrMsg(this.loginRet);
            }
        }
        if (ret) {
            this.authed = true;
        }

        return ret;
    }

    public boolean commAuth() {
        boolean ret = false;
        JFixSess sess = NewFixSess();
        sess.createHead(9L);
        sess.setItem(235L, "NORSA");
        sess.setItem(230L, "1.0");
        sess.setSys(true);
        while (sess.more()) {
            if (sess.getLong(240) > 0L) {
                ret = true;
            } else {
                setErrMsg(sess.getItem(241));
            }
        }

        this.authed = true;

        return ret;
    }

    String sign(byte[] value)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(this.privateKey);
        sig.update(value);
        byte[] realSig = sig.sign();
        return new String(Base64.encode(realSig));
    }

    byte[] rsaEncrypt(byte[] indatas)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        int blockSize = 110;
        int textSize = indatas.length;
        Cipher ci = Cipher.getInstance("RSA");
        ci.init(Cipher.ENCRYPT_MODE, this.serverCert.getPublicKey());

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        do {
            int theSize = Math.min(textSize, blockSize);
            byte[] temp = ci.doFinal(indatas, indatas.length - textSize, theSize);
            bo.write(temp);
            textSize -= theSize;
        } while (textSize != 0);

        return bo.toByteArray();
    }

    byte[] rsaDecrypt(byte[] outdatas)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        int blockSize = 128;
        if (outdatas.length % blockSize != 0) {
            return null;
        }

        Cipher ci = Cipher.getInstance("RSA");
        ci.init(Cipher.DECRYPT_MODE, this.privateKey);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        for (int i = 0; i < outdatas.length / blockSize; i++) {
            byte[] temp = ci.doFinal(outdatas, i * blockSize, blockSize);
            bo.write(temp);
        }
        return bo.toByteArray();
    }

    String join(String src, String append) {
        if (src.length() == 0) {
            return append;
        }

        return src + "|" + append;
    }

    public String getErrMsg() {
        return this.errMsg;
    }

    public boolean commAuth_ssl() {
        String src = "";
        src = join(join(src, "jfixapi"), "jfixapi");
        src = join(src, this.appName);
        src = join(src, this.appVer);
        src = join(src, this.cipherName);

        src = join(src, this.extra);
        src = join(src, this.user);
        src = join(src, this.pwd);
        src = join(src, this.localIp);
        src = join(src, randomString(16));
        src = join(src, String.valueOf(new Date().getTime() / 1000L));
        src = join(src, "jfix");

        JFixSess sess = NewFixSess();
        sess.createHead(27L);
        sess.setItem(245L, src);
        sess.setSys(true);
        while (sess.more()) {
            if (sess.getLong(240) <= 0L) {
                setErrMsg(sess.getItem(241));
                return false;
            }
        }
        if (sess.getCode() <= 0) {
            return false;
        }

        this.authed = true;
        LOG.info("连接ssl服务器成功." + getHandleInfo());
        return true;
    }

    public String getHandleInfo() {
        return this.handleInfo;
    }

    public void initHandleInfo() {
        String prefix = " [localport: ";
        String info;
        if (this.channel != null) {
            info = prefix + this.channel.socket().getLocalPort();
            info += " remote:" + this.channel.socket().getRemoteSocketAddress().toString();
            if (this.mgrSvc.length() > 0) {
                info += " mgrsvc:" + this.mgrSvc;
            }
        } else {
            if (this.sslSocket != null) {
                info = prefix + this.sslSocket.getLocalPort();
                info += " sslremote:" + this.sslSocket.getRemoteSocketAddress().toString();
                if (this.mgrSvc.length() > 0) {
                    info += " mgrsvc:" + this.mgrSvc;
                }
            } else {
                info = prefix + "(null)";
            }
        }
        this.handleInfo = info + "]";
    }

    public boolean commAuth_Cert() {
        boolean ret = false;
        try {
            String src = randomString(16);
            src += "|" + new Date().getTime() / 1000L;
            JFixSess sess = NewFixSess();
            sess.createHead(25L);
            sess.setItemBuf(this.clientCert.getEncoded());
            sess.setInt(392L, 1);

            sess.setItem(394L, src);
            sess.setItem(393L, sign(src.getBytes()));
            sess.setSys(true);

            while (sess.more()) {
                if (sess.getLong(240) <= 0L) {
                    setErrMsg(sess.getItem(241));
                    return false;
                }

                // reply: "ver|time|tolerance;" followed by the server certificate bytes
                byte[] plain = rsaDecrypt(sess.getItemBuf());
                int pos = 0;
                while ((pos < plain.length) && (plain[pos] != ';')) {
                    pos++;
                }
                String[] svs = new String(plain, 0, pos).split("\\|");
                int nTime = Integer.parseInt(svs[2]);
                long sTime = Integer.parseInt(svs[1]) - new Date().getTime() / 1000L;
                if ((Math.abs(sTime) > nTime) && (nTime > 0)) {
                    String msg = "通信认证时,时间校验错误!";
                    if (sTime > 0L) {
                        msg += "慢了" + sTime + "秒";
                    } else {
                        msg += "快了" + sTime + "秒";
                    }

                    setErrMsg(msg);
                    return false;
                }

                pos++;
                byte[] cert = new byte[plain.length - pos];
                System.arraycopy(plain, pos, cert, 0, plain.length - pos);

                CertificateFactory fact = CertificateFactory.getInstance("X.509");
                ByteArrayInputStream str = new ByteArrayInputStream(cert);
                this.serverCert = fact.generateCertificate(str);
                str.close();
                X509Certificate x509 = (X509Certificate) this.serverCert;
                Principal ca = x509.getIssuerDN();
                X509Certificate caCert = (X509Certificate) this.trustedCerts.get(ca.getName());
                if (caCert == null) {
                    setErrMsg("服务器证书不在信任列表.");
                    return false;
                }
                this.serverCert.verify(caCert.getPublicKey());
            }

            if (sess.getCode() < 0) {
                setErrMsg(sess.getErrMsg());
                return false;
            }

            ret = true;

            src = "";
            src = join(join(src, "jfixapi"), "jfixapi");
            src = join(src, this.appName);
            src = join(src, this.appVer);
            src = join(src, cipherName);

            src = join(src, this.extra);
            src = join(src, this.user);
            src = join(src, this.pwd);
            src = join(src, this.localIp);
            src = join(src, randomString(16));
            src = join(src, String.valueOf(new Date().getTime() / 1000L));
            src = join(src, "jfix");

            JFixSess sess2 = NewFixSess();
            sess2.createHead(26L);
            byte[] dataBuf = rsaEncrypt(src.getBytes());
            sess2.setItemBuf(dataBuf);
            sess2.setItem(393L, sign(dataBuf));
            sess2.setSys(true);

            while (sess2.more()) {
                if (sess2.getLong(240) <= 0L) {
                    setErrMsg(sess2.getItem(241));
                    return false;
                }

                src = new String(rsaDecrypt(sess2.getItemBuf()));
                String[] infos = src.split("\\|");
                if (infos.length < 7) {
                    setErrMsg("握手认证2应答数据不全");
                    return false;
                }
                this.sessKey = infos[5];
                this.cipherName = infos[4].toUpperCase();
                this.encCipher = Cipher.getInstance(this.cipherName);
                SecretKeySpec keySpec = new SecretKeySpec(this.sessKey.getBytes(), this.cipherName);
                this.encCipher.init(Cipher.ENCRYPT_MODE, keySpec);

                this.decCipher = Cipher.getInstance(this.cipherName);
                this.decCipher.init(Cipher.DECRYPT_MODE, keySpec);
            }
        } catch (Exception e) {
            e.printStackTrace();
            setErrMsg(e.getMessage());
            return false;
        }

        this.certAuthed = true;
        this.authed = true;

        return ret;
    }


    private static boolean isCertValid(Date valDate, Certificate cer) {
        boolean value = true;
        try {
            X509Certificate c = (X509Certificate) cer;
            c.checkValidity(valDate);
        } catch (Exception e) {
            LOG.warn(e, e);
            value = false;
        }
        return value;
    }

    public boolean connect(String address, boolean quiet) {
        this.certAuthed = false;
        if (this.certFile.length() > 0) {
            try {
                this.trustedCerts.clear();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                FileInputStream inputStream = new FileInputStream(this.certFile);
                ks.load(inputStream, this.certPwd.toCharArray());
                inputStream.close();
                Enumeration aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    String keyAlias = (String) aliases.nextElement();

                    if (ks.isKeyEntry(keyAlias)) {
                        this.privateKey = (PrivateKey) ks.getKey(keyAlias, this.certPwd.toCharArray());
                        this.clientCert = ks.getCertificate(keyAlias);
                        X509Certificate x509Cer = (X509Certificate) this.clientCert;
                        byte[] asc = x509Cer.getExtensionValue("2.16.840.1.113730.1.13");
                        String txt = new String(asc, 4, asc.length - 4);
                        if ((txt.compareTo("3") != 0) & (txt.compareTo("apexsoft") != 0)) {
                            setErrMsg("客户端证书有错误！要求外围证书类型。");
                            return false;
                        }
                        if (txt.compareTo("apexsoft") == 0)
                            this.is3rd = false;
                        else {
                            this.is3rd = true;
                        }
                        Principal subject = x509Cer.getSubjectDN();
                        int nPos = subject.getName().indexOf("CN=" + this.appName);
                        if (nPos < 0) {
                            setErrMsg("客户端证书有错误！证书使用者不正确");
                            return false;
                        }
                        Certificate[] certPath = ks.getCertificateChain(keyAlias);
                        for (int i = 0; i < certPath.length; i++) {
                            if (certPath[i] != this.clientCert) {
                                X509Certificate c = (X509Certificate) certPath[i];
                                Principal ca = c.getSubjectDN();
                                this.trustedCerts.put(ca.getName(), certPath[i]);
                            }
                            if (!isCertValid(new Date(), certPath[i]) || !isCertValid(new Date(), this.clientCert)) {
                                setErrMsg("客户端证书有错误！证书过期");
                                return false;
                            }
                        }
                    }
                }

                for (int i = 0; i < this.certPaths.size(); i++) {
                    CertificateFactory fact = CertificateFactory.getInstance("X.509");
                    FileInputStream str = new FileInputStream((String) this.certPaths.get(i));
                    Certificate trustCert = fact.generateCertificate(str);
                    if (!isCertValid(new Date(), trustCert)) {
                        setErrMsg("信任证书有错误！证书过期");
                        return false;
                    }
                    X509Certificate c = (X509Certificate) trustCert;
                    Principal ca = c.getSubjectDN();
                    this.trustedCerts.put(ca.getName(), trustCert);
                    str.close();
                }
            } catch (Exception e) {
                setErrMsg(e.getMessage());
                return false;
            }
        }
        this.connected = false;
        this.authed = false;
        CloseSocket();

        // address format: host@port/protocol
        String[] svs = address.split("@");
        if (svs.length != 2) {
            setErrMsg("连接串格式不正确:" + address);
            return false;
        }

        String[] svs2 = svs[1].split("/");
        if (svs2.length != 2) {
            setErrMsg("连接串格式不正确:" + address);
            return false;
        }

        this.host = svs[0];
        this.port = Integer.parseInt(svs2[0]);
        try {
            if (this.useSsl) {
                SSLClient sc = new SSLClient();
                Iterator tIter = this.trustedCerts.values().iterator();
                while (tIter.hasNext()) {
                    X509Certificate cc = (X509Certificate) tIter.next();
                    sc.addTrustMaterial(new TrustMaterial(cc));
                }
                String[] pros = {this.sslProto};
                sc.setEnabledProtocols(pros);
                sc.setCheckHostname(this.checkCert);
                sc.setCheckExpiry(true);
                sc.setCheckCRL(false);
                if (!this.checkCert) {
                    sc.setTrustMaterial(TrustMaterial.TRUST_ALL);
                }

                KeyMaterial km = new KeyMaterial(this.certFile, this.certPwd.toCharArray());

                sc.setKeyMaterial(km);

                this.sslSocket = (SSLSocket) sc.createSocket(this.host, this.port);
                this.sslSocket.setTcpNoDelay(true);
                this.sslSocket.getLocalAddress().getHostAddress();
                if (this.sslSocket.getSession().isValid()) {
                    this.certAuthed = true;
                } else {
                    setErrMsg("新建SSL连接失败");
                    return false;
                }
            } else {
                InetSocketAddress sockAddr = new InetSocketAddress(this.host, this.port);
                SocketChannel chan = SocketChannel.open();

                chan.connect(sockAddr);
                this.localIp = chan.socket().getLocalAddress().getHostAddress();
                synchronized (this.chanLock) {
                    this.channel = chan;
                }
            }
        } catch (IOException e) {
            if (!quiet) {
                String tx = e.getMessage() + "(" + this.host + "@" + this.port + "/tcp)";
                if (this.mgrSvc.length() > 0) {
                    tx = tx + " (MgrSvc:" + this.mgrSvc + ")";
                }
                setErrMsg(tx);
            }
            CloseSocket();

            return false;
        } catch (NoSuchAlgorithmException e) {
        } catch (Exception e) {
            if (!quiet) {
                String tx = e.getMessage() + "(" + this.host + "@" + this.port + "/tcp)";
                if (this.mgrSvc.length() > 0) {
                    tx = tx + " (MgrSvc:" + this.mgrSvc + ")";
                }
                setErrMsg(tx);
            }
            CloseSocket();
            return false;
        }

        addLinkAddr(address);

        return true;
    }

    public boolean addLinkAddr(String address) {
        for (int i = 0; i < this.linkAddrs.size(); i++) {
            if (((String) this.linkAddrs.get(i)).compareToIgnoreCase(address) == 0) {
                return false;
            }
        }
        this.linkAddrs.add(address);

        return true;
    }

    public static String getDateTime() {
        long d1 = new Date().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return sdf.format(Long.valueOf(d1));
    }

    public void timerResubs() {
        synchronized (this.resubSess) {
            if (this.resubSess.size() > 0) {
                Iterator iter = this.resubSess.values().iterator();
                while (iter.hasNext()) {
                    JFixSess sess = (JFixSess) iter.next();
                    sess.reset();
                    while (sess.more()) {
                        if (sess.getInt(507) > 0) {
                            iter.remove();
                            break;
                        }
                    }
                }
            }
        }

        synchronized (this.timerRegSvcs) {
            if (this.timerRegSvcs.size() > 0) {
                Iterator iter = this.timerRegSvcs.values().iterator();
                while (iter.hasNext()) {
                    AxRegSvc axreg = (AxRegSvc) iter.next();
                    String iSvcId = "";
                    JFixSess sess = NewFixSess();
                    sess.setComm(this);
                    sess.createHead(axreg.m_sFunc);
                    sess.setDataType(13);
                    sess.setItem(253L, axreg.m_sFName);
                    if (axreg.m_sCondi.length() > 0) {
                        sess.setItem(220L, axreg.m_sCondi);
                    }
                    if (sess.more()) {
                        iSvcId = sess.getItem(386);
                    }
                    if (sess.getCode() <= 0)
                        continue;

                    AxRegSvc axreg2 = new AxRegSvc();
                    axreg2.m_sFunc = axreg.m_sFunc;
                    axreg2.m_sFName = axreg.m_sFName;
                    axreg2.m_sCondi = axreg.m_sCondi;
                    axreg2.m_sSvcId = iSvcId;
                    axreg2.m_SvcFunc = axreg.m_SvcFunc;
                    axreg2.m_FixComm = axreg.m_FixComm;
                    addRegSvc(axreg2, false);
                    iter.remove();
                }
            }
        }
    }

    public boolean timerExec() {
        timerResubs();
        if (this.resubTask != null) {
            this.resubTask.cancel();
        }
        if (this.resubTimer != null) {
            this.resubTimer.cancel();
        }
        this.resubTimer = new Timer();
        this.timerState = -1;

        this.resubTask = new CommTimerTask(this);

        this.resubTimer.schedule(this.resubTask, 1000L, 1000L);

        return true;
    }

    public boolean open(String address) {
        boolean ret = false;
        this.connected = false;
        this.addr = address;
        this.errMsg = "";

        if (connect(address, false)) {
            initHandleInfo();

            this.connected = true;
            this.running = true;
            start();

            if (this.mgrFlag) {
                ret = commProcMgr();
            } else if (this.certFile.length() > 0) {
                if (!this.useSsl) {
                    ret = commAuth_Cert();
                } else
                    ret = commAuth_ssl();
            } else {
                ret = commAuth();
            }
        }

        if (ret) {
            timerExec();
        } else {
            CloseSocket();
        }

        return ret;
    }

    public synchronized JFixSess NewFixSess() {
        JFixSess sess = new JFixSess(this);
        if (sess.getNode().length() == 0) {
            sess.setNode(this.localIp);
        }
        sess.setComm(this);
        sess.set3rd(this.is3rd);

        return sess;
    }

    public boolean get3rd() {
        return this.is3rd;
    }

    public boolean isDead() {
        boolean isDead = true;
        if (this.channel == null) {
            if (this.sslSocket != null) {
                isDead = this.sslSocket.isClosed();
            }
            return isDead;
        }
        synchronized (this.chanLock) {
            if (this.channel != null)
                isDead = !this.channel.isConnected();
            else if (this.sslSocket != null) {
                isDead = this.sslSocket.isClosed();
            }
            return isDead;
        }
    }

    @SneakyThrows
    private boolean readFully(InputStream in, byte[] b, int len) {
        int got = 0;
        int offset = 0;
        do {
            int r = in.read(b, offset, len - got);
            if (r < 0) {
                throw new FixCommException("Fix读取数据失败");
            }
            got += r;
            offset += r;
        } while (got != len);
        return true;
    }

    public void run() {
        int nRecv = 0;
        byte[] sslBuf = new byte[4096];
        InputStream ins = null;
        JPacket packet = new JPacket();

        int addrIndex = 0;
        int tryNum = 0;

        this.headBuf.order(ByteOrder.LITTLE_ENDIAN);
        this.bodyBuf.order(ByteOrder.LITTLE_ENDIAN);
        Thread.currentThread().setName("JAComm");
        while (true) {
            try {
                int size;
                byte dataType;
                byte encode;
                byte packDef;
                if (this.useSsl) {
                    ins = this.sslSocket.getInputStream();
                    readFully(ins, sslBuf, this.headLen);
                    this.headBuf.clear();
                    this.headBuf.put(sslBuf, 0, this.headLen);
                } else {
                    this.headBuf.clear();
                    while (((nRecv = this.channel.read(this.headBuf)) != -1) &&
                            (this.headBuf.remaining() > 0)) {
                    }

                    if (nRecv == -1) {
                        throw new Exception("读取报文头出错");
                    }
                }
                this.headBuf.flip();
                if (isExtendedHead()) {
                    this.headBuf.get();
                    this.headBuf.get();
                    size = this.headBuf.getInt();
                } else {
                    size = this.headBuf.getShort();
                }
                int id = this.headBuf.getInt();
                dataType = this.headBuf.get();
                encode = this.headBuf.get();
                packDef = this.headBuf.get();

                // skip the remaining fields of the extended header
                if (isExtendedHead()) {
                    this.headBuf.get();
                    this.headBuf.get();
                    this.headBuf.get();
                    this.headBuf.getShort();
                    this.headBuf.get();
                    this.headBuf.get();
                }

                if ((size < this.headLen) || (size - this.headLen > this.bodyBuf.capacity())
                        || (this.useSsl && (size - this.headLen > sslBuf.length))) {
                    throw new Exception("报文长度错误:" + size);
                }

                this.bodyBuf.limit(size - this.headLen);
                int nRead = 0;
                if (!this.useSsl) {
                    while ((nRecv = this.channel.read(this.bodyBuf)) != -1) {
                        nRead += nRecv;
                        if (this.bodyBuf.remaining() <= 0) {
                            break;
                        }
                    }

                    if (nRecv == -1)
                        throw new Exception("读取报文出错");
                } else {
                    readFully(ins, sslBuf, size - this.headLen);
                    this.bodyBuf.clear();
                    this.bodyBuf.put(sslBuf, 0, size - this.headLen);
                    nRead = size - this.headLen;
                }

                this.bodyBuf.flip();

                byte[] body;
                if ((encode & 0x1) > 0) {
                    try {
                        body = decrypt(this.bodyBuf.array(), this.bodyBuf.limit());
                    } catch (Exception e) {
                        setErrMsg("解密应答通信报文失败:" + e.getMessage());
                        throw e;
                    }
                } else {
                    body = new byte[nRead];
                    System.arraycopy(this.bodyBuf.array(), 0, body, 0, nRead);
                }
                long lockStart = System.currentTimeMillis();
                if (((packDef & 0x1) == 0) && (dataType == 0)) {
                    JFixSess sess = NewFixSess();
                    sess.init(body);
                    sess.setPackId(id);

                    sess.parser();
                    synchronized (this.regSvcs) {
                        AxRegSvc axReg = (AxRegSvc) this.regSvcs.get(sess.getFunc());
                        if (axReg != null) {
                            axReg.m_SvcFunc.onSvc(sess, axReg.m_FixComm);
                        } else {
                            LOG.error("can not find svc." +
                                    sess.BuffertoString() + " def:" + packDef + " DataType:" + dataType);
                        }
                    }
                } else {
                    synchronized (this.pendingSess) {
                        long lockWait = System.currentTimeMillis() - lockStart;
                        if (lockWait >= 2L) {
                            LOG.info("fix recv lock timeout " + lockWait + " packid:" + id + " type:" + dataType + getHandleInfo());
                        }
                        String log = "ans";
                        if (dataType == 3)
                            log = "pub";
                        if (dataType == 2)
                            log = "sub";
                        if ((packDef >> 1 & 0x1) <= 0)
                            try {
                                String logBody = new String(body, "GBK");
                                logBody = logBody.replaceAll("\u0001", "#");
                                LOG.debug("fix rcv:" + log + " packid:" + id + " type:" + dataType + " def:" + packDef + " body:" + logBody + " size:" + size + getHandleInfo());
                            } catch (UnsupportedEncodingException e) {
                                LOG.debug("*fix recv:" + log + " packid:" + id + " type:" + dataType + " body:" + new String(body) + getHandleInfo());
                            }
                        JFixSess sess;
                        if (dataType != 3) {
                            sess = (JFixSess) this.pendingSess.get(id);
                            if (sess != null) {
                                if (sess.getDataType() == 2) {
                                    sess.clearAnswers();
                                }

                                if ((packDef >> 2 & 0x1) > 0) {
                                    if ((packDef >> 3 & 0x1) > 0)
                                        sess.pushEnd(body);
                                    else
                                        sess.pushAnswer(body);
                                    if (dataType == 2) {
                                        packet.setBuffer(body);
                                        if (packet.getLong(507) > 0L) {
                                            sess.setSubsId(packet.getItem(384));
                                            sess.setRoutePath(packet.getItem(246));

                                            if (sess.getSubsIdIndex() <= 0) {
                                                sess.setSubsIdIndex(nextSubsIdIndex());
                                            }
                                            sess.setErrMsg(packet.getItem(508));
                                            addSubsSess(sess, false);
                                        }
                                    }
                                    if (dataType == 9) {
                                        removeSubsSess(sess.getSubsId());
                                    }
                                    if ((dataType == 2) || (dataType == 3)) {
                                        if (dataType == 3)
                                            sess.callPublish();
                                    } else {
                                        this.pendingSess.remove(Integer.valueOf(id));
                                    }

                                    sess.setEvent();
                                } else {
                                    sess.pushAnswer(body);
                                }
                            } else {
                                packet.setBuffer(body);
                                LOG.warn("jacommm unknow ans packet. id:" + id + " type:" + dataType + " data:" + packet.BuffertoString() + getHandleInfo());
                            }
                        } else {
                            packet.setBuffer(body);
                            synchronized (this.subsSess) {
                                sess = (JFixSess) this.subsSess.get(packet.getItem(384));
                            }
                            if (sess != null) {
                                sess.parseSubPacket(body);
                                if (dataType == 3) {
                                    if ((packDef >> 1 & 0x1) <= 0) {
                                        sess.callPublish();
                                    } else {
                                        if (this.mgrSvc.length() <= 0) {
                                            removeSubsSess(sess.getSubsId());
                                            addSubsSess(sess, true);
                                        } else {
                                            sess.callPublish();
                                        }
                                    }
                                }
                            } else
                                LOG.warn("jacomm unknow publish. id:" + packet.getItem(384) + " data:" + packet.BuffertoString());
                        }
                    }
                }
                this.headBuf.clear();
                this.bodyBuf.clear();

                tryNum = 0;
            } catch (Exception e) {
                this.bodyBuf.clear();
                CloseSocket();
                synchronized (this.pendingSess) {
                    Iterator iter = this.pendingSess.values().iterator();
                    while (iter.hasNext()) {
                        JFixSess sess = (JFixSess) iter.next();
                        if (sess != null) {
                            sess.setError(true);
                            sess.setEvent();
                        }
                    }
                    this.pendingSess.clear();
                }
                if (!this.running) {
                    LOG.info("与服务器连接正常关闭.addr:" + this.addr + " " + this.mgrSvc + getHandleInfo());
                    return;
                }
                if (tryNum == 0) {
                    if (this.errMsg.length() > 0) {
                        for (int wait = 0; wait < 500; wait++) {
                            try {
                                Thread.sleep(10L);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            if (!this.running) {
                                break;
                            }
                        }
                    }

                    LOG.error("与服务器连接中断.addr:" + this.addr + " " + this.mgrSvc + e.getMessage() + getHandleInfo());

                    synchronized (this.fixComms) {
                        for (int i = 0; i < this.fixComms.size(); i++) {
                            AxEvent event = ((JFixComm) this.fixComms.get(i)).getConnEvent();
                            if (event != null)
                                event.onEvent(this.index, 0, this.addr, this.mgrSvc);
                        }
                    }
                } else {
                    for (int wait = 0; wait < 300; wait++) {
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        if (!this.running) {
                            break;
                        }
                    }
                }

                if ((addrIndex < 0) || (addrIndex >= this.linkAddrs.size())) {
                    addrIndex = 0;
                }
                if (this.linkAddrs.size() > 0) {
                    this.addr = (String) this.linkAddrs.get(addrIndex);
                }
                if (connect(this.addr, true)) {
                    this.connected = true;
                    startAuthThread();
                } else {
                    addrIndex++;
                }

                tryNum = 1;
            }
        }
    }

    private boolean startAuthThread() {
        if (this.authThread != null) {
            this.authThread.interrupt();
        }
        this.authThread = new ReconnectThread(this, "commAuth");

        this.authThread.start();
        return true;
    }

    private int nextPackId() {
        // pendingSess alone: the reader thread holds it while callbacks may take this JAComm
        synchronized (this.pendingSess) {
            this.packIdCounter = Integer.valueOf(this.packIdCounter.intValue() + 1);
            if (this.packIdCounter.intValue() == 99999999) {
                this.packIdCounter = Integer.valueOf(1);
            }
            synchronized (this.pendingSess) {
                while (this.pendingSess.containsKey(this.packIdCounter)) {
                    this.packIdCounter = Integer.valueOf(this.packIdCounter.intValue() + 1);
                }
            }
            return this.packIdCounter.intValue();
        }
    }

    public boolean writeSess(JFixSess sess) {
        if (!this.connected) {
            sess.setErrMsg("发送请求数据失败.连接已经中断");
            LOG.warn("发送请求数据失败.连接未就绪." + getHandleInfo());
            return false;
        }
        if ((!sess.isSys()) && (!this.authed) && (!sess.getLoginSess())) {
            sess.setErrMsg("发送请求数据失败.连接未就绪");
            LOG.warn("发送请求数据失败.连接未就绪." + getHandleInfo());
            return false;
        }
        if ((!this.mgrFlag) && (sess.getDataType() != 0) && (sess.getDataType() != 9) &&
                (this.is3rd) && (!this.certAuthed)) {
            sess.setErrMsg("发送请求数据失败.请采用证书认证方式.");
            LOG.warn("发送请求数据失败. 请采用证书认证方式." + getHandleInfo());
            return false;
        }
        if (!sess.getAnsMark()) {
            sess.setPackId(nextPackId());
        }

        sess.setComm(this);
        if (this.mgrSvc.length() > 0) {
            sess.setItem(267L, this.mgrSvc);
        }
        ByteBuffer buf = null;
        synchronized (this.pendingSess) {
            if ((sess.getDataType() != 3) && (!sess.getAnsMark())) {
                this.pendingSess.put(sess.getPackId(), sess);
            }
            try {
                if (!this.useSsl) {
                    synchronized (this.chanLock) {
                        ByteBuffer buf2 = sess.getWriteBuf();
                        System.out.println("buf:" + buf2.capacity() + ",call:" + buf2.limit());
                        this.channel.write(buf2);
                        while (buf2.hasRemaining())
                            this.channel.write(buf2);
                        sess.clearSndBuf();
                    }

                    return true;
                }

                buf = sess.getWriteBuf();
                synchronized (this.sslSocket) {
                    OutputStream os = this.sslSocket.getOutputStream();
                    os.write(buf.array(), 0, buf.limit());
                    os.flush();
                }
                sess.clearSndBuf();
                return true;
            } catch (IllegalArgumentException e) {
                sess.setErrMsg("发送请求数据失败." + e.getMessage());
                this.pendingSess.remove(sess.getPackId());
                return false;
            } catch (IOException e) {
                sess.setErrMsg("发送请求数据失败.通讯错误." + e.getMessage() + getHandleInfo());
                LOG.warn(e, e);
                CloseSocket();
                return false;
            } catch (Exception e) {
                sess.setErrMsg("发送请求数据失败.通讯异常." + e.getMessage() + getHandleInfo());
                LOG.warn(e, e);
                CloseSocket();

                return false;
            }
        }
    }

    public static JAComm getAComm(String mainAddr, String user, String pwd, String sslCert, String sslPwd, String sslProto, Vector certPaths, Vector bakAddrs, boolean checkCert, String svcName, JFixComm fixcomm) throws FixCommException {
        JAComm mComm = null;
        String errStr = "无一可用连接";
        String lockKey = null;
        int myIndex = 0;

        lockKey = mainAddr + svcName + fixcomm.getNGVer();
        Lock lock;
        synchronized (LOCKS) {
            indexCounter++;
            if (!fixcomm.getSingle()) {
                lockKey += " index:" + indexCounter;
            }

            lock = (Lock) LOCKS.get(lockKey);
            if (lock == null) {
                lock = new ReentrantLock();
                LOCKS.put(lockKey, lock);
            }
            myIndex = indexCounter;
        }
        try {
            lock.lock();
            synchronized (commCache) {
                mComm = (JAComm) commCache.get(lockKey);
            }
            int i;
            if (mComm == null) {
                for (i = 0; i < bakAddrs.size(); i++) {
                    mainAddr = (String) bakAddrs.get(i);
                    mComm = new JAComm();
                    if (svcName.length() > 0) {
                        mComm.setMgrSvcName(svcName);
                    }
                    mComm.setIndex(myIndex);
                    mComm.appName = fixcomm.getAppName();
                    mComm.appVer = fixcomm.getAppVer();
                    mComm.certPaths = certPaths;
                    mComm.linkAddrs = bakAddrs;
                    mComm.user = user;
                    mComm.pwd = pwd;
                    mComm.certFile = sslCert;
                    mComm.certPwd = sslPwd;
                    mComm.sslProto = sslProto;
                    mComm.checkCert = checkCert;
                    mComm.setExtendedHead(fixcomm.getNGVer());
                    mComm.keepAlive = fixcomm.getKeepAlive();
                    mComm.setHeartBeat(fixcomm.getHeartBeatTimer());

                    if (sslProto.length() > 0) {
                        mComm.useSsl = true;
                    }

                    if (mComm.open(mainAddr)) {
                        break;
                    }
                    mComm.Close();

                    errStr = mComm.getErrMsg();

                    mComm = null;
                }

                if (mComm == null) {
                    throw new FixCommException(errStr);
                }
                mComm.addr = mainAddr;
                mComm.setKeyComm(lockKey);
                mComm.setFixComm(fixcomm);
                synchronized (commCache) {
                    commCache.put(lockKey, mComm);
                }

                if (svcName.length() > 0) {
                    fixcomm.setUsrId(user);
                }
                mComm.initHandleInfo();
                LOG.info("login sucess." + mComm.getHandleInfo());
            } else {
                if (mComm.isDead()) {
                    throw new FixCommException("连接已经中断");
                }
                mComm.addRef();
                if (svcName.length() > 0) {
                    fixcomm.setUsrId(user);
                }
            }
            return mComm;
        } finally {
            lock.unlock();
        }
    }

    private void setHeartBeat(int second) {
        if (second > 5)
            this.heartBeat = second;
    }

    public boolean Close() {
        if (this.resubTask != null) {
            this.resubTask.cancel();
        }
        if (this.resubTimer != null) {
            this.resubTimer.cancel();
        }
        this.running = false;
        return CloseSocket();
    }

    public boolean CloseSocket() {
        this.encCipher = null;
        this.decCipher = null;
        if (this.resubTask != null) {
            this.resubTask.cancel();
        }
        if (this.resubTimer != null) {
            this.resubTimer.cancel();
        }

        synchronized (this.chanLock) {
            if (this.channel != null) {
                try {
                    this.channel.close();
                } catch (IOException e) {
                }
            }
            if (this.sslSocket != null)
                try {
                    this.sslSocket.close();
                } catch (IOException e) {
                }
            this.sslSocket = null;
            return true;
        }
    }

    public void addRef() {
        synchronized (this.refLock) {
            this.refCount = Integer.valueOf(this.refCount.intValue() + 1);
        }
    }

    public void releaseFixComm(JFixComm fixcomm) {
        synchronized (this.subsSess) {
            Iterator iter = this.subsSess.values().iterator();
            while (iter.hasNext()) {
                JFixSess sess = (JFixSess) iter.next();
                if (sess.getFixComm() == fixcomm) {
                    iter.remove();
                }
            }
        }

        synchronized (this.resubSess) {
            Iterator iter = this.resubSess.values().iterator();
            while (iter.hasNext()) {
                JFixSess sess = (JFixSess) iter.next();
                if (sess.getFixComm() == fixcomm) {
                    iter.remove();
                }
            }
        }
        synchronized (this.pendingSess) {
            Iterator iter = this.pendingSess.values().iterator();
            while (iter.hasNext()) {
                JFixSess sess = (JFixSess) iter.next();
                if (sess.getFixComm() == fixcomm) {
                    iter.remove();
                }
            }
        }
        synchronized (this.regSvcs) {
            Iterator iter = this.regSvcs.values().iterator();
            while (iter.hasNext()) {
                AxRegSvc regSvc = (AxRegSvc) iter.next();
                if (regSvc.m_FixComm == fixcomm) {
                    iter.remove();
                }
            }
        }
        synchronized (this.timerRegSvcs) {
            Iterator iter = this.timerRegSvcs.values().iterator();
            while (iter.hasNext()) {
                AxRegSvc regSvc = (AxRegSvc) iter.next();
                if (regSvc.m_FixComm == fixcomm)
                    iter.remove();
            }
        }
    }

    public void release() {
        long ref = 0L;
        synchronized (this.refLock) {
            this.refCount = Integer.valueOf(this.refCount.intValue() - 1);
            ref = this.refCount.intValue();
        }
        if (ref == 0L) {
            synchronized (commCache) {
                commCache.remove(this.keyComm);
            }
            this.running = false;
            CloseSocket();
        }
    }

    public long getXmlFunc(String xml) {
        ByteArrayInputStream bin = null;
        try {
            bin = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ign) {
            LOG.warn(ign, ign);
            return 0L;
        }
        Document doc = null;
        try {
            // no external entities in incoming XML
            this.saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            this.saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            doc = this.saxBuilder.build(bin);
        } catch (Exception e) {
            LOG.warn(e, e);
            return 0L;
        }
        Element root = doc.getRootElement();
        if (root == null) {
            return 0L;
        }
        Element emFunc = root.getChild("FUNC");
        if (emFunc == null) {
            return 0L;
        }
        try {
            return Integer.parseInt(emFunc.getText());
        } catch (NumberFormatException ignx) {
            LOG.warn(ignx, ignx);
        }
        return 0L;
    }

    boolean hasCipher() {
        if (this.encCipher != null) {
            return true;
        }
        return false;
    }

    @SneakyThrows
    byte[] encrypt(byte[] indatas) {
        return this.encCipher.doFinal(indatas, 0, indatas.length);
    }

    @SneakyThrows
    byte[] decrypt(byte[] outdatas, int len) {
        return this.decCipher.doFinal(outdatas, 0, len);
    }

    public void addSubsSess(JFixSess sess, boolean isResub) {
        if (!isResub) {
            synchronized (this.subsSess) {
                this.subsSess.put(sess.getSubsId(), sess);
            }
        } else {
            synchronized (this.resubSess) {
                this.resubSess.put(sess.getSubsId(), sess);
            }
        }
    }

    int nextSubsIdIndex() {
        synchronized (this.subsIdCounter) {
            this.subsIdCounter = Integer.valueOf(this.subsIdCounter.intValue() + 1);
            return this.subsIdCounter.intValue();
        }
    }

    boolean removeSubsSess(String subsId) {
        synchronized (this.subsSess) {
            this.subsSess.remove(subsId);
        }
        return true;
    }

    boolean hasSubsFunc(String func) {
        synchronized (this.subsSess) {
            Iterator iter = this.subsSess.values().iterator();
            while (iter.hasNext()) {
                JFixSess sess = (JFixSess) iter.next();
                if ((sess != null) && (sess.getFunc().equals(func))) {
                    return true;
                }

            }
        }

        return false;
    }

    JFixSess findSubsSess(int subsIndex) {
        synchronized (this.subsSess) {
            Iterator iter = this.subsSess.values().iterator();
            while (iter.hasNext()) {
                JFixSess sess = (JFixSess) iter.next();
                if ((sess != null) && (sess.getSubsIdIndex() == subsIndex)) {
                    return sess;
                }
            }
        }

        return null;
    }

    String getAddr() {
        return this.addr;
    }

    void setErrMsg(String value) {
        synchronized (this.errMsg) {
            this.errMsg = value;
        }

        LOG.info(value);
    }

    public static Logger getLog() {
        return LOG;
    }

    public static int getTimerState(JAComm comm) {
        return comm.timerState;
    }

    public static void setTimerState(JAComm comm, int value) {
        comm.timerState = value;
    }

    public static int getHeartBeat(JAComm comm) {
        return comm.heartBeat;
    }

    public static boolean isMgr(JAComm comm) {
        return comm.mgrFlag;
    }

    public static HashMap getPendingSess(JAComm comm) {
        return comm.pendingSess;
    }

    public static boolean is3rd(JAComm comm) {
        return comm.is3rd;
    }

    public static String getCertFile(JAComm comm) {
        return comm.certFile;
    }

    public static boolean isSsl(JAComm comm) {
        return comm.useSsl;
    }

    public static HashMap getSubsSess(JAComm comm) {
        return comm.subsSess;
    }

    public static HashMap getRegSvcs(JAComm comm) {
        return comm.regSvcs;
    }

    public static Vector getFixComms(JAComm comm) {
        return comm.fixComms;
    }

    public static int getIndex(JAComm comm) {
        return comm.index;
    }

    public static String getAddr(JAComm comm) {
        return comm.addr;
    }

    public static String getMgrSvc(JAComm comm) {
        return comm.mgrSvc;
    }
}
