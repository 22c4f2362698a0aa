package com.zalnoren.mbs.services.knx.ip;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes KNXnet/IP frame parts to an output stream.
 */
public class PackageBuilder implements Constants{

	private OutputStream os;
	
	public PackageBuilder() {
		super();
	}

	public PackageBuilder(OutputStream os) {
		this();
		init(os);
	}

	/**
	 * Must be called before any write method. The stream is the only state, so the builder can be
	 * pointed at another stream.
	 */
	public final void init (OutputStream os) {
		this.os = os;
	}

	/**
	 * Writes the 6-byte header. The total length includes the header, e.g. a search request body
	 * of 8 gives 14.
	 */
	public final PackageBuilder header(int serviceId, int bodyLength) throws IOException {
		//Header size : 1 byte
		os.write(HEADER_SIZE_10);
	
		//KNX communication Version: 1 byte
		os.write(EIBNETIP_VERSION_10);

		//Service type identifier : 2 bytes
		write2 (serviceId);		
	  
		//total length : 2 bytes 
		write2 (bodyLength + HEADER_SIZE_10);
	  
		return this;
	}
	
	/**
	 * Always writes 8 bytes. Only the first four address bytes are written, so the address must be
	 * IPv4.
	 */
	public final PackageBuilder hpai (int hostProtocol, InetSocketAddress endpoint) throws IOException {
		//HPAI structure length : 1 byte
		os.write(HPAI_STRUCTURE_LENGTH);

		//host protocol code 1=UDP 2=TCP : 1 byte
		os.write(hostProtocol);
	  
		//IP address: 4 bytes 			  
		byte ip[] = endpoint.getAddress().getAddress();
		for (int i = 0; i < 4; i++) 
			os.write(ip[i]);
	  
		//socket port: 2 bytes
		write2 (endpoint.getPort());

		return this;
	}
	
	public final PackageBuilder searchReq (int hostProtocol, InetSocketAddress endpoint) throws IOException {
		return header (SEARCH_REQUEST, HPAI_STRUCTURE_LENGTH)
				.hpai (hostProtocol, endpoint);
	}

	/**
	 * @throws IOException
	 */
	public final PackageBuilder descriptionReq(int hostProtocol, InetSocketAddress endpoint)
			throws IOException {
		return header (DESCRIPTION_REQUEST, HPAI_STRUCTURE_LENGTH)
				.hpai (hostProtocol, endpoint);
	}

	public final PackageBuilder connectionReq(
			int connectionType, 
			int hostProtocol, 
			InetSocketAddress ctrlEndpoint, 
			InetSocketAddress dataEndpoint) throws IOException {
		header(CONNECT_REQUEST, 2 * HPAI_STRUCTURE_LENGTH + connectionType)
				.hpai (hostProtocol, ctrlEndpoint)
				.hpai (hostProtocol, dataEndpoint);
	  
		//body
		//HPAI Control Endpoint : 8 bytes
		//HPAI Data Endpoint : 8 bytes

		return this;
	}

	/**
	 * @throws IOException
	 */
	public final PackageBuilder connectionStateReq(
			int communicationChannelID,
			int hostProtocol, 
			InetSocketAddress endpoint) throws IOException {
		// The body is 2 + 8 = 10 bytes: channel ID, reserved byte, then the HPAI.
		header(CONNECTIONSTATE_REQUEST, 2 + HPAI_STRUCTURE_LENGTH);
		
		//KNX communication Channel ID: 1 byte
		os.write (communicationChannelID);
		//reserved : 1 byte
		os.write (0);
	  
		//body
		//HPAI Control Endpoint : 8 bytes
		return hpai(hostProtocol, endpoint);
	}

	/**
	 * Always 4 bytes. OutputStream.write keeps only the low 8 bits, so a sequence counter of 256
	 * goes out as 0.
	 */
	public final PackageBuilder connectionHeader(
			int communicationChannelID,
			int sequenceCounter) throws IOException {
		//Connection header size : 1 byte
		os.write (4);
		
		//KNX communication Channel ID: 1 byte
		os.write (communicationChannelID);

		//Sequence Counter : 1 byte
		os.write (sequenceCounter);
		
		//Reserved			: 1 byte
		os.write (0);
		
		return this;
	}
	
	public final PackageBuilder disconnectReq( 
			int communicationChannelID, 
			int hostProtocol,
			InetSocketAddress endpoint) throws IOException {
		header(DISCONNECT_REQUEST, 2 + HPAI_STRUCTURE_LENGTH);
	
		//KNX communication Channel ID: 1 byte
		os.write (communicationChannelID);
		//reserved : 1 byte
		os.write (0);

		//body
		//HPAI Control Endpoint : 8 bytes
		return hpai(hostProtocol, endpoint);
	}
	    
	/**
	 * Big-endian, low 16 bits only, e.g. port 3671 is written as 0x0E 0x57.
	 */
	private void write2 (int x) throws IOException {
		os.write ((x >> 0x08) & 0xff);
		os.write ((x >> 0x00) & 0xff);
	}

}
