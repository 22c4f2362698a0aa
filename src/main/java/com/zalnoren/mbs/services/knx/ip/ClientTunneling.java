/*
 * Runs a KNX/IP tunneling session on top of ClientBase. doConnect sends a CONNECT_REQUEST with a
 * tunnel CRI, then checks the CONNECT_RESPONSE's status, HPAI and CRD, and keeps the channel ID
 * and individual address it carries. send wraps an L_Data cEMI frame in a TUNNELING_REQUEST,
 * blocks for the TUNNELING_ACK and then advances txSequenceCounter. Incoming TUNNELING_REQUESTs
 * reach onPacketReceived on the receive thread, where they are acknowledged with
 * rxSequenceCounter, parsed into a cEMI and handed to onFrameReceived. doConnect and doDisconnect
 * both reset the two counters.
 */
package com.zalnoren.mbs.services.knx.ip;

import com.zalnoren.mbs.services.knx.IllegalFrameException;
import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.NotSupportedException;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.util.ref.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The KNX/IP TUNNELING client. It sends L_Data cEMI frames
 * and receives cEMI frames from the KNX/IP server.
 */
public class ClientTunneling extends ClientBase {
	
	/** Sequence counter for the outgoing TUNNEING requests */
	private byte txSequenceCounter;
	
	/** Sequence counter for the incoming TUNNEING requests */
	private byte rxSequenceCounter;
	
	/**
	 * Read from CRD bytes 18 and 19 of the CONNECT_RESPONSE and reset to 0 by doDisconnect.
	 */
	private int knxIndividualAddress;
	
	
	public ClientTunneling(InetSocketAddress socketAddr, int protocolType, Log log) {
		super(socketAddr, protocolType, log);
	}
	
	/** Sends the specified LData cEMI frame
	 * @param lData
	 * @throws IOException
	 * @throws InterruptedException 
	 */
	public final synchronized void send(L_Data_cEMI lData) throws IOException, InterruptedException {
		if (log.getDebug()){
			log.debug("[KNX/IP Tunneling] send() "+lData, null);
		}
		
		// The body length is the 4-byte connection header plus the cEMI size, computed with the
		// same 1025 argument that write gets, so the header matches the bytes that follow.
		builder.header(TUNNELING_REQUEST, 4+lData.getSize(1025))
		.connectionHeader(channelID, txSequenceCounter);

		lData.write(sendBuffer, 1025);
		
		// The ACK reaches this thread because neither ClientBase nor this class handles
		// TUNNELING_ACK, so onPacketReceived returns false for it.
		final byte[] reply = sendRcvPacket(TUNNELING_REQUEST_TIMEOUT);
		
		final int service = KnxUtil.read2(reply, 2);
		final int packetLength = KnxUtil.read2(reply, 4);
		// At least 10 bytes are needed because byte 8 holds the echoed sequence and byte 9 the
		// status.
		if(TUNNELING_ACK != service || packetLength < 10 ){
				throw new IOException("Cannot receive valid TUNNELING_ACK reply"+KnxUtil.toHex(reply, 0, packetLength));
		}
		
		final byte seqCounter = reply[8];
		// Accepts an echo within one of the counter, so with a counter of 5 the values 4, 5 and 6
		// pass.
		if(txSequenceCounter < seqCounter - 1 || txSequenceCounter > seqCounter + 1){
				throw new IOException("Invalid sequence number, expected "+txSequenceCounter+", got "+reply[8]);
		}
		
		// check for negative response
		if(E_NO_ERROR != reply[9]){
			throw new IOException("Negative response, error 0x"+Integer.toHexString(reply[9] & 0xFF));
		}

		// Advances only after a valid ACK, so a send that throws leaves the counter where it was
		// for the next attempt.
		++txSequenceCounter;
	}
	
	
	public final boolean onPacketReceived(int serviceType, byte[] data, int length) throws IOException {
		final boolean b = super.onPacketReceived(serviceType, data, length);
		
		if(TUNNELING_REQUEST==serviceType){
			// Acknowledges before parsing, so a frame whose cEMI read throws is still
			// acknowledged; that IOException reaches processPacket, which reports it through
			// onInvalidPacket.
			ack(data);
			
			// Byte 10 follows the 6-byte header and 4-byte connection header; the cEMI body starts
			// at 11, and length is the header's packet length.
			final int code = data[10] & 0xFF;
			
			final cEMI cemi = cEMI.getInstanceByCode(code);
			if(cemi!=null){
				InputStream is = KnxUtil.getReusableByteStream(data, 11, length-11);
				try{
					cemi.read(is, 1025);
					onFrameReceived(cemi);
				}finally{
					is.close();
				}
			}else{
				log.error("[KNX/IP Tunneling] unsupported cEMI frame, message code is 0x"+Integer.toHexString(code), null);
			}
			
			return true;
		}
		
		return b;
	}


	
	// ===== to be overwritten by derived classes =====

