/*
 * Checks that L_Data_cEMI writes exactly the expected bytes, that a frame read back through
 * cEMI.getInstanceByCode consumes only its own bytes, and that writing a read frame reproduces the
 * input with getSize equal to the written count.
 */
package com.zalnoren.mbs.services.knx.cemi.frames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalnoren.mbs.services.knx.cemi.cEMI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class L_Data_cEMITest {

	/** Reads the frame back as ClientTunneling does, from a stream holding one byte more */
	private static byte[] readBack(byte[] frame) throws IOException {
		byte[] data = new byte[frame.length + 1];
		System.arraycopy(frame, 0, data, 0, frame.length);
		// The stream holds the frame without its message code plus one spare trailing byte, so the
		// available() result of 1 shows that read stopped at the frame's end.
		ByteArrayInputStream is = new ByteArrayInputStream(data, 1, frame.length);
		L_Data_cEMI read = (L_Data_cEMI) cEMI.getInstanceByCode(frame[0] & 0xFF);
		read.read(is, 1025);
		assertEquals(1, is.available());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		read.write(out, 1025);
		assertEquals(out.size(), read.getSize(1025));
		return out.toByteArray();
	}

	@Test
	public void writtenFrameReadsBackTheSame() throws IOException {
		L_Data_cEMI req = new L_Data_cEMI(0x0A03, true, new byte[] { 0x00, (byte) 0x81 });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		req.write(out, 1025);
		byte[] written = out.toByteArray();
		// 0xE0 is the group bit 0x80 combined with 0x60, the two source bytes stay 0, and the 1 is
		// the 2-byte TPDU length minus one.
		assertArrayEquals(new byte[] { 0x11, 0, (byte) 0xBC, (byte) 0xE0, 0, 0, 0x0A, 0x03, 1, 0x00, (byte) 0x81 }, written);
		assertEquals(written.length, req.getSize(1025));
		assertArrayEquals(written, readBack(written));

		// an L_Data.ind with additional info, to an individual address
		byte[] ind = { 0x29, 2, 0x03, 0x00, (byte) 0xB0, 0x60, 0x11, 0x01, 0x11, 0x02, 2, 0x00, (byte) 0x80, 0x12 };
		assertArrayEquals(ind, readBack(ind));

		assertNull(cEMI.getInstanceByCode(0xFC));
	}
}
