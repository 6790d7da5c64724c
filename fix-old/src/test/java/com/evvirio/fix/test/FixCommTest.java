/*
 * JUnit 3 test: before each test it creates a FIX communication component and logs in to a local
 * address; the test sends one XML request with function code 2030 and prints the code, message and
 * tokens of each returned record; afterwards the connection is closed.
 */
package com.evvirio.fix.test;

import com.evvirio.fix.JFixComm;

import junit.framework.TestCase;

/**
 * 测试LDAP功能的单元测试
 * 
 */
public class FixCommTest extends TestCase {

	
	JFixComm fixComm = null;
	JFixComm fixComm2 = null;
	boolean login;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		//初始化操盘FIX通讯部件 
		fixComm2 = new JFixComm();
		fixComm = new JFixComm();
		// The login result is only printed, so the test still runs after a failed login.
		login = fixComm.login("127.0.0.1@7006/tcp", "", "");
		if (login == false) {
			System.out.println("与Losap中间件建立连接失败aaa!");
		} else {
			System.out.println("成功与Losap中间件建立连接!");
		}
	}

	@Override
	protected void tearDown() throws Exception {
		// 退出操盘逻辑系统
		if (fixComm != null) {
			fixComm.close();
		}
		fixComm = null;
		super.tearDown();
	}
	
	public void testLdapAuth() {	
		String sToken="";
		JFixComm m_fixComm = fixComm;
		m_fixComm.m_sUsrId = "admin";
		String codebuf = "";
		long icode=0; 

		codebuf = "<UIREQ><FUNC>2030</FUNC><ORGPARENTID>0001</ORGPARENTID><ORGID>000102</ORGID><NAME>张三</NAME></UIREQ>";
		m_fixComm.CmdXml(codebuf);
		// Each more() call comes before the getters read a record; the loop runs zero times when
		// nothing is returned.
		while(m_fixComm.more())
		{
			icode = m_fixComm.getLong("CODE");
			System.out.println("返回码:"+icode+" 信息:"+ m_fixComm.getItem("MESSAGE"));
			System.out.println("主令牌:"+m_fixComm.getItem("TOKEN")+"  应用令牌:"+m_fixComm.getItem("SUBTOKEN"));	 				
			sToken = m_fixComm.getItem("TOKEN");
		}
	}
}