	protected void doConnect() throws IOException, InterruptedException {
		// a new channel starts both sequences at 0, also after a socket error skipped doDisconnect()
		txSequenceCounter = 0;
		rxSequenceCounter = 0;
		
		// The bind address serves as both the control and the data endpoint.
		builder.connectionReq(TUNNEL_CONNECTION, protocol, connection.getBindAddress(), connection.getBindAddress());
		
		// CRI: length, connection type, layer, reserved
		sendBuffer.write(4);
		sendBuffer.write(TUNNEL_CONNECTION);
		sendBuffer.write(TUNNEL_LINKLAYER);
		sendBuffer.write(0x00);
		
		final byte[] reply = sendRcvPacket(CONNECT_REQUEST_TIMEOUT);
		
		final int serviceType = KnxUtil.read2(reply, 2);
		if(serviceType==CONNECT_RESPONSE){
			final int packetLength = KnxUtil.read2(reply, 4);
			// 20 bytes is the 6-byte header, channel and status, the 8-byte HPAI at offset 8 and
			// the 4-byte CRD at offset 16.
			if(packetLength<20){
				throw new IllegalFrameException("Invalid connect response, not enough bytes");
			}
			
			// check channel id
			this.channelID = reply[6] & 0xFF;
			if (log.getDebug()){
				log.debug("[KNX/IP Tunneling] connect() channelID = "+channelID, null);
			}
			
			// error
			final int status = reply[7] & 0xFF;
			if(E_NO_ERROR!=status){
				throw new IllegalFrameException("Server returned ERROR - 0x"+Integer.toHexString(status));
			}

			// check HPAI
			if(HPAI_STRUCTURE_LENGTH!=(reply[8] & 0xFF) ){
				throw new IllegalFrameException("Invalid HPAI length");
			}
			
			int connectionType = reply[9] & 0xFF;
			// The HPAI protocol byte must equal the IPV4_UDP or IPV4_TCP value this client was
			// built with.
			if(this.protocol != connectionType){
				throw new NotSupportedException("Protocol mismatch - expected "+this.protocol+", server supports "+connectionType);
			}
			// the rest of the HPAI is skipped
			
			// check CRD
			if(4!=(reply[16] & 0xFF)){
				throw new IllegalFrameException("Invalid CRD length");
			}
			
			connectionType = reply[17] & 0xFF;
			if(TUNNEL_CONNECTION != connectionType){
				throw new NotSupportedException("The server doesn't support tunnel connection");
			}
			
			this.knxIndividualAddress = KnxUtil.read2(reply, 18);
			if (log.getDebug()){
				log.debug("[KNX/IP Tunneling] connect() knxIndividualAddress = "+knxIndividualAddress, null);
			}
		}else{
			throw new IllegalFrameException("Expected CONNECT_RESPONCE, got 0x"+Integer.toHexString(serviceType));
		}
	}
	
	
	protected void doDisconnect() {
		// The disconnect is sent while channelID still holds the channel, and only after that are
		// the fields cleared.
		super.doDisconnect();
		
		txSequenceCounter = 0;
		rxSequenceCounter = 0;
		channelID = 0;
		knxIndividualAddress = 0;
	}
	
	
	/**
	 * Hook for subclasses, called on the receive thread once a frame has been parsed.
	 */
	protected void onFrameReceived(cEMI cemi) {
		if (log.getDebug()){
			log.debug("[KNX/IP Tunneling] onFrameReceived() : "+cemi, null);
		}
	}
	
	
//	==============================================
//	                Private API
//	==============================================
	
	/** Sends a TUNNELING_ACK
	 * 
	 * @param data
	 */
	private void ack(byte[] data) {
		final int packetLength = KnxUtil.read2(data, 4);
		
		// Byte 8, the sequence number, must be present.
		if(packetLength < 9){
			if (log.getDebug()){
				log.debug("[KNX/IP Tunneling] ack() : Incomplete TUNNELING_REQUEST reply", null);
			}
			
			return;
		}
		
		final byte seqCounter = data[8];

		//check sequence counter (allow skipped numbers)
		if(rxSequenceCounter < seqCounter - 1 || rxSequenceCounter > seqCounter + 1){
			log.error("[KNX/IP Tunneling] ack() : Invalid sequence number, expected "+rxSequenceCounter+", got "+seqCounter, null);
			return;
		}
		
		if(rxSequenceCounter != seqCounter){
			rxSequenceCounter = seqCounter;
		}

		try {
			// not in sendBuffer: a send() waiting for its TUNNELING_ACK holds it and this object
			final ByteArrayOutputStream ackBuffer = new ByteArrayOutputStream(10);
			new PackageBuilder(ackBuffer).header(TUNNELING_ACK, 4)
			.connectionHeader(channelID, rxSequenceCounter);
			sendPacket(ackBuffer);
		}catch (Throwable e) {
			log.error("[KNX/IP Tunneling] ack() : failed", e);
		}
		
		// Incremented even when sending the ACK failed.
		++rxSequenceCounter;
	}
}
