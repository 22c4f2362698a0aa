/*
 * Finds and queries KNXnet/IP servers over UDP. search multicasts a search request from a fresh
 * socket and collects every reply until the timeout ends, while describe sends a description
 * request to one endpoint and waits for a single reply. Both encode through one PackageBuilder
 * into one shared byte stream, so building and sending happen together under a lock on the
 * builder. Each request gives the local address and the socket's own port as the place replies
 * should go.
 */
package com.zalnoren.mbs.services.knx.ip.discovery;

import com.zalnoren.mbs.services.knx.ip.Constants;
import com.zalnoren.mbs.services.knx.ip.InetSocketAddress;
import com.zalnoren.mbs.services.knx.ip.PackageBuilder;
import com.zalnoren.util.time.Time;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.Vector;

public class Discoverer implements Constants{
	private static final boolean DEBUG = false;
	/**
	 * KNXnet/IP multicast group and port. The system property knx.ip.multicast.target points
	 * the search at another host. If the lookup fails, the target stays null.
	 */
	private static final InetSocketAddress KNX_IP_MULTICAST_TARGET;
	
	static {
		InetSocketAddress mcastTarget = null;
		try {
			mcastTarget = new InetSocketAddress(System.getProperty("knx.ip.multicast.target", "224.0.23.12"), 3671);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		KNX_IP_MULTICAST_TARGET = mcastTarget; 
	}
	
	private InetAddress localAddress;

	private ByteArrayOutputStream baos;
	private PackageBuilder builder;
	/**
	 * @throws IOException
	 */
	public Discoverer(String interfaceIp) throws IOException {
		// With no interface given, the host's own address is the one advertised in requests.
		if (null == interfaceIp) {
			localAddress = InetAddress.getLocalHost();
		} else {
			localAddress = InetAddress.getByName(interfaceIp);
		}
		baos = new ByteArrayOutputStream();
		builder = new PackageBuilder(baos);
	}
	
	public SearchResponse[] search(int timeout) throws IOException {
		DatagramSocket dsock = new MulticastSocket();
		try {
			dsock.setSoTimeout(timeout);
			InetSocketAddress isaddr = new InetSocketAddress(localAddress, dsock.getLocalPort());
			synchronized (builder) {
				builder.searchReq(IPV4_UDP, isaddr);
				sendPacket(dsock, KNX_IP_MULTICAST_TARGET);
			}
			
			Vector v = null;
			
			// collect responses until the timeout has elapsed
			long wake = Time.getTick() + timeout;
			while (wake > Time.getTick()) {
				// A receive timeout only ends this wait, and the loop then checks the deadline
				// again.
				try {
					// no receive waits past the deadline
					dsock.setSoTimeout((int) Math.max(1, wake - Time.getTick()));
					DatagramPacket dpack = rcvPacket(dsock);
					if (null == v) {
						v = new Vector(2);
					}
					// A reply that fails to parse throws out of search, which ends collection and
					// closes the socket.
					v.addElement(new SearchResponse(dpack.getData(), dpack.getLength()));
				} catch (InterruptedIOException ie) {
				}
			}
			// If no reply arrived, the result is null rather than an empty array.
			SearchResponse[] resps = null;
			if (null != v) {
				resps = new SearchResponse[v.size()];
				v.copyInto(resps);
			}
			return resps;
		}
		finally {
			dsock.close();
		}
	}

	/**
	 * @throws IOException
	 */
	public DescriptionResponse describe(InetSocketAddress ep, int timeout) throws IOException {
		DatagramSocket dsock = new DatagramSocket();
		try {
			dsock.setSoTimeout(timeout);
			InetSocketAddress isaddr = new InetSocketAddress(localAddress, dsock.getLocalPort());
			synchronized (builder) {
				builder.descriptionReq(IPV4_UDP, isaddr);
				sendPacket(dsock, ep);
			}
			
			DatagramPacket dpack = rcvPacket(dsock);
			
			return new DescriptionResponse(dpack.getData(), dpack.getLength());
		}
		finally {
			dsock.close();
		}
	}
	
	private void sendPacket(DatagramSocket dsock, InetSocketAddress isaddr) throws IOException {
		byte[] buf = baos.toByteArray();
		// The reset empties the shared stream so the next request built by the builder starts at
		// byte 0.
		baos.reset();
		
		dsock.send(new DatagramPacket(buf, buf.length, isaddr.getAddress(), isaddr.getPort()));
	}
	
	private DatagramPacket rcvPacket(DatagramSocket dsock) throws IOException {
		// A datagram longer than 128 bytes is truncated to the buffer, and getLength then reports
		// 128.
		final int BUF_SIZE = 128;
		DatagramPacket dpack = new DatagramPacket(new byte[BUF_SIZE], BUF_SIZE);
		dsock.receive(dpack);
		return dpack;
	}

}
