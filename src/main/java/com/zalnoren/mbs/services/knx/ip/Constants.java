package com.zalnoren.mbs.services.knx.ip;

/**
 * Shared protocol values; classes implement this interface to use the names unqualified. Byte
 * constants go out as single octets, int ones as wider fields.
 */
public interface Constants {
	// header size 10
	public static final byte HEADER_SIZE_10 = 6;
	
	// eibnetip version 10
	public static final byte EIBNETIP_VERSION_10 = 0x10;
	
	// error codes
	public static final byte E_NO_ERROR = 0x00;
	/**
	 * These header error codes are bytes, while the connection error codes further down are ints.
	 */
	public static final byte E_HOST_PROTOCOL_TYPE = 0x01;
	public static final byte E_VERSION_NOT_SUPPORTED = 0x02;
	public static final byte E_SEQUENCE_NUMBER = 0x04;
	
	// service identifiers
	// - Core service identifiers
	public static final int SEARCH_REQUEST = 0x0201;
	public static final int SEARCH_RESPONSE = 0x0202;
	public static final int DESCRIPTION_REQUEST = 0x0203;
	public static final int DESCRIPTION_RESPONSE = 0x0204;
	public static final int CONNECT_REQUEST = 0x0205;
	public static final int CONNECT_RESPONSE = 0x0206;
	public static final int CONNECTIONSTATE_REQUEST = 0x0207;
	public static final int CONNECTIONSTATE_RESPONSE = 0x0208;
	public static final int DISCONNECT_REQUEST = 0x0209;
	public static final int DISCONNECT_RESPONSE = 0x020a;
	
	// - Device Management service identifiers
	public static final int DEVICE_CONFIGURATION_REQUEST = 0x0310;
	public static final int DEVICE_CONFIGURATION_ACK = 0x0311;
	
	// - Tunneling service identifiers
	public static final int TUNNELING_REQUEST = 0x0420;
	public static final int TUNNELING_ACK = 0x0421;
	
	// - Routing service identifiers
	public static final int ROUTING_INDICATION = 0x0530;
	public static final int ROUTING_LOST_MESSAGE = 0x0531;

	// Host Protocol Codes
	public static final int IPV4_UDP = 0x01;
	public static final int IPV4_TCP = 0x02;
	
	// Connection Types
	public static final int DEVICE_MGMT_CONNECTION = 0x03;
	public static final int TUNNEL_CONNECTION = 0x04;
	public static final int REMLOG_CONNECTION = 0x06;
	public static final int REMCONF_CONNECTION = 0x07;
	public static final int OBJSVR_CONNECTION = 0x08;
	
	// Error codes
	public static final int E_CONNECTION_TYPE = 0x22;	                // connection type not supported by the server 
	public static final int E_CONNECTION_OPTION = 0x23;                 // the server does not support parameters requested via connection option dibs 
	public static final int E_NO_MORE_CONNECTIONS = 0x24;             	// the server cannot sustain other connections 
	public static final int E_CONNECTION_ID = 0x21;                      // no active connection with the suggested id 
	public static final int E_DATA_CONNECTION = 0x26;                    // error that occurred on the (IP or KNX) data connection  
	public static final int E_KNX_CONNECTION = 0x27;                  	// error that occurred on the KNX bus side of the device 
	public static final int E_TUNNELING_LAYER = 0x29;					// Connection option does not support requested tunnel layer
	
	// medium types
	public static final int KNX_MEDIUM_TP0 = 0x01;
	public static final int KNX_MEDIUM_TP1 = 0x02;
	public static final int KNX_MEDIUM_PL110 = 0x04;
	public static final int KNX_MEDIUM_PL132 = 0x08;
	public static final int KNX_MEDIUM_RF = 0x10;

	// timeouts [ms]
	public static final int CONNECT_REQUEST_TIMEOUT = 10000;
	public static final int CONNECTIONSTATE_REQUEST_TIMEOUT = 10000;
	public static final int DEVICE_CONFIGURATION_REQUEST_TIMEOUT = 10000;
	/**
	 * Tunneling requests wait 1 s, a tenth of the 10 s used by the other requests.
	 */
	public static final int TUNNELING_REQUEST_TIMEOUT = 1000;
	/**
	 * 120000 ms is two minutes.
	 */
	public static final int CONNECTION_ALIVE_TIME = 120000;
	
	// tunneling layer types
	public static final int TUNNEL_LINKLAYER = 2;
	public static final int TUNNEL_RAW = 4;
	public static final int TUNNEL_BUSMONITOR = 128;
	
	// length of an HPAI structure
	public static final byte HPAI_STRUCTURE_LENGTH = 8;
	
}
