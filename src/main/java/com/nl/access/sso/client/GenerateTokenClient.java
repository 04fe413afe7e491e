/*
 * Builds an XML request asking the SSO server to generate a token for a target URL, posts it to
 * the server address over HTTP, and reads the token from the XML reply. Callers set the address
 * and target through the setters before calling generateToken. generateToken runs bulidRequest to
 * serialize the request, then sendHttpRequest to post it and collect the body, then parses the
 * reply with dom4j. Every failure on that path reaches the caller as a BasSSOException.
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
 * 请求SSO服务器生成Token
 * 
 */
public class GenerateTokenClient {

	/**
	 * Target URL written into the request message; only bulidRequest reads it.
	 */
	private String target;

	/**
	 * Full endpoint URL. A malformed value makes new URL throw MalformedURLException, an
	 * IOException, so it reaches the connection-error branch.
	 */
	private String ssoAddr;

	/**
	 * @throws BasSSOException
	 * 
	 */
	public String generateToken() throws BasSSOException {
		// Begin and end banners go to standard output with a timestamp. The end banner is skipped
		// when an exception is thrown.
		System.out.println("==========================================================" + new Date() + " Generate Token Begin=========================================================");
		// Stays empty if the request string is empty and the exchange is skipped, so the method
		// then returns "".
		String token = "";
		try {
			// 通过参数生成请求报文
			String xml = bulidRequest();

			if (!"".equals(xml)) {
				// 通过服务器名和端口请求SSO服务器生成Token串。
				String responseXml = sendHttpRequest(xml);
				// 对服务器返回内容进行解析。
				if (responseXml == null || "".equals(responseXml)) {
					// Also reached when the server answers with a non-200 status, because
					// sendHttpRequest then returns an empty body. The generic catch below rewraps
					// this exception with the same prefix.
					throw new BasSSOException("请求SSO服务器异常,应答报文为空。");
				}
				StringReader sr = new StringReader(responseXml);
				InputSource is = new InputSource(sr);

				SAXReader saxReader = new SAXReader();
				// 禁止DOCTYPE声明，防止外部实体注入
				saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document document = saxReader.read(is);

				Element respElement = document.getRootElement();
				String resultCode = respElement.elementTextTrim(BasSSOConstant.RESULT_CODE);
				token = respElement.elementTextTrim(BasSSOConstant.TOKEN);
				// SUCCESS is "0". For any other code the token is replaced by the code itself, so
				// a reply with resultCode "3" makes the method return "3".
				if (!BasSSOConstant.SUCCESS.equals(resultCode)) {
					token = resultCode;
				}
			}

		} catch (IOException e) {
			// Covers connect failures and the 30-second timeouts. The cause is discarded and only
			// this fixed message is kept.
			throw new BasSSOException("SSO 服务器连接异常");
		} catch (Exception e1) {
			// Catches everything else, including XML parse errors and a reply rejected for its
			// DOCTYPE. It appends that exception's message to the prefix.
			throw new BasSSOException("请求SSO服务器异常" + e1.getMessage());
		}
		System.out.println("==========================================================" + new Date() + " Generate Token End===========================================================");

		return token;
	}

	/**
	 * Assembles a root element named by REQUEST that holds a type element set to GENERATE_TYPE and
	 * a requestTarget element holding target. It serializes them as a string.
	 */
	private String bulidRequest() throws Exception {

		// 生成Token请求报文。
		org.jdom.Document reqDoc = new org.jdom.Document();
		org.jdom.Element request = new org.jdom.Element(BasSSOConstant.REQUEST);
		reqDoc.addContent(request);

		// 请求类型
		org.jdom.Element type = new org.jdom.Element(BasSSOConstant.TYPE);
		type.setText(BasSSOConstant.GENERATE_TYPE);
		request.addContent(type);

		// 请求的目标URL
		org.jdom.Element reqTarget = new org.jdom.Element(BasSSOConstant.REQUEST_TARGET);
		reqTarget.setText(target);
		request.addContent(reqTarget);

		Format format = Format.getPrettyFormat();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// The encoding set on the Format is the charset named in the XML declaration. The bytes
		// are decoded with the same charset, so the string matches its declaration.
		format.setEncoding(BasSSOConstant.SYSENCODE);
		XMLOutputter outputter = new XMLOutputter(format);
		outputter.output(reqDoc, outputStream);

		return outputStream.toString(BasSSOConstant.SYSENCODE); // XML格式的报文

	}

	/**
	 * Posts the request and returns the concatenated body only for HTTP 200. Any other status
	 * returns an empty string, which generateToken rejects.
	 */
	private String sendHttpRequest(String requestXml) throws Exception {
		StringBuffer responseXml = new StringBuffer("");
		URL ssoServlet = new URL(ssoAddr);
		HttpURLConnection servletConnection = (HttpURLConnection) ssoServlet.openConnection();
		servletConnection.setRequestMethod("POST");
		// 30000 ms gives 30 seconds for connecting and 30 for reading. Exceeding either throws
		// SocketTimeoutException, an IOException.
		servletConnection.setConnectTimeout(30000);
		servletConnection.setReadTimeout(30000);
		servletConnection.setDoOutput(true);
		servletConnection.setDoInput(true);
		servletConnection.setAllowUserInteraction(true);
		servletConnection.setRequestProperty("Content-Type", "text/xml;charset=" + BasSSOConstant.SYSENCODE);
		// The length counts encoded bytes, not characters. A two-character Chinese target adds 6
		// bytes in UTF-8, not 2.
		servletConnection.setRequestProperty("Content-Length", String.valueOf(requestXml.getBytes(BasSSOConstant.SYSENCODE).length));

		OutputStream outStream = servletConnection.getOutputStream();
		outStream.write(requestXml.getBytes(BasSSOConstant.SYSENCODE));
		outStream.flush();
		// The body is fully written and the stream closed before getResponseCode reads the
		// server's status.
		outStream.close();

		if (servletConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			BufferedReader in = new BufferedReader(new InputStreamReader(servletConnection.getInputStream(),
					BasSSOConstant.SYSENCODE));
			try {
				String line;
				// readLine strips line terminators, so the reply's lines are joined with no
				// separator between them.
				while ((line = in.readLine()) != null) {
					responseXml.append(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The error is rethrown after printing, and the finally block still closes the
				// reader.
				throw e;
			} finally {
				in.close();
			}
		}
		return responseXml.toString();
	}

	/**
	 * 请求的目标URL地址
	 * 
	 * @param target
	 * 
	 */

	public void setTarget(String target) {
		this.target = target;
	}

	/**
	 * SSO服务器地址
	 * 
	 * @param ssoAddr
	 */

	public void setSsoAddr(String ssoAddr) {
		this.ssoAddr = ssoAddr;
	}

	public String getTarget() {
		return target;
	}

}
