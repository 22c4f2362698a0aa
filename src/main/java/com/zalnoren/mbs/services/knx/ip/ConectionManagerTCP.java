package com.zalnoren.mbs.services.knx.ip;

import com.zalnoren.mbs.services.knx.KnxUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class ConectionManagerTCP extends ConectionManager implements Runnable {
	
	/** The timeout used for the TCP socket */ 
	private static final int SOCKET_TIMEOUT = 5 * 1000;  //5sec

	/** Size of the socket buffers and of the receive buffer */
	private static final int PACKET_SIZE = 8 * 1024;

	// during close() sockets and streams may be set to null!
	private Socket socket;
	private InputStream socketIn;
	private OutputStream socketOut;
	
	/** Used servers IP socket address */
	private InetSocketAddress serverAddress;
	
	//the thread that reads the socket
	private Thread readThread;
	

	/**
	 * @param callback	 
	 * @param bindAddress - ip socket address, may be specified explicitly to bind to
	 */
	public ConectionManagerTCP(ConectionManagerCallback callback, InetSocketAddress bindAddress) {
		super(callback, bindAddress);
	}
	
	public final synchronized boolean isConnected() {
		return running && socket != null;
	}

	public final synchronized void connect(final InetSocketAddress remoteAddr) throws IOException {
		//create socket
		{
			socket = new Socket(remoteAddr.getAddress(), remoteAddr.getPort());
			socket.setReceiveBufferSize(PACKET_SIZE);
			socket.setSendBufferSize(PACKET_SIZE);
			socket.setSoTimeout(SOCKET_TIMEOUT);
			socket.setTcpNoDelay(true);
			
			socketIn = socket.getInputStream();
			socketOut = socket.getOutputStream();
			
	
			//////////// update local address to the used one ///////
			InetAddress newLocalAddr = getLocalAddressFor(remoteAddr.getAddress());

			if(socket.getLocalPort() != bindAddress.getPort() || socket.getLocalAddress() != newLocalAddr){
				bindAddress = new InetSocketAddress(newLocalAddr, socket.getLocalPort());
			}
		}

		//start thread for read
		{
			readThread = new Thread(this, "KNX/IP TCP Connection Manager");
			readThread.start();

			// the thread is not started
			while (!running)
				Thread.yield();
		}

		this.serverAddress = remoteAddr;
	}

	public final synchronized void disconnect() {
		if(socket != null){
			try { socket.close(); } catch (Throwable ignore){}
			socket = null;
		}
		
		if(socketIn != null){
			try { socketIn.close(); } catch (Throwable ignore){}
			socketIn = null;
		}
		
		if(socketOut != null){
			try { socketOut.close(); } catch (Throwable ignore){}
			socketOut = null;
		}
		
		serverAddress = null;

		if(readThread != null){
			if(readThread.isAlive()){
				try{
					// this call may exit before the timeout
					readThread.join(SOCKET_TIMEOUT);
				}catch(InterruptedException e){
					//ignore this exception
				}
			}
			if(readThread.isAlive()){
				readThread.interrupt();
			}
			readThread = null;
		}
	}
	


	public void send(final byte[] data, final int length) throws IOException {
		if(!isConnected()){
			throw new IOException("Not connected");
		}
		
		socketOut.write(data, 0, length);
		
		socketOut.flush();
	}
	
	
	private boolean running;
	
	private byte[] rxData = new byte[PACKET_SIZE];
	
	/**
	 *  The listener of the socket
	 */
	public final void run() {
		running = true;
		
		while(socket != null){
			try {
				int offset;
				
				//read the 6 bytes of the header, which may come in parts
				offset = 0;
				int c = 0;
				while(offset < Constants.HEADER_SIZE_10 && (c = socketIn.read(rxData, offset, Constants.HEADER_SIZE_10-offset)) != -1){
					offset += c;
				}
				if(Constants.HEADER_SIZE_10 != offset){
					throw new IOException("EOF: cannot read header");
				}
		
				//the total length of the packet is in bytes 4 and 5 of the header
				int packetLength = KnxUtil.read2(rxData, 4);
				if(packetLength==-1){
					throw new IOException("EOF: cannot read data length");
				}
				if(packetLength < offset || packetLength > rxData.length){
					throw new IOException("Invalid packet length "+packetLength);
				}
				
				//try 3 times
				for(int i=0; i<3 && packetLength != offset; ++i){
					c = socketIn.read(rxData, offset, packetLength-offset);
					if(c == -1){
						throw new IOException("EOF: cannot read data");
					}
					offset += c;
				}
				
				// do we have more data?
				if(packetLength != offset){
					throw new IOException("EOF: cannot read data, expected "+packetLength+", got "+offset);
				}
				
				processPacket(rxData, packetLength);
			} catch (InterruptedIOException e){
				/* The underlying socket is reset from within close()! */
			} catch (IOException e) {
				callback.onSocketError(e);
			} catch (Throwable t) {
				callback.onSocketError(t);
			}
			
			callback.onSocketIdle();
		}
		
		running = false;
	}

	
	/** Used for debug purposes. */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("ConectionManagerTCP::[");
		sb.append("from:=").append(bindAddress);
		sb.append(" to:=").append(serverAddress);
		sb.append(" running:=").append(running);
		sb.append(" callback:=").append(callback);
		sb.append("]");
		return sb.toString();
	}
}
