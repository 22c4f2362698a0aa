package com.zalnoren.mbs.services.knx.ip;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class InetSocketAddress {
	public static final InetAddress ANY_HOST;
	public static final InetSocketAddress ANY_SOCKET;
	
	static {
		InetAddress ia = null;
		try {
			// If this lookup fails, ANY_HOST and the address inside ANY_SOCKET stay null.
			ia = InetAddress.getByName("0.0.0.0");
		}
		catch (UnknownHostException uhe) {
			uhe.printStackTrace();
		}
		ANY_HOST = ia;
		ANY_SOCKET = new InetSocketAddress(ANY_HOST, 0);	
	}
	
	private final InetAddress addr;
	private final int port;

	public InetSocketAddress(InetAddress addr, int port) {
		if (port < 0 || port > 65535)
			throw new IllegalArgumentException("Invalid port: "+port);
		// Passing null asks for the wildcard address.
		this.addr = addr == null ? ANY_HOST : addr;
		this.port = port;
	}

	/**
	 * @throws UnknownHostException
	 */
	public InetSocketAddress(String host, int port)
			throws UnknownHostException {
		this(InetAddress.getByName(host), port);
	}

	public int getPort() {
		return port;
	}

	public InetAddress getAddress() {
		return addr;
	}

	public String toString() {
		return addr + ":" + port;
	}
	
	/**
	 * Equal objects have the same port and equal addresses, so their sums are equal too.
	 */
	public int hashCode() {
		return (addr == null?0:addr.hashCode()) + port;
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof InetSocketAddress))
			return false;
		InetSocketAddress x = (InetSocketAddress) obj;

		if (port != x.port)
			return false;

		if (addr == null)
			return x.addr == null;

		return addr.equals(x.addr);
	}
}
