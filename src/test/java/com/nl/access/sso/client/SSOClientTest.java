/*
 * Tests GenerateTokenClient and ValidateTokenClient against an in-process HttpServer on a free
 * loopback port. Each test sets responseXml before calling a client; the handler stores the posted
 * body in requestXml and answers from responseXml; the test then checks the returned value and
 * substrings of the request. Both fields are volatile because the handler runs on server threads
 * while the assertions run on the test thread. A fresh server and port are created before each
 * test and stopped after it.
 */
package com.nl.access.sso.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nl.access.sso.exception.BasSSOException;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 两个客户端对一个测试用HTTP服务器的请求：服务器保存收到的请求报文，先发应答头，稍后再发测试给出的应答报文。
 */
public class SSOClientTest {

	private HttpServer server;

	private String ssoAddr;

	/**
	 * Body of the most recent request, decoded as UTF-8; each request overwrites it.
	 */
	private volatile String requestXml;

	/** 应答报文；为null时应答HTTP 500且没有报文。 */
	private volatile String responseXml;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back after start to build
		// ssoAddr.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Context "/" matches every path, so the client's /sso path reaches this handler.
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			requestXml = body.toString("utf-8");
			if (responseXml == null) {
				// Length -1 means the 500 answer carries no body.
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
				return;
			}
			// Length 0 selects chunked transfer, so the headers reach the client before the body,
			// which follows only after the 100 ms pause; the client has to wait for the body
			// instead of taking an empty answer.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.flush();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			out.write(responseXml.getBytes("utf-8"));
			out.close();
		});
		server.start();
		ssoAddr = "http://127.0.0.1:" + server.getAddress().getPort() + "/sso";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private GenerateTokenClient generateClient() {
		GenerateTokenClient client = new GenerateTokenClient();
		client.setSsoAddr(ssoAddr);
		client.setTarget("http://app.example/index");
		return client;
	}

	@Test
	public void generateTokenSendsTargetAndReturnsToken() throws Exception {
		// Result code 0 with a token: generateToken is expected to return the token itself.
		responseXml = "<response><resultCode>0</resultCode><token>abc</token></response>";

		assertEquals("abc", generateClient().generateToken());
		assertTrue(requestXml, requestXml.contains("<type>0</type>"));
		assertTrue(requestXml, requestXml.contains("<requestTarget>http://app.example/index</requestTarget>"));
	}

	@Test
	public void validateTokenSendsTokenAndTargetAndReturnsResultCode() throws Exception {
		responseXml = "<response><resultCode>3</resultCode><resultDesc>invalid</resultDesc></response>";
		ValidateTokenClient client = new ValidateTokenClient();
		client.setSsoAddr(ssoAddr);
		client.setToken("abc");
		client.setTargetIP("10.1.2.3");
		client.setTargetDomain("app.example");

		// A non-zero result code is returned as a string rather than thrown.
		assertEquals("3", client.validateToken());
		assertTrue(requestXml, requestXml.contains("<type>1</type>"));
		assertTrue(requestXml, requestXml.contains("<token>abc</token>"));
		assertTrue(requestXml, requestXml.contains("<requestTargetIP>10.1.2.3</requestTargetIP>"));
		assertTrue(requestXml, requestXml.contains("<requestTargetDomain>app.example</requestTargetDomain>"));
	}

	@Test
	public void generateTokenErrorPaths() throws Exception {
		// 结果码不是成功时返回结果码而不是Token
		responseXml = "<response><resultCode>2</resultCode><token>abc</token></response>";
		// Code 2 is returned even though the answer also carries a token.
		assertEquals("2", generateClient().generateToken());

		// 应答没有报文
		responseXml = null;
		try {
			generateClient().generateToken();
			fail("no exception for an empty answer");
		} catch (BasSSOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("应答报文为空"));
		}

		// 服务器无法连接
		server.stop(0);
		try {
			generateClient().generateToken();
			fail("no exception for a server that can't be reached");
		} catch (BasSSOException e) {
			assertEquals("SSO 服务器连接异常", e.getMessage());
		}
	}
}
