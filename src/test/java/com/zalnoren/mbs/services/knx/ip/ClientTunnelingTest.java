package com.zalnoren.mbs.services.knx.ip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.mbs.services.knx.IllegalFrameException;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.util.ref.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.KnxIpServerStandIn;

/** Tunneling through the library as a caller uses it, against the stand-in on 127.0.0.1 */
public class ClientTunnelingTest implements Constants {

	/**
	 * The hand-built frames below carry this port as the two bytes 0x0E 0x57.
	 */
	private static final int PORT = 3671;

	private static final InetAddress LOCALHOST;
	static {
		try {
			LOCALHOST = InetAddress.getByName("127.0.0.1");
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** A group write of 1 to 1/2/3 */
	private static final byte[] GROUP_WRITE = { 0x00, (byte) 0x81 };

	/** A tunnel that keeps the frames it receives */
	static class Tunnel extends ClientTunneling {
		/**
		 * Filled by onFrameReceived and read by waitFor and the assertions; Vector's methods are
		 * synchronized.
		 */
		final Vector frames = new Vector();

		Tunnel(int protocol, Log log) {
			super(null, protocol, log);
		}

		protected void onFrameReceived(cEMI cemi) {
			frames.addElement(cemi);
		}
	}

	private KnxIpServerStandIn standIn;
	private final Vector tunnels = new Vector();
	private final InetSocketAddress server = new InetSocketAddress(LOCALHOST, PORT);

	@Before
	public void startStandIn() throws IOException {
		// A new server per test, so the tests can expect the first connect of each test to get
		// channel 1.
		standIn = new KnxIpServerStandIn(PORT, 2, "Stand-in");
		standIn.start();
	}

	@After
	public void closeAll() {
		// Disconnects each recorded tunnel, including ones the test already closed or never
		// connected, before the server is stopped.
		for (int i = 0; i < tunnels.size(); ++i) {
			((Tunnel) tunnels.elementAt(i)).disconnect();
		}
		standIn.stop();
	}

	private Tunnel tunnel(int protocol, Log log) {
		// Creation goes through here so that closeAll sees the tunnel; the given Log, possibly
		// null, is passed on as is.
		Tunnel t = new Tunnel(protocol, log);
		tunnels.addElement(t);
		return t;
	}

	private Tunnel connect(int protocol) throws Exception {
		Tunnel t = tunnel(protocol, null);
		t.connect(server);
		return t;
	}

	private static byte[] bytes(Object frame) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((L_Data_cEMI) frame).write(out, 1025);
		return out.toByteArray();
	}

	/** The frame as the bus carries it from tunnel 1 (1.1.1), with the given message code */
	private static byte[] onTheBus(int messageCode) {
		// Equals what L_Data_cEMI(0x0A03, true, GROUP_WRITE) writes except for the message code
		// and the source 0x1101; 0x0A03 splits by >>11, (>>8)&7 and &0xFF into group 1/2/3.
		return new byte[] { (byte) messageCode, 0, (byte) 0xBC, (byte) 0xE0, 0x11, 0x01, 0x0A, 0x03, 1, 0x00, (byte) 0x81 };
	}

	private static void waitFor(Vector frames, int count) throws InterruptedException {
		// Polls at most 50 times 20 ms, about 1 s, then asserts the exact count, so too few and
		// too many frames both fail.
		for (int i = 0; i < 50 && frames.size() < count; ++i) {
			Thread.sleep(20);
		}
		assertEquals(count, frames.size());
	}

	private static void send(DatagramSocket socket, byte[] frame, int port) throws IOException {
		socket.send(new DatagramPacket(frame, frame.length, LOCALHOST, port));
	}

	/** A CONNECT_RESPONSE for channel 1 over the given protocol */
	private static byte[] connectResponse(int protocol) {
		return new byte[] { 6, 0x10, 2, 6, 0, 20, 1, 0, 8, (byte) protocol, 127, 0, 0, 1, 0x0E, 0x57, 4, 4, 0x11, 0x0F };
	}

	/** Plays a server that answers the first CONNECT_REQUEST on the socket, then stays silent */
	private static void answerConnect(final DatagramSocket socket) {
		new Thread(() -> {
			try {
				DatagramPacket request = new DatagramPacket(new byte[64], 64);
				// The reply goes to the request's source address, so it reaches whatever port the
				// tunnel bound; after this one reply nothing answers later requests on the socket.
				socket.receive(request);
				byte[] response = connectResponse(IPV4_UDP);
				socket.send(new DatagramPacket(response, response.length, request.getSocketAddress()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
	}

	@Test
	public void connectsOverUdp() throws Exception {
		Tunnel first = connect(IPV4_UDP);
		Tunnel second = connect(IPV4_UDP);
		assertTrue(first.isConnected());
		// The server hands out channels in connect order, 1 then 2.
		assertEquals(1, first.channelID);
		assertEquals(2, second.channelID);
	}

	@Test
	public void connectsOverTcp() throws Exception {
		Tunnel t = connect(IPV4_TCP);
		assertTrue(t.isConnected());
		assertEquals(1, t.channelID);
	}

	@Test
	public void sendsFrames() throws Exception {
		Tunnel t = connect(IPV4_UDP);
		// the second send needs the sequence counter that the first ACK moved on
		t.send(new L_Data_cEMI(0x0A03, true, GROUP_WRITE));
		t.send(new L_Data_cEMI(0x0A03, true, GROUP_WRITE));
		// The sending tunnel receives frames for its own sends; the second is expected to be the
		// L_Data.con (0x2E) with source 1.1.1 filled in.
		waitFor(t.frames, 2);
		assertArrayEquals(onTheBus(0x2E), bytes(t.frames.elementAt(1)));
	}

	@Test
	public void receivesFramesFromTheBus() throws Exception {
		Tunnel sender = connect(IPV4_UDP);
		Tunnel receiver = connect(IPV4_TCP);
		sender.send(new L_Data_cEMI(0x0A03, true, GROUP_WRITE));
		// A group write sent through the UDP tunnel should reach the TCP tunnel as an L_Data.ind
		// (0x29) with the same body.
		waitFor(receiver.frames, 1);
		assertArrayEquals(onTheBus(0x29), bytes(receiver.frames.elementAt(0)));
	}

	/** Waits out the real 114 s ping period and the 120 s connection timeout */
	@Test
	public void keepAlive() throws Exception {
		// Every deadline below counts from this instant, so slow setup uses up part of the waiting
		// time rather than moving the deadlines.
		final long start = System.currentTimeMillis();
		// answered by the server
		Tunnel answered = connect(IPV4_UDP);
		// answered with E_CONNECTION_ID, once its channel is closed at the server
		Tunnel refused = connect(IPV4_UDP);
		closeAtTheServer(refused.channelID);
		// connected to a server that then stays silent
		final DatagramSocket silent = new DatagramSocket(0, LOCALHOST);
		try {
			answerConnect(silent);
			Tunnel unanswered = tunnel(IPV4_UDP, null);
			unanswered.connect(new InetSocketAddress(LOCALHOST, silent.getLocalPort()));

			// after the ping at 114 s, before 120 s of silence: the error answer has closed
			// one connection, silence none yet
			Thread.sleep(start + 118500 - System.currentTimeMillis());
			assertTrue(unanswered.isConnected());
			assertFalse(refused.isConnected());

			// Polls every 100 ms until the silent connection drops or 145 s have passed since
			// start; in the second case the next assertion fails.
			while (unanswered.isConnected() && System.currentTimeMillis() < start + 145000) {
				Thread.sleep(100);
			}
			assertFalse(unanswered.isConnected());
			// The connection whose pings the server answers must outlive the other two.
			assertTrue(answered.isConnected());
		} finally {
			silent.close();
		}
	}

	@Test
	public void disconnectFreesTheChannel() throws Exception {
		Tunnel first = connect(IPV4_UDP);
		Tunnel second = connect(IPV4_TCP);
		first.disconnect();
		assertFalse(first.isConnected());
		// Disconnect resets channelID to 0.
		assertEquals(0, first.channelID);
		// the stand-in has freed channel 1 on the DISCONNECT_REQUEST
		second.disconnect();
		// With both channels freed, a new connect gets channel 1 again.
		assertEquals(1, connect(IPV4_TCP).channelID);
	}

	@Test
	public void failedConnectLeavesItClosed() throws Exception {
		connect(IPV4_UDP);
		connect(IPV4_TCP);
		Tunnel third = tunnel(IPV4_UDP, null);
		try {
			// Two channels are already taken; the refused connect is expected to surface as
			// IllegalFrameException and to leave the tunnel closed.
			third.connect(server);
			fail("a refused connect must throw");
		} catch (IllegalFrameException expected) {
		}
		assertFalse(third.isConnected());

		// a server that never answers: the connect times out after 10 s
		DatagramSocket silent = new DatagramSocket(0, LOCALHOST);
		try {
			Tunnel unanswered = tunnel(IPV4_UDP, null);
			try {
				unanswered.connect(new InetSocketAddress(LOCALHOST, silent.getLocalPort()));
				fail("an unanswered connect must throw");
			} catch (IOException expected) {
			}
			assertFalse(unanswered.isConnected());
		} finally {
			silent.close();
		}
	}

	@Test
	public void connectsOverTcpWhenTheHeaderComesInParts() throws Exception {
		// An ephemeral port with a backlog of 1; the thread accepts exactly one connection.
		final ServerSocket fake = new ServerSocket(0, 1, LOCALHOST);
		try {
			new Thread(() -> {
				try {
					Socket s = fake.accept();
					// No-delay and the 100 ms pause keep the first 3 bytes in a segment of their
					// own, so the client sees a partial header before the rest.
					s.setTcpNoDelay(true);
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					in.read(new byte[64]); // CONNECT_REQUEST
					byte[] response = connectResponse(IPV4_TCP);
					out.write(response, 0, 3);
					out.flush();
					Thread.sleep(100);
					out.write(response, 3, response.length - 3);
					out.flush();
					// Answers the DISCONNECT_REQUEST that closeAll later sends with a response for
					// channel 1 and status 0, the same bytes
					// disconnectRequestFromTheServerIsAnswered expects from the client.
					in.read(new byte[64]); // DISCONNECT_REQUEST
					out.write(new byte[] { 6, 0x10, 2, 0x0A, 0, 8, 1, 0 });
					s.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			Tunnel t = tunnel(IPV4_TCP, null);
			t.connect(new InetSocketAddress(LOCALHOST, fake.getLocalPort()));
			assertTrue(t.isConnected());
			assertEquals(1, t.channelID);
		} finally {
			fake.close();
		}
	}

	@Test
	public void reconnectAfterASocketErrorStartsTheSequenceAgain() throws Exception {
		Tunnel sender = connect(IPV4_UDP);
		Tunnel receiver = connect(IPV4_UDP);
		sender.send(new L_Data_cEMI(0x0A03, true, GROUP_WRITE));
		sender.send(new L_Data_cEMI(0x0A03, true, GROUP_WRITE));
		waitFor(receiver.frames, 2);
		int channel = receiver.channelID;
		// Feeds a socket error to the receiving tunnel directly; the next line then closes its old
		// channel at the server as well.
		receiver.onSocketError(new IOException("test: socket error"));
		closeAtTheServer(channel);
		// the server starts its sequence at 0 on the new channel
		receiver.connect(server);
		sender.send(new L_Data_cEMI(0x0A03, true, GROUP_WRITE));
		// The third frame only arrives if the reconnected tunnel accepts the sequence that the
		// server restarts on the new channel.
		waitFor(receiver.frames, 3);
	}

	@Test
	public void aFailingFrameHandlerClosesTheConnection() throws Exception {
		// A handler that throws on each frame; the tunnel is expected to close within about 3 s.
		Tunnel t = new Tunnel(IPV4_UDP, null) {
			protected void onFrameReceived(cEMI cemi) {
				throw new IllegalStateException("test: the handler fails");
			}
		};
		tunnels.addElement(t);
		t.connect(server);
		t.send(new L_Data_cEMI(0x0A03, true, GROUP_WRITE)); // its L_Data.con reaches the handler
		for (int i = 0; i < 30 && t.isConnected(); ++i) {
			Thread.sleep(100);
		}
		assertFalse(t.isConnected());
	}

	/** Another party closes the channel at the server, so that the server no longer knows it */
	private static void closeAtTheServer(int channel) throws IOException {
		DatagramSocket other = new DatagramSocket(0, LOCALHOST);
		try {
			int port = other.getLocalPort();
			// Bytes 2 and 3 select the service, byte 5 (16) is the array's length, byte 6 the
			// channel, and the last two bytes carry this socket's port so the response comes back
			// here.
			send(other, new byte[] { 6, 0x10, 2, 9, 0, 16, (byte) channel, 0, 8, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port }, PORT);
			// With a one-second timeout a missing response throws a SocketTimeoutException that
			// fails the calling test instead of blocking it.
			other.setSoTimeout(1000);
			other.receive(new DatagramPacket(new byte[64], 64)); // DISCONNECT_RESPONSE
		} finally {
			other.close();
		}
	}

	@Test
	public void negativeAckThrows() throws Exception {
		Tunnel t = connect(IPV4_UDP);
		// The server no longer knows this channel, so the send must fail with the message checked
		// below.
		closeAtTheServer(t.channelID);
		try {
			t.send(new L_Data_cEMI(0x0A03, true, GROUP_WRITE));
			fail("a negative TUNNELING_ACK must throw");
		} catch (IOException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().startsWith("Negative response, error 0x21"));
		}
	}

	@Test
	public void disconnectRequestFromTheServerEndsTheConnection() throws Exception {
		Tunnel udp = connect(IPV4_UDP);
		Tunnel tcp = connect(IPV4_TCP);
		// Stopping the server is expected to make it send a DISCONNECT_REQUEST to each tunnel; up
		// to 30 s is allowed for both to close.
		standIn.stop();
		for (int i = 0; i < 300 && (udp.isConnected() || tcp.isConnected()); ++i) {
			Thread.sleep(100);
		}
		assertFalse(udp.isConnected());
		assertFalse(tcp.isConnected());
		assertEquals(0, udp.channelID);
	}

	@Test
	public void disconnectRequestFromTheServerIsAnswered() throws Exception {
		DatagramSocket fake = new DatagramSocket(0, LOCALHOST);
		try {
			answerConnect(fake);
			Tunnel t = tunnel(IPV4_UDP, null);
			t.connect(new InetSocketAddress(LOCALHOST, fake.getLocalPort()));
			// A DISCONNECT_REQUEST for channel 1, sent straight to the port the tunnel's
			// connection is bound to.
			send(fake, new byte[] { 6, 0x10, 2, 9, 0, 16, 1, 0, 8, 1, 127, 0, 0, 1, 0x0E, 0x57 }, t.connection.getBindAddress().getPort());
			fake.setSoTimeout(2000);
			DatagramPacket response = new DatagramPacket(new byte[64], 64);
			fake.receive(response);
			// copyOf trims the 64-byte buffer to the received length before comparing.
			assertArrayEquals(new byte[] { 6, 0x10, 2, 0x0A, 0, 8, 1, 0 }, Arrays.copyOf(response.getData(), response.getLength()));
			// closed without waiting for a reply to a request of its own
			for (int i = 0; i < 30 && t.isConnected(); ++i) {
				Thread.sleep(100);
			}
			assertFalse(t.isConnected());
			assertEquals(0, t.channelID);
		} finally {
			fake.close();
		}
	}

	@Test
	public void invalidFramesAreLoggedAsWarnings() throws Exception {
		ByteArrayOutputStream logged = new ByteArrayOutputStream();
		// An autoflushing PrintStream into memory, so the log text can be read while it grows.
		Tunnel t = tunnel(IPV4_UDP, new Log(new PrintStream(logged, true)));
		t.connect(server);
		DatagramSocket other = new DatagramSocket(0, LOCALHOST);
		try {
			// These frames go straight to the tunnel's bound port and never pass the server.
			int port = t.connection.getBindAddress().getPort();
			// one at a time: the client's receive buffer is small
			send(other, new byte[] { 5, 0x10, 2, 8, 0, 8, 1, 0 }, port); // header size
			Thread.sleep(100);
			send(other, new byte[] { 6, 0x20, 2, 8, 0, 8, 1, 0 }, port); // version
			Thread.sleep(100);
			// Bytes 4 and 5 declare 9 bytes while only 8 are sent.
			send(other, new byte[] { 6, 0x10, 2, 8, 0, 9, 1, 0 }, port); // length
		} finally {
			other.close();
		}
		// Waits up to 1 s for three warnings; three occurrences of "WARNING" split the text into
		// four parts.
		for (int i = 0; i < 50 && logged.toString().split("WARNING").length < 4; ++i) {
			Thread.sleep(20);
		}
		String log = logged.toString();
		// The short header may be rejected by either check, so both messages are accepted.
		assertTrue(log, log.contains("Not enough bytes") || log.contains("Invalid KNX/IP frame size"));
		assertTrue(log, log.contains("Unsupported KNX/IP version"));
		assertTrue(log, log.contains("Incomplete KNX/IP frame"));
		// Malformed frames are logged and dropped without closing the connection.
		assertTrue(t.isConnected());
	}
}
