/*
 * Parses a KNXnet/IP description response datagram into its device information and supported
 * service families. read checks the service type and the declared total length from the 6-byte
 * header. It then reads the two structures back to back, each starting where the previous one's
 * declared length ends. A malformed frame raises IllegalFrameException, and both getters return
 * null before any read.
 */
package com.zalnoren.mbs.services.knx.ip.discovery;

import com.zalnoren.mbs.services.knx.IllegalFrameException;
import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.ip.Constants;
import com.zalnoren.mbs.services.knx.ip.structures.DEVICE_INFO;
import com.zalnoren.mbs.services.knx.ip.structures.SUPP_SVC_FAMILIES;

public class DescriptionResponse implements Constants{
	private DEVICE_INFO deviceInfo;
	private SUPP_SVC_FAMILIES serviceInfo;
	
	public DescriptionResponse() {
	}
	
	public DescriptionResponse(byte[] buf, int len) {
		this();
		read(buf, len);
	}
	
	public void read(byte[] buf, int len) {
		//headerSize, protocolVersion, serviceType(2)
		int stype = KnxUtil.read2(buf, 2);
		if (DESCRIPTION_RESPONSE != stype) {
			throw new IllegalFrameException("Not a description responce");
		}
		
		int totalLength = KnxUtil.read2(buf, 4);
		// The declared length must fit in both the received bytes and the buffer, so a total of 64
		// with len 60 is rejected.
		if (len < totalLength || totalLength > buf.length) {
			throw new IllegalFrameException("Incomplete frame, expected "+totalLength+", received "+len);
		}
		
		int offset = HEADER_SIZE_10;
		checkOffset(offset, totalLength);
		deviceInfo = new DEVICE_INFO();
		deviceInfo.read(buf, offset);
		
		// For example, a device information block that declares 54 bytes puts the service families
		// at offset 60.
		offset += deviceInfo.getStructureLength();
		checkOffset(offset, totalLength);
		serviceInfo = new SUPP_SVC_FAMILIES();
		serviceInfo.read(buf, offset);
	}

	/**
	 * Only checks that a structure's first byte lies inside the frame, not that the whole
	 * structure fits.
	 */
	private static void checkOffset(int offset, int totalLength) {
		if (offset < 0 || offset >= totalLength) {
			throw new IllegalFrameException("Structure offset "+offset+" outside frame of length "+totalLength);
		}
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
		sb.append("DescriptionResponse::[");
			sb.append("\n\t");
			sb.append(deviceInfo);
			sb.append("\n\t");
			sb.append(serviceInfo);
		sb.append("\n]");
		return sb.toString();
	}

}
