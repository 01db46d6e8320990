/*
 * Adapts a javax SSLContext to the Apache HTTP client by handing the context's socket factory to
 * the Apache constructor.
 */
package com.ralvenix.utils;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An Apache SSLSocketFactory whose sockets come from the given SSLContext.
 */
public class GRSSLSocketFactory extends SSLSocketFactory {

	public GRSSLSocketFactory(SSLContext context) {
		super(context.getSocketFactory());
	}
}
