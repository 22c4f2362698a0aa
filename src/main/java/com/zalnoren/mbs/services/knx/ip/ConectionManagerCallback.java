package com.zalnoren.mbs.services.knx.ip;

import java.io.IOException;

/** All events received from this object are in the context
 * of the receiving thread!
 */
public interface ConectionManagerCallback {
	
	/**
	 * Called when reading from the socket has failed.
	 * @param t
	 */
	public abstract void onSocketError(Throwable t);
	
	
	/**
	 * Called by the receiving thread after each attempt to receive data.
	 */
	public abstract void onSocketIdle();
	
	
	/** The data is replied on the reception thread and you don't have
	 * to store these messages, just process them. When this method
	 * has finished it's work the packet is not used anymore.
	 * @param serviceType
	 * @param data
	 * @param length
	 * @return a flag indicating whether the packet was processed, the
	 * sending thread can wait for it.
	 * @throws IOException
	 */
	public abstract boolean onPacketReceived(int serviceType, byte[] data, int length) throws IOException;
	

	/** Called when an invalid packet has been received. */
	public void onInvalidPacket(byte[] data, int length, Throwable t);

}
