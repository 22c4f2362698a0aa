/*
 * Parses a KNXnet/IP search response datagram into the server's control endpoint HPAI, its device
 * information and its supported service families. These structures follow one another after the
 * 6-byte header. read checks the service type and that the declared total length fits the received
 * data. It then advances an offset through the three structures by each one's own declared length,
 * and a malformed frame raises IllegalFrameException.
 */
package com.zalnoren.mbs.services.knx.ip.discovery;

import com.zalnoren.mbs.services.knx.IllegalFrameException;
import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.ip.Constants;
import com.zalnoren.mbs.services.knx.ip.structures.DEVICE_INFO;
import com.zalnoren.mbs.services.knx.ip.structures.HPAI;
import com.zalnoren.mbs.services.knx.ip.structures.SUPP_SVC_FAMILIES;

/*
Search response frame:
	header
	control endpoint HPAI
	device information DIB
	supported service families DIB
*/

public class SearchResponse implements Constants{
	private HPAI hpai;
	private DEVICE_INFO deviceInfo;
	private SUPP_SVC_FAMILIES serviceInfo;
	
	public SearchResponse() {
	}
	
	public SearchResponse(byte[] buf, int len) {
		this();
		read(buf, len);
	}
	
	
	public void read(byte[] buf, int len) {
//		hdr size 6 | header version (1) | service type 2 | total size 2
		//headerSize, protocolVersion, serviceType(2)
		int stype = KnxUtil.read2(buf, 2);
		if (SEARCH_RESPONSE != stype) {
			throw new IllegalFrameException("Not a search responce");
		}
		
		int totalLength = KnxUtil.read2(buf, 4);
		if (len < totalLength || totalLength > buf.length) {
			throw new IllegalFrameException("Incomplete frame, expected "+totalLength+", received "+len);
		}
		
		// The HPAI's protocol code is its second byte, after the length byte, at offset 7, and the
		// HPAI object needs it before it can read the structure.
		checkOffset(HEADER_SIZE_10+1, totalLength);
		int protoCode = buf[HEADER_SIZE_10+1]&0xff;
		hpai = new HPAI(protoCode);
		
		int offset = HEADER_SIZE_10;
		hpai.read(buf, offset);
		
		// If the HPAI declares 8 bytes, the device information starts at offset 14.
		offset += hpai.getStructureLength();
		checkOffset(offset, totalLength);
		deviceInfo = new DEVICE_INFO();
		deviceInfo.read(buf, offset);
		
		offset += deviceInfo.getStructureLength();
		checkOffset(offset, totalLength);
		serviceInfo = new SUPP_SVC_FAMILIES();
		serviceInfo.read(buf, offset);
	}

	/**
	 * Rejects offsets at or past the frame's end, but the structure at an accepted offset is read
	 * with no further length check.
	 */
	private static void checkOffset(int offset, int totalLength) {
		if (offset < 0 || offset >= totalLength) {
			throw new IllegalFrameException("Structure offset "+offset+" outside frame of length "+totalLength);
		}
	}
	
	public final HPAI getHpai() {
		return hpai;
	}
	
	/**
	 * @return deviceInfo
	 */
	public final DEVICE_INFO getDeviceInfo() {
		return deviceInfo;
	}

	/**
	 * @return serviceInfo
	 */
	public final SUPP_SVC_FAMILIES getServiceInfo() {
		return serviceInfo;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("SearchResponse::[");
			sb.append("\n\t");
			sb.append(hpai);
			sb.append("\n\t");
			sb.append(deviceInfo);
			sb.append("\n\t");
			sb.append(serviceInfo);
		sb.append("\n]");
		return sb.toString();
	}
	
}
