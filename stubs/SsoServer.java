/*
 * Stand-in for the SSO server, which these machines don't have: it is not the real server.
 * Start: java stubs/SsoServer.java PORT (listens on 127.0.0.1).
 * type 0 issues a new random token for requestTarget; type 1 answers 0 for a token it issued.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SsoServer {

	private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String answer;
			try {
				Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(exchange.getRequestBody()).getDocumentElement();
				String type = "reuqest".equals(request.getTagName()) ? text(request, "type") : null;
				if ("0".equals(type)) {
					String token = UUID.randomUUID().toString();
					TOKENS.put(token, text(request, "requestTarget"));
					answer = "<resultCode>0</resultCode><token>" + token + "</token>";
				} else if ("1".equals(type)) {
					answer = TOKENS.containsKey(text(request, "token")) ? "<resultCode>0</resultCode>"
							: "<resultCode>1</resultCode><resultDesc>token not issued</resultDesc>";
				} else {
					answer = "<resultCode>2</resultCode><resultDesc>unknown request type</resultDesc>";
				}
			} catch (Exception e) {
				answer = "<resultCode>2</resultCode><resultDesc>unreadable request</resultDesc>";
			}
			byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + answer + "</response>")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("SSO stand-in listening on http://127.0.0.1:" + args[0] + "/");
	}

	private static String text(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagName(name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}
}
