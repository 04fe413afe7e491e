/*
 * Builds an XML validation request carrying a token plus the requesting IP address and domain,
 * posts it to the SSO server, and returns the resultCode from the reply. The four fields are
 * filled through setters before validateToken runs. validateToken calls bulidRequest, then
 * sendHttpRequest, then parses with dom4j, in the same order as GenerateTokenClient. Unlike that
 * client, it hands back the code rather than a token. Any failure surfaces as a BasSSOException.
 */
package com.nl.access.sso.client;

import com.nl.access.sso.constant.BasSSOConstant;
import com.nl.access.sso.exception.BasSSOException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

/**
 * 请求SSO服务器验证Token串。
 */
public class ValidateTokenClient {

	/**
	 * Token to be checked; written into the token element of the request.
	 */
	private String token;

	/**
	 * IP address sent as the requestTargetIP element.
	 */
	private String targetIP;

	/**
	 * Domain sent as the requestTargetDomain element.
	 */
	private String targetDomain;

	/**
	 * Endpoint URL used by sendHttpRequest; a malformed value fails as an IOException.
	 */
	private String ssoAddr;

	/**
	 * SSO服务器地址
	 * 
	 * @param ssoAddr
	 */

	public void setSsoAddr(String ssoAddr) {
		this.ssoAddr = ssoAddr;
	}

	/**
	 * 需要验证的Token串
	 */
	public String getToken() {
		return token;
	}

	/**
	 * @throws BasSSOException
	 * 
	 */
	public String validateToken() throws BasSSOException {
		System.out.println("==========================================================" + new Date() + " Validate Token Begin=========================================================");
		// Stays empty when the exchange is skipped, so the method returns "".
		String resultCode = "";
		try {
			// 通过参数生成请求报文
			String xml = bulidRequest();

			if (!"".equals(xml)) {
				// 通过服务器名和端口请求SSO服务器验证Token串。
				String responseXml = sendHttpRequest(xml);
				// A non-200 status also lands here, because the body is then empty. The generic
				// catch below rewraps this with the prefix.
				if (responseXml == null || "".equals(responseXml)) {
					throw new BasSSOException("请求SSO服务器异常,应答报文为空。");
				}
				// 对服务器返回内容进行解析。
				StringReader sr = new StringReader(responseXml);
				InputSource is = new InputSource(sr);

				SAXReader saxReader = new SAXReader();
				// 禁止DOCTYPE声明，防止外部实体注入
				saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document document = saxReader.read(is);

				Element respElement = document.getRootElement();
				// Only resultCode is read; any token or resultDesc in the reply is ignored. The
				// code is not compared with SUCCESS here, so reading "0" or any other value is up
				// to the caller.
				resultCode = respElement.elementTextTrim(BasSSOConstant.RESULT_CODE);
			}

		} catch (IOException e) {
			// Connect failures and timeouts get this fixed message, and the cause is dropped.
			throw new BasSSOException("SSO 服务器连接异常");
		} catch (Exception e1) {
			// Parse errors, a rejected DOCTYPE and the empty-reply exception above all arrive here
			// with their message appended.
			throw new BasSSOException("请求SSO服务器异常" + e1.getMessage());
		}
		System.out.println("==========================================================" + new Date() + " Validate Token End===========================================================");

		return resultCode;
	}

	/**
	 * Adds four children under the root element in order: type set to VALIDATE_TYPE, token,
	 * requestTargetIP and requestTargetDomain. It serializes them pretty-printed in UTF-8.
	 */
	private String bulidRequest() throws Exception {

		// 生成Token请求报文。
		org.jdom.Document reqDoc = new org.jdom.Document();
		org.jdom.Element request = new org.jdom.Element(BasSSOConstant.REQUEST);
		reqDoc.addContent(request);

		// 请求类型
		org.jdom.Element type = new org.jdom.Element(BasSSOConstant.TYPE);
		type.setText(BasSSOConstant.VALIDATE_TYPE);
		request.addContent(type);

		// Token
		org.jdom.Element reqToken = new org.jdom.Element(BasSSOConstant.TOKEN);
		reqToken.setText(token);
		request.addContent(reqToken);

		// 发出的请求的IP地址
		org.jdom.Element reqTargetIP = new org.jdom.Element(BasSSOConstant.REQUEST_TARGET_IP);
		reqTargetIP.setText(targetIP);
		request.addContent(reqTargetIP);

		// 发出请求的域名
		org.jdom.Element reqTargetDomain = new org.jdom.Element(BasSSOConstant.REQUEST_TARGET_DOMAIN);
		reqTargetDomain.setText(targetDomain);
		request.addContent(reqTargetDomain);

		Format format = Format.getPrettyFormat();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// The declared encoding and the charset used to decode the bytes below must agree, or the
		// header would misstate the string's encoding.
		format.setEncoding(BasSSOConstant.SYSENCODE);
		XMLOutputter outputter = new XMLOutputter(format);
		outputter.output(reqDoc, outputStream);

		return outputStream.toString(BasSSOConstant.SYSENCODE); // XML格式的报文

	}

	/**
	 * Returns the joined reply body for HTTP 200 and an empty string for any other status.
	 */
	private String sendHttpRequest(String requestXml) throws Exception {
		StringBuffer responseXml = new StringBuffer("");
		URL ssoServlet = new URL(ssoAddr);
		HttpURLConnection servletConnection = (HttpURLConnection) ssoServlet.openConnection();
		servletConnection.setRequestMethod("POST");
		// Connect and read each time out after 30 seconds, raising an IOException.
		servletConnection.setConnectTimeout(30000);
		servletConnection.setReadTimeout(30000);
		servletConnection.setDoOutput(true);
		servletConnection.setDoInput(true);
		servletConnection.setAllowUserInteraction(true);
		servletConnection.setRequestProperty("Content-Type", "text/xml;charset=" + BasSSOConstant.SYSENCODE);
		// Counted in encoded bytes, so multibyte characters in the token or domain are measured
		// correctly.
		servletConnection.setRequestProperty("Content-Length", String.valueOf(requestXml.getBytes(BasSSOConstant.SYSENCODE).length));

		OutputStream outStream = servletConnection.getOutputStream();
		outStream.write(requestXml.getBytes(BasSSOConstant.SYSENCODE));
		outStream.flush();
		// Writing and closing come before getResponseCode, which waits for the server's status.
		outStream.close();

		if (servletConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			BufferedReader in = new BufferedReader(new InputStreamReader(servletConnection.getInputStream(),
					BasSSOConstant.SYSENCODE));
			try {
				String line;
				// Line terminators are dropped as lines are appended.
				while ((line = in.readLine()) != null) {
					responseXml.append(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				in.close();
			}
		}
		return responseXml.toString();
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setTargetIP(String targetIP) {
		this.targetIP = targetIP;
	}

	public void setTargetDomain(String targetDomain) {
		this.targetDomain = targetDomain;
	}
}
