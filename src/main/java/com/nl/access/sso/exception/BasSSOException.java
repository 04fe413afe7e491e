/*
 * Checked exception both clients throw for every failure; they use only the message constructor.
 */
package com.nl.access.sso.exception;

public class BasSSOException extends Exception {

	private static final long serialVersionUID = 1L;

	public BasSSOException(String msg) {
		super(msg);
	}

	public BasSSOException(String msg, Throwable e) {
		super(msg, e);
	}

	public BasSSOException(Throwable e) {
		super(e);
	}

}
