package com.zalnoren.mbs.services.knx.cemi;

import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.io.IOException;
import java.io.InputStream;

/**
 * The base of the cEMI frames. A frame starts with its message code, which selects the class
 * that reads the rest.
 */
public abstract class cEMI {

	/** The message code, the first byte of the frame */
	protected final int messageCode;

	protected cEMI(int messageCode) {
		this.messageCode = messageCode;
	}

	/**
	 * @return a new frame for the message code, or <code>null</code> when the code is not known
	 */
	public static cEMI getInstanceByCode(int messageCode) {
		switch (messageCode) {
			case L_Data_cEMI.L_DATA_REQ:
			case L_Data_cEMI.L_DATA_CON:
			case L_Data_cEMI.L_DATA_IND:
				return new L_Data_cEMI(messageCode);
		}
		return null;
	}

	/**
	 * Reads the frame that follows the message code, and no byte more.
	 * 
	 * @param is the stream positioned after the message code
	 * @param version the cEMI format used by the caller
	 * @throws IOException when the stream ends before the frame
	 */
	public abstract void read(InputStream is, int version) throws IOException;
}
