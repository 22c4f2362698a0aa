package com.zalnoren.mbs.services.knx.ip;

import com.zalnoren.mbs.services.knx.IllegalFrameException;
import com.zalnoren.mbs.services.knx.KnxUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class ConectionManager {

	private final Object rxLock = new Object();
	private boolean rxWait;
	
	// the received reply
	private byte[] rxData;
	
	/** The IP socket address to whom we bind our socket */
	protected InetSocketAddress bindAddress;
	
	/** Event listener */
	protected final ConectionManagerCallback callback;
	

	/** Initializes the basic components of the communication,
	 * however you cannot use the communication until {@link #connect(InetSocketAddress)}
	 * is called.
	 */
	protected ConectionManager(ConectionManagerCallback callback, InetSocketAddress bindAddress){
		if(null== callback){
			throw new NullPointerException("Null call-back handler");
		}
		
		// bind to any address if none is specified
		this.bindAddress = bindAddress==null ? InetSocketAddress.ANY_SOCKET : bindAddress;

		this.callback = callback;
	}
	
	/** 
	 * Connects to the remote server on the specified address.
	 * @throws IOException if the creation of internal resources has failed.
	 */
	public abstract void connect(InetSocketAddress remoteAddr) throws IOException;

	/** Terminates the communication */
	public abstract void disconnect();
	
	/** Checks whether the current connection is on */	
	public abstract boolean isConnected();
	
	/** Sends the specified data */
	public abstract void send(final byte[] data, final int length) throws IOException;
	

	/**
	 * Validates a received packet and passes it to the callback, or to
	 * the thread waiting in {@link #sendReceive(byte[], int, long)}.
	 * 
	 * @param data
	 * @param length
	 */
	protected final void processPacket(byte[] data, int length){
		try{
			validate(data, length);
			
			final int service = KnxUtil.read2(data, 2);

			length = KnxUtil.read2(data, 4);
			if(!callback.onPacketReceived(service, data, length) && rxWait){
				// the method was not capable 
				// of processing the packet?
				
				synchronized (rxLock) {
					rxData = data;
					rxLock.notifyAll();
				}
			}
		} catch (IllegalFrameException e) {
			callback.onInvalidPacket(data, length, e);
		} catch (IOException e) {
			callback.onInvalidPacket(data, length, e);
		}
		
		while(rxWait && rxData!=null && KnxUtil.wait(rxLock, 10)){
			// the packet was not picked-up!
		}
	}
	
	
	public final InetSocketAddress getBindAddress() {
		return bindAddress;
	}
	
	/**
	 * Sends the data and blocks until a reply is received
	 * or the timeout expires.
	 * 
	 * @param data
	 * @param length
	 * @param timeout
	 * @return the received reply
	 * @throws IOException if not connected or no reply was received
	 * @throws InterruptedException
	 */
	public final byte[] sendReceive(byte[] data, int length, long timeout) throws IOException, InterruptedException{
		if(!isConnected())
			throw new IOException("Not connected");

		byte[] response;
		
		synchronized (rxLock) {
			this.rxWait = true;

			//send the request
			send(data, length);

			try{
				//wait for response
				//wait(...) can exit before the timeout and
				//response can be null!
				rxLock.wait(timeout);
				response = rxData;
			}finally{
				this.rxData = null;
				this.rxWait = false;
			}
		}
		
		if(response==null)
			throw new IOException("Cannot receive reply");
		
		return response;
	}
	
	
	private void validate(byte[] data, int length){
		//header size
		if(length<Constants.HEADER_SIZE_10){
			throw new IllegalFrameException("Not enough bytes for KNX/IP header");
		}

		//header size
		if(Constants.HEADER_SIZE_10!=data[0]){
			throw new IllegalFrameException("Invalid KNX/IP frame size");
		}
		
		//version 1.0
		if(Constants.EIBNETIP_VERSION_10!=data[1]){
			throw new IllegalFrameException("Unsupported KNX/IP version");
		}
		
		//packet size
		int packetLength = KnxUtil.read2(data, 4);
		if(packetLength > length){
			throw new IllegalFrameException("Incomplete KNX/IP frame, expecting "+packetLength+", received "+length+" bytes");
		}
	}

	
	/**
	 * Finds the local address most similar to the specified address.
	 * Returns <code>null</code> if no local address matches.
	 *
	 * @param address
	 * @return the matching local address
	 */
	public static final InetAddress getLocalAddressFor(final InetAddress address) throws UnknownHostException{
		if(address.getAddress()[0]==127){
			//the only way to get there is 'local' communication,
			//so we're going to return local values
			return address;
		}
		
		final InetAddress[] addresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
		
		if(addresses==null){
			throw new NullPointerException("No local interfaces defined!");
		}
		
		// find largest equal mask
		{
			int index = -1, max = 0;
			int addressHash = address.hashCode();
			
			for(int i=0; i<addresses.length; ++i){
				int localAddrHash = addresses[i].hashCode();
				
				for(int j=0; j<4; ++j){
					// the first j+1 octets
					int mask = 0xFFFFFFFF << 8*(3-j);
					
					if( (localAddrHash & mask) == (addressHash & mask)){
						if(max < j+1){
							max = j+1;
							index = i;
						}
					}
				}
			}
			
			if(index >= 0){
				return addresses[index];
			}
		}
		
		return null;
	}	

}
