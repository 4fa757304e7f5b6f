/*
 * Gives commons-httpclient its https sockets, each made by the socket factory of one SSLContext;
 * the timeout-aware overload falls back to the plain one when no connect timeout is set.
 */
package com.norberen.sitescope.java.ui;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Makes the https sockets of commons-httpclient from the given SSL context, so that its key and
 * trust managers authorize the connection.
 */
public class AuthSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	private final SSLContext sslContext;

	public AuthSSLProtocolSocketFactory(SSLContext sslContext) {
		this.sslContext = sslContext;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket, for example a tunnel through a proxy.
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return sslContext.getSocketFactory().createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return sslContext.getSocketFactory().createSocket(host, port, localAddress, localPort);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		// Null params count as no timeout; a timeout of 0 means wait without limit, the same as
		// the plain overload.
		int timeout = params == null ? 0 : params.getConnectionTimeout();
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		// An unconnected socket lets connect take the timeout: with 5000, a host silent for five
		// seconds makes it throw SocketTimeoutException.
		Socket socket = sslContext.getSocketFactory().createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}
}
