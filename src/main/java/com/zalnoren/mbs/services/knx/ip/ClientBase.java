package com.zalnoren.mbs.services.knx.ip;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.time.Time;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class ClientBase implements ConectionManagerCallback, Constants {

	/** Delay between PING requests -
	 * used as a timeout of the main connection */
	private static final int PING_RATE = 114000;

	/** Time of the last PING - 
	 * @see #PING_RATE */
	private long lastPingTime;

	/** Buffer and output stream to send data */
	protected ByteArrayOutputStream sendBuffer;

	/** Packet builder */
	protected PackageBuilder builder;

	/** The connection manager used for the communication */
	protected final ConectionManager connection;

	/** The UDP/TCP protocol */
	protected final int protocol;
	
	/** The client's channel ID, received during
	 * the CONNECT REQUEST */
	protected int channelID;
	
	/** What the receive thread sends when it closes the connection itself,
	 * see {@link #disconnect(int)}; 0 otherwise */
	private int closingService;

	
	/** The logger */
	protected final Log log;

	protected ClientBase(InetSocketAddress serverAddress, int protocol, Log log) {
		this.protocol = protocol;
		this.log = log!=null ? log : new Log(null);

		switch (protocol){
			case IPV4_UDP:
				connection = new ConectionManagerUDP(this, serverAddress);
				break;
			case IPV4_TCP:
				connection = new ConectionManagerTCP(this, serverAddress);
				break;

			default:
				throw new IllegalArgumentException("Unsupported connection type");
		}
	}

	public synchronized boolean isConnected() {
		return connection.isConnected();
	}

	public final synchronized void connect(InetSocketAddress remoteServer) throws IOException, InterruptedException {
		if(!connection.isConnected()){
			doConnectPrepare();
			
			lastPingTime = Time.getTick();
			try {
				connection.connect(remoteServer);
			} catch (IOException e) {
				connection.disconnect();
				throw e;
			}
			
			this.sendBuffer = new ByteArrayOutputStream(256);
			this.builder = new PackageBuilder(sendBuffer);
			
			try{
				doConnect();
			}catch (Exception e) {
				connection.disconnect();
				throw e;
			}
		}
	}

	/** Disconnects from the remote server */
	public final synchronized void disconnect() {
		if(connection.isConnected()){
			if (log.getDebug()){
				log.debug("[KNX/IP Client] disconnect(), channel "+channelID+", connection "+this.connection, null);
			}
			
			doDisconnect();
			connection.disconnect();
			channelID = 0;

			//the session is terminated
			//so we don't need these objects anymore
			this.sendBuffer = null;
			this.builder = null;
		}
	}
	
	/** {@link #disconnect()} on the receive thread, which cannot wait for a reply
	 * that only it would read: the given service is sent without waiting */
	private synchronized void disconnect(int service) {
		closingService = service;
		try{
			disconnect();
		}finally{
			closingService = 0;
		}
	}
	

	public void onInvalidPacket(byte[] data, int length, Throwable t) {
		log.warning("[KNX/IP Client] invalid cEMI frame: "
				+KnxUtil.toHex(data,0,length), t);
	}

	public void onSocketError(Throwable t) {
		log.error("[KNX/IP Client] socket error, closing communication", t);
		// close the communication
		connection.disconnect();
	}

	public boolean onPacketReceived(int serviceType, byte[] data, int length) throws IOException {
		if (log.getDebug()){
			log.debug("[KNX/IP Client] RX: "+KnxUtil.toHex(data, 0, length), null);
		}
		
		switch (serviceType){
			case CONNECTIONSTATE_RESPONSE:
				final boolean ok = length >= 8 && (data[6] & 0xFF) == channelID
						&& (data[7] & 0xFF) == E_NO_ERROR;
				
				if (ok) {
					lastPingTime = Time.getTick();
					
					if (log.getDebug()){
						log.debug("[KNX/IP Client] ping success, time = "+lastPingTime, null);
					}
				} else {
					//disconnect is required
					
					if (log.getDebug()){
						log.debug("[KNX/IP Client] ping error: "+Integer.toHexString(data[7] & 0xFF), null);
					}
					
					disconnect(DISCONNECT_REQUEST);
				}
				
				return true;
				

			case DISCONNECT_REQUEST:
				log.info("[KNX/IP Client] disconnected by request from the remote size");
				disconnect(DISCONNECT_RESPONSE);
				return true;
		}
		
		return false;
	}

	public void onSocketIdle() {
		if(!connection.isConnected()){
			return;
		}
		
		long delay = Time.getTick() - lastPingTime;
		if(delay > CONNECTION_ALIVE_TIME){
			if (log.getDebug()){
				log.debug("[KNX/IP Client] ping timeout, closing connection", null);
			}
			
			// ping timeout
			disconnect(DISCONNECT_REQUEST);
			return;
		}
		
		if(delay < PING_RATE){
			return;
		}
		
		if (log.getDebug()){
			log.debug("[KNX/IP Client] sending ping request, delay is "+delay, null);
		}
		
		try {
			// not in sendBuffer: a send() on another thread may be filling it
			final ByteArrayOutputStream pingBuffer = new ByteArrayOutputStream(16);
			new PackageBuilder(pingBuffer).connectionStateReq(channelID, protocol, connection.getBindAddress());
			sendPacket(pingBuffer);
		} catch (Throwable e) {
			log.error("[KNX/IP Client] ping() : failed", e);
		}
	}
	

	final protected byte[] sendPacket() throws IOException {
		return sendPacket(sendBuffer);
	}
	
	/** Sends the packet in the given buffer, for one built apart from sendBuffer */
	final protected byte[] sendPacket(ByteArrayOutputStream buffer) throws IOException {
		buffer.flush();
		
		final byte[] data = buffer.toByteArray();
		buffer.reset();
		
		if (log.getDebug()){
			log.debug("[KNX/IP Client] TX: "+KnxUtil.toHex(data), null);
		}
		
		connection.send(data, data.length);
		
		return data;
	}
	
	/**
	 * Sends the buffered packet and waits for the reply.
	 * 
	 * @param timeout the time to wait for the reply, in milliseconds
	 * @return the received reply
	 * @throws IOException
	 * @throws InterruptedException 
	 */
	final protected byte[] sendRcvPacket(final long timeout) throws IOException, InterruptedException {
		sendBuffer.flush();
		
		final byte[] data = sendBuffer.toByteArray();
		sendBuffer.reset();
		
		if (log.getDebug()){
			log.debug("[KNX/IP Client] TX: "+KnxUtil.toHex(data), null);
		}
		
		return connection.sendReceive(data, data.length, timeout);
	}

	// ===== to be optionally overwritten by derived classes =====
	
	/**
	 * If any exceptions are thrown in this method, the connection will be closed.
	 * 
	 * @throws IOException
	 * @throws InterruptedException
	 */
	protected void doConnectPrepare() throws IOException, InterruptedException{
	}

	// ===== to be overwritten by derived classes =====

	/**
	 * If any exceptions are thrown in this method, the connection will be closed.
	 * 
	 * @throws IOException
	 * @throws InterruptedException
	 */
	abstract protected void doConnect() throws IOException, InterruptedException;
	
	
	/**
	 * Disconnects properly form the remote side 
	 */
	protected void doDisconnect() {
		try {
			if(closingService==DISCONNECT_RESPONSE){ // to the server's request
				builder.header(DISCONNECT_RESPONSE, 2);
				sendBuffer.write(channelID);
				sendBuffer.write(E_NO_ERROR);
				sendPacket();
				return;
			}
			
			// disconnect form the server
			builder.disconnectReq(channelID, protocol, connection.getBindAddress());
			if(closingService!=0){
				sendPacket();
				return;
			}
			byte[] reply = sendRcvPacket(10000);
			
			int service = KnxUtil.read2(reply, 2);
			if(service!=DISCONNECT_RESPONSE){
				log.warning("[KNX/IP Client] disconnect(): expecting DISCONNECT_RESPONSE, got 0x"+Integer.toHexString(service), null);
			}
		} catch (Throwable e) {
			log.error("[KNX/IP Client] disconnect() error", e);
		}
	}
	
}
