package com.zalnoren.mbs.services.knx.cemi.frames;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.cEMI;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The standard cEMI L_Data frame: message code, additional info length and info, control field 1,
 * control field 2 (bit 7: group destination), source address, destination address, NPDU length,
 * then the TPDU (TPCI/APCI and data), whose length is the NPDU length plus one.
 */
public class L_Data_cEMI extends cEMI {

	public static final int L_DATA_REQ = 0x11;
	public static final int L_DATA_CON = 0x2E;
	public static final int L_DATA_IND = 0x29;

	private byte[] additionalInfo;
	private int controlField1;
	private int controlField2;
	private int sourceAddress;
	private int destinationAddress;
	private byte[] tpdu;

	/** An empty frame of the given message code, to be read */
	public L_Data_cEMI(int messageCode) {
		super(messageCode);
	}

	/**
	 * An L_Data.req to send: standard frame, low priority, hop count 6; the source address
	 * is left 0 for the server to fill in.
	 * 
	 * @param destinationAddress the group or individual address
	 * @param group whether the destination is a group address
	 * @param tpdu the TPCI/APCI and data bytes
	 */
	public L_Data_cEMI(int destinationAddress, boolean group, byte[] tpdu) {
		this(L_DATA_REQ);
		this.additionalInfo = new byte[0];
		this.controlField1 = 0xBC;
		this.controlField2 = (group ? 0x80 : 0x00) | 0x60;
		this.destinationAddress = destinationAddress;
		this.tpdu = tpdu;
	}

	public void read(InputStream is, int version) throws IOException {
		final DataInputStream in = new DataInputStream(is);

		additionalInfo = new byte[in.readUnsignedByte()];
		in.readFully(additionalInfo);

		controlField1 = in.readUnsignedByte();
		controlField2 = in.readUnsignedByte();
		sourceAddress = in.readUnsignedShort();
		destinationAddress = in.readUnsignedShort();

		tpdu = new byte[in.readUnsignedByte() + 1];
		in.readFully(tpdu);
	}

	/** @return the number of bytes {@link #write(OutputStream, int)} puts out, message code included */
	public int getSize(int version) {
		return 1 + 1 + additionalInfo.length + 2 + 4 + 1 + tpdu.length;
	}

	public void write(OutputStream os, int version) throws IOException {
		os.write(messageCode);
		os.write(additionalInfo.length);
		os.write(additionalInfo);
		os.write(controlField1);
		os.write(controlField2);
		os.write(sourceAddress >> 8);
		os.write(sourceAddress);
		os.write(destinationAddress >> 8);
		os.write(destinationAddress);
		os.write(tpdu.length - 1);
		os.write(tpdu);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("L_Data_cEMI::[");
		sb.append("messageCode:=0x").append(Integer.toHexString(messageCode));
		sb.append(" controlField1:=0x").append(Integer.toHexString(controlField1));
		sb.append(" controlField2:=0x").append(Integer.toHexString(controlField2));
		sb.append(" source:=").append(sourceAddress >> 12).append('.')
				.append((sourceAddress >> 8) & 0x0F).append('.').append(sourceAddress & 0xFF);
		sb.append(" destination:=");
		if (0 != (controlField2 & 0x80)) {
			sb.append(destinationAddress >> 11).append('/')
					.append((destinationAddress >> 8) & 0x07).append('/').append(destinationAddress & 0xFF);
		} else {
			sb.append(destinationAddress >> 12).append('.')
					.append((destinationAddress >> 8) & 0x0F).append('.').append(destinationAddress & 0xFF);
		}
		sb.append(" tpdu:=").append(KnxUtil.toHex(tpdu));
		sb.append("]");
		return sb.toString();
	}
}
