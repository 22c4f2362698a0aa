package com.zalnoren.mbs.services.knx.ip;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class ConectionManagerUDP extends ConectionManager implements Runnable {
	
	/** The timeout for the UDP packages */ 
	private static final int SOCKET_TIMEOUT = 1 * 1000;  //1 sec

	/** Size of the socket buffers and of the packet buffer */
	private static final int PACKET_SIZE = 1 * 1024;
	
	private DatagramSocket socket;
	private DatagramPacket rxPacket, txPacket;
	
	/**
	 * Used servers IP socket address. 
	 * We send UDP packets to this address.
	 */
	private InetSocketAddress serverAddress;
	
	//the thread that reads the socket
	private Thread readThread;
	

	/**
	 * @param callback	 
	 * @param bindAddress - ip socket address, may be specified explicitly to bind to
	 */
	public ConectionManagerUDP(ConectionManagerCallback callback, InetSocketAddress bindAddress) {
		super(callback, bindAddress);
	}
	
	public final synchronized boolean isConnected() {
		return running && socket != null;
	}

	public final synchronized void connect(final InetSocketAddress remoteAddr) throws IOException {
		//create socket
		{
			socket = new DatagramSocket(bindAddress.getPort(), bindAddress.getAddress());
			socket.setReceiveBufferSize(PACKET_SIZE);
			socket.setSendBufferSize(PACKET_SIZE);
			socket.setSoTimeout(SOCKET_TIMEOUT);
			
			final byte buff[] = new byte[PACKET_SIZE];
			rxPacket = new DatagramPacket(buff, buff.length);
			txPacket = new DatagramPacket(buff, buff.length);
			
			//////////// update local address to the used one ///////
			InetAddress newLocalAddr = getLocalAddressFor(remoteAddr.getAddress());

			if(socket.getLocalPort() != bindAddress.getPort() || socket.getLocalAddress() != newLocalAddr){
				bindAddress = new InetSocketAddress(newLocalAddr, socket.getLocalPort());
			}

		}

		//start thread for read
		{
			readThread = new Thread(this, "KNX/IP UDP Connection Manager");
			readThread.start();

			// the thread is not started
			while (!running)
				Thread.yield();
		}

		this.serverAddress = remoteAddr;
	}

	public final synchronized void disconnect() {
		if(socket != null){
			socket.close();
			socket = null;
		}
		
		this.rxPacket = null;
		this.txPacket = null;
		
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

	/** 
	 * {@inheritDoc}
	 */
	public synchronized void send(final byte[] data, final int length) throws IOException {
		if(!isConnected()){
			throw new IOException("Not connected");
		}
		
		txPacket.setData(data, 0, length);
		txPacket.setPort(serverAddress.getPort());
		txPacket.setAddress(serverAddress.getAddress());
		
		socket.send(txPacket);
	}
	
	
	private boolean running;
	
	/**
	 *  The listener of the socket
	 */
	public final void run() {
		running = true;
		
		while(socket != null){
			try {
				socket.receive(rxPacket);
				processPacket(rxPacket.getData(), rxPacket.getLength());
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
		sb.append("ConectionManagerUDP::[");
		sb.append("from:=").append(bindAddress);
		sb.append(" to:=").append(serverAddress);
		sb.append(" running:=").append(running);
		sb.append(" callback:=").append(callback);
		sb.append("]");
		return sb.toString();
	}
}
