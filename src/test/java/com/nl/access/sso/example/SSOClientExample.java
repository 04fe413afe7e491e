/*
 * Command-line run of both clients against one SSO address: args[0] is the address, args[1] the
 * target URL, args[2] and args[3] the IP and domain sent when validating.
 */
package com.nl.access.sso.example;

import com.nl.access.sso.client.GenerateTokenClient;
import com.nl.access.sso.client.ValidateTokenClient;

/**
 * 调用示例：生成Token，再验证它。
 * 参数：SSO服务器地址 目标URL 目标IP 目标域名
 */
public class SSOClientExample {

	public static void main(String[] args) throws Exception {
		GenerateTokenClient generateClient = new GenerateTokenClient();
		generateClient.setSsoAddr(args[0]);
		generateClient.setTarget(args[1]);
		// A non-zero result code comes back in place of a token and is then validated as given.
		String token = generateClient.generateToken();
		System.out.println("token: " + token);

		ValidateTokenClient validateClient = new ValidateTokenClient();
		validateClient.setSsoAddr(args[0]);
		validateClient.setToken(token);
		validateClient.setTargetIP(args[2]);
		validateClient.setTargetDomain(args[3]);
		System.out.println("resultCode: " + validateClient.validateToken());
	}
}
