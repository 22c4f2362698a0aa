package com.zalnoren.mbs.services.knx;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Helpers shared by the KNX code: byte access, hex text for the logs and waiting.
 */
public final class KnxUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private KnxUtil() {
	}

	/** Reads an unsigned big-endian 16-bit value, e.g. 0x0E 0x57 gives 3671. */
	public static int read2(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	public static String toHex(byte[] data) {
		return toHex(data, 0, data.length);
	}

	/** The bytes as hex pairs separated by spaces, e.g. "06 10 02 01". */
	public static String toHex(byte[] data, int offset, int length) {
		StringBuffer sb = new StringBuffer(length * 3);
		for (int i = offset; i < offset + length; ++i) {
			if (i > offset) {
				sb.append(' ');
			}
			sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	/** An input stream over the given slice of the array; the array is not copied. */
	public static InputStream getReusableByteStream(byte[] data, int offset, int length) {
		return new ByteArrayInputStream(data, offset, length);
	}

	/**
	 * Waits on the monitor of the lock for at most the given time.
	 * 
	 * @return <code>false</code> when the wait was interrupted
	 */
	public static boolean wait(Object lock, long ms) {
		synchronized (lock) {
			try {
				lock.wait(ms);
				return true;
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
