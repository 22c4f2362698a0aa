/*
 * STAND-IN for a KNX IP interface (a KNXnet/IP server in front of a KNX bus): no such device
 * is on the machines that build and test this library, so this small program plays its part
 * on 127.0.0.1, for the tests and the example. It is not part of the library.
 *
 * It listens on UDP and TCP on one port and serves search, description, tunneling connections
 * (a fixed number of them), connection state, disconnect and tunneling requests. A frame sent
 * through one tunnel goes back to its sender as L_Data.con and to every other open tunnel as
 * L_Data.ind, as a bus would carry it. Its frames are written here from the KNXnet/IP layouts,
 * not with the library's own builder. It prints one line per request.
 *
 * Run: java stubs/KnxIpServerStandIn.java [port (3671)] [tunnels (2)] [friendly name]
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class KnxIpServerStandIn {

	static final int SEARCH_REQUEST = 0x0201, SEARCH_RESPONSE = 0x0202;
	static final int DESCRIPTION_REQUEST = 0x0203, DESCRIPTION_RESPONSE = 0x0204;
	static final int CONNECT_REQUEST = 0x0205, CONNECT_RESPONSE = 0x0206;
	static final int CONNECTIONSTATE_REQUEST = 0x0207, CONNECTIONSTATE_RESPONSE = 0x0208;
	static final int DISCONNECT_REQUEST = 0x0209, DISCONNECT_RESPONSE = 0x020A;
	static final int TUNNELING_REQUEST = 0x0420, TUNNELING_ACK = 0x0421;
	static final int E_CONNECTION_ID = 0x21, E_CONNECTION_TYPE = 0x22, E_NO_MORE_CONNECTIONS = 0x24;

	/** The interface's own individual address, 1.1.0; tunnel n gets 1.1.n */
	static final int INDIVIDUAL_ADDRESS = 0x1100;

	/** One open tunneling connection */
	static class Tunnel {
		int channel;
		int txSequence;
		Socket tcp; // the connection it came on, or null over UDP
		InetSocketAddress data; // the client's data endpoint over UDP
	}

	private final int port;
	private final String friendlyName;
	private final Tunnel[] tunnels;
	private final Vector<Socket> connections = new Vector<Socket>();
	private InetAddress host;
	private DatagramSocket udp;
	private ServerSocket tcp;
	private Thread udpThread, tcpThread;
	private volatile boolean stopped;

	public KnxIpServerStandIn(int port, int tunnelCount, String friendlyName) {
		this.port = port;
		this.friendlyName = friendlyName;
		this.tunnels = new Tunnel[tunnelCount];
	}

	public static void main(String[] args) throws Exception {
		final KnxIpServerStandIn server = new KnxIpServerStandIn(
				args.length > 0 ? Integer.parseInt(args[0]) : 3671,
				args.length > 1 ? Integer.parseInt(args[1]) : 2,
				args.length > 2 ? args[2] : "KNX IP stand-in");
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() {
				server.stop();
			}
		}));
		System.out.println("stand-in: listening on 127.0.0.1:" + server.port + " (UDP and TCP), Ctrl-C stops it");
	}

	public void start() throws IOException {
		host = InetAddress.getByName("127.0.0.1");
		udp = new DatagramSocket(new InetSocketAddress(host, port));
		tcp = new ServerSocket();
		tcp.setReuseAddress(true);
		tcp.bind(new InetSocketAddress(host, port));
		udpThread = new Thread(new Runnable() {
			public void run() {
				receiveUdp();
			}
		}, "stand-in UDP");
		tcpThread = new Thread(new Runnable() {
			public void run() {
				acceptTcp();
			}
		}, "stand-in TCP");
		udpThread.start();
		tcpThread.start();
	}

	/** Sends DISCONNECT_REQUEST to each open tunnel, then closes every socket and frees the port. */
	public void stop() {
		synchronized (this) {
			if (stopped) {
				return;
			}
			stopped = true;
			for (int i = 0; i < tunnels.length; ++i) {
				if (tunnels[i] != null) {
					System.out.println("stand-in: stop, DISCONNECT_REQUEST to channel " + (i + 1));
					sendTo(tunnels[i], frame(DISCONNECT_REQUEST, new byte[] { (byte) (i + 1), 0 },
							hpai(tunnels[i].tcp != null ? 2 : 1)));
					tunnels[i] = null;
				}
			}
			udp.close();
			close(tcp);
			Socket[] open = connections.toArray(new Socket[0]);
			for (int i = 0; i < open.length; ++i) {
				close(open[i]);
			}
		}
		try {
			// the port is free once no thread is blocked on its sockets
			udpThread.join(2000);
			tcpThread.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void receiveUdp() {
		byte[] buffer = new byte[1024];
		while (!stopped) {
			try {
				DatagramPacket p = new DatagramPacket(buffer, buffer.length);
				udp.receive(p);
				handle(buffer, p.getLength(), null, (InetSocketAddress) p.getSocketAddress());
			} catch (IOException e) {
				if (!stopped) {
					System.out.println("stand-in: UDP error " + e);
				}
			}
		}
	}

	private void acceptTcp() {
		while (!stopped) {
			try {
				final Socket s = tcp.accept();
				connections.add(s);
				new Thread(new Runnable() {
					public void run() {
						receiveTcp(s);
					}
				}, "stand-in TCP connection").start();
			} catch (IOException e) {
				if (!stopped) {
					System.out.println("stand-in: TCP error " + e);
				}
			}
		}
	}

	private void receiveTcp(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] buffer = new byte[1024];
			while (true) {
				in.readFully(buffer, 0, 6);
				int length = read2(buffer, 4);
				if (length < 6 || length > buffer.length) {
					throw new IOException("bad frame length " + length);
				}
				in.readFully(buffer, 6, length - 6);
				handle(buffer, length, s, null);
			}
		} catch (IOException e) {
			// the client has closed the connection; its tunnels go with it
		}
		synchronized (this) {
			for (int i = 0; i < tunnels.length; ++i) {
				if (tunnels[i] != null && tunnels[i].tcp == s) {
					tunnels[i] = null;
				}
			}
		}
		close(s);
		connections.remove(s);
	}

	/**
	 * Handles one request.
	 * @param tcp the connection it came on, or null
	 * @param from the sender of a UDP datagram
	 */
	synchronized void handle(byte[] f, int length, Socket tcp, InetSocketAddress from) {
		if (length < 6 || f[0] != 6 || f[1] != 0x10 || read2(f, 4) > length) {
			System.out.println("stand-in: ignored an invalid frame");
			return;
		}
		final int service = read2(f, 2);
		final int channel = f[6] & 0xFF;
		switch (service) {
		case SEARCH_REQUEST:
			System.out.println("stand-in: SEARCH_REQUEST, answering " + endpoint(f, 6, from));
			reply(tcp, endpoint(f, 6, from), frame(SEARCH_RESPONSE, hpai(1), deviceInfo(), families()));
			break;

		case DESCRIPTION_REQUEST:
			System.out.println("stand-in: DESCRIPTION_REQUEST, answering " + endpoint(f, 6, from));
			reply(tcp, endpoint(f, 6, from), frame(DESCRIPTION_RESPONSE, deviceInfo(), families()));
			break;

		case CONNECT_REQUEST: {
			int free = 0;
			while (free < tunnels.length && tunnels[free] != null) {
				++free;
			}
			int status = (f[23] & 0xFF) != 4 ? E_CONNECTION_TYPE : free == tunnels.length ? E_NO_MORE_CONNECTIONS : 0;
			System.out.println("stand-in: CONNECT_REQUEST, " + (status == 0 ? "channel " + (free + 1) : "refused 0x" + Integer.toHexString(status)));
			final InetSocketAddress control = endpoint(f, 6, from);
			if (status != 0) {
				reply(tcp, control, frame(CONNECT_RESPONSE, new byte[] { 0, (byte) status }));
				break;
			}
			Tunnel t = new Tunnel();
			t.channel = free + 1;
			t.tcp = tcp;
			t.data = endpoint(f, 14, from);
			tunnels[free] = t;
			int address = INDIVIDUAL_ADDRESS + t.channel;
			reply(tcp, control, frame(CONNECT_RESPONSE, new byte[] { (byte) t.channel, 0 }, hpai(f[15]),
					new byte[] { 4, 4, (byte) (address >> 8), (byte) address }));
			break;
		}

		case CONNECTIONSTATE_REQUEST:
		case DISCONNECT_REQUEST: {
			boolean open = tunnel(channel) != null;
			System.out.println("stand-in: " + (service == DISCONNECT_REQUEST ? "DISCONNECT_REQUEST" : "CONNECTIONSTATE_REQUEST")
					+ " for channel " + channel + (open ? "" : ", which is not open"));
			if (open && service == DISCONNECT_REQUEST) {
				tunnels[channel - 1] = null;
			}
			reply(tcp, endpoint(f, 8, from), frame(service + 1, new byte[] { (byte) channel, (byte) (open ? 0 : E_CONNECTION_ID) }));
			break;
		}

		case TUNNELING_REQUEST: {
			final int ch = f[7] & 0xFF;
			final Tunnel sender = tunnel(ch);
			System.out.println("stand-in: TUNNELING_REQUEST on channel " + ch + ", sequence " + (f[8] & 0xFF)
					+ ", cEMI message code 0x" + Integer.toHexString(f[10] & 0xFF));
			byte[] ack = frame(TUNNELING_ACK, new byte[] { 4, (byte) ch, f[8], (byte) (sender != null ? 0 : E_CONNECTION_ID) });
			if (sender == null) {
				reply(tcp, from, ack);
				break;
			}
			sendTo(sender, ack);
			if (length < 20 || (f[10] & 0xFF) != 0x11) { // only an L_Data.req goes onto the bus
				break;
			}
			// the bus carries the frame after the ACK, with the sender's individual address as its
			// source; a telegram takes about 20 ms on a TP1 bus
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] cemi = new byte[length - 10];
			System.arraycopy(f, 10, cemi, 0, cemi.length);
			int source = 2 + (cemi[1] & 0xFF) + 2;
			cemi[source] = (byte) ((INDIVIDUAL_ADDRESS + ch) >> 8);
			cemi[source + 1] = (byte) (INDIVIDUAL_ADDRESS + ch);
			for (int i = 0; i < tunnels.length; ++i) {
				Tunnel t = tunnels[i];
				if (t != null) {
					cemi[0] = (byte) (t == sender ? 0x2E : 0x29); // L_Data.con, L_Data.ind
					sendTo(t, frame(TUNNELING_REQUEST, new byte[] { 4, (byte) t.channel, (byte) t.txSequence++, 0 }, cemi));
				}
			}
			break;
		}

		case TUNNELING_ACK:
			break;

		default:
			System.out.println("stand-in: service 0x" + Integer.toHexString(service) + " is not served");
		}
	}

	private Tunnel tunnel(int channel) {
		return channel >= 1 && channel <= tunnels.length ? tunnels[channel - 1] : null;
	}

	/** The endpoint of the HPAI at the offset; the sender's own address where it is 0.0.0.0:0 */
	private static InetSocketAddress endpoint(byte[] f, int offset, InetSocketAddress from) {
		int port = read2(f, offset + 6);
		if (port == 0 || (f[offset + 2] | f[offset + 3] | f[offset + 4] | f[offset + 5]) == 0) {
			return from;
		}
		try {
			byte[] ip = new byte[4];
			System.arraycopy(f, offset + 2, ip, 0, 4);
			return new InetSocketAddress(InetAddress.getByAddress(ip), port);
		} catch (IOException e) {
			return from;
		}
	}

	/** Writes to the TCP connection where there is one, else to the UDP endpoint */
	private void reply(Socket tcp, InetSocketAddress to, byte[] frame) {
		try {
			if (tcp != null) {
				OutputStream out = tcp.getOutputStream();
				out.write(frame);
				out.flush();
			} else if (to != null) {
				udp.send(new DatagramPacket(frame, frame.length, to));
			}
		} catch (IOException e) {
			System.out.println("stand-in: cannot send, " + e);
		}
	}

	private void sendTo(Tunnel t, byte[] frame) {
		reply(t.tcp, t.data, frame);
	}

	/** This server's control endpoint HPAI */
	private byte[] hpai(int protocol) {
		byte[] ip = host.getAddress();
		return new byte[] { 8, (byte) protocol, ip[0], ip[1], ip[2], ip[3], (byte) (port >> 8), (byte) port };
	}

	private byte[] deviceInfo() {
		byte[] dib = new byte[54];
		dib[0] = 54;
		dib[1] = 1; // DEVICE_INFO
		dib[2] = 0x02; // TP1
		dib[3] = 0; // not in programming mode
		dib[4] = (byte) (INDIVIDUAL_ADDRESS >> 8);
		dib[5] = (byte) INDIVIDUAL_ADDRESS;
		// 6-7: project installation 0
		byte[] serial = { 0x00, (byte) 0xC5, 0x10, 0x20, 0x30, 0x40 };
		System.arraycopy(serial, 0, dib, 8, 6);
		byte[] multicast = { (byte) 224, 0, 23, 12 };
		System.arraycopy(multicast, 0, dib, 14, 4);
		byte[] mac = { 0x02, 0x00, 0x5E, 0x10, 0x20, 0x30 };
		System.arraycopy(mac, 0, dib, 18, 6);
		byte[] name = friendlyName.getBytes();
		System.arraycopy(name, 0, dib, 24, Math.min(30, name.length));
		return dib;
	}

	private static byte[] families() {
		return new byte[] { 8, 2, 2, 1, 3, 1, 4, 1 }; // core, device management, tunneling
	}

	private static byte[] frame(int service, byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int length = 6;
		for (int i = 0; i < parts.length; ++i) {
			length += parts[i].length;
		}
		out.write(6);
		out.write(0x10);
		out.write(service >> 8);
		out.write(service);
		out.write(length >> 8);
		out.write(length);
		for (int i = 0; i < parts.length; ++i) {
			out.write(parts[i], 0, parts[i].length);
		}
		return out.toByteArray();
	}

	private static int read2(byte[] f, int offset) {
		return ((f[offset] & 0xFF) << 8) | (f[offset + 1] & 0xFF);
	}

	private static void close(Closeable c) {
		try {
			c.close();
		} catch (IOException ignore) {
		}
	}
}
