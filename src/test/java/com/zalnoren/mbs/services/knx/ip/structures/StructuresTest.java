/*
 * Reads the structures DEVICE_INFO, SUPP_SVC_FAMILIES, HPAI and MFR_DATA from hand-built arrays at
 * given offsets, and checks that SearchResponse and DescriptionResponse accept their own frames
 * but reject the other service type or a received length shorter than declared. Wrong types and
 * lengths are expected to raise IllegalFrameException.
 */
package com.zalnoren.mbs.services.knx.ip.structures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalnoren.mbs.services.knx.IllegalFrameException;
import com.zalnoren.mbs.services.knx.ip.discovery.DescriptionResponse;
import com.zalnoren.mbs.services.knx.ip.discovery.SearchResponse;

import org.junit.Test;

public class StructuresTest {

    /** A 54-byte DEVICE_INFO followed by SUPP_SVC_FAMILIES (core 1, tunneling 2, routing 3) */
    private static byte[] dibs(String name) {
        // 54 bytes of DEVICE_INFO followed by the 8-byte family list; name bytes left unused stay
        // zero.
        byte[] data = new byte[54 + 8];
        byte[] head = { 54, 1, 0x02, 0x01, 0x11, 0x05, 0x00, 0x07,
                0x00, (byte) 0xC5, 0x01, 0x02, 0x03, (byte) 0xFF,
                (byte) 224, 0, 23, 12,
                0x02, 0x00, 0x5E, 0x0A, 0x0B, 0x0C };
        System.arraycopy(head, 0, data, 0, head.length);
        // The name starts at offset 24, leaving 30 bytes before offset 54; getBytes and length
        // agree only for single-byte characters, which is all these tests use.
        System.arraycopy(name.getBytes(), 0, data, 24, name.length());
        // Length 8, type 2, then the family and version pairs 2/1, 4/2 and 5/3, read back as core
        // 1, tunneling 2 and routing 3.
        byte[] families = { 8, 2, 2, 1, 4, 2, 5, 3 };
        System.arraycopy(families, 0, data, 54, families.length);
        return data;
    }

    /**
     * A 6-byte header: size 6, 0x10, the 16-bit service, then the 16-bit total length with the
     * header included.
     */
    private static byte[] frame(int service, byte[] body) {
        byte[] frame = new byte[6 + body.length];
        frame[0] = 6;
        frame[1] = 0x10;
        frame[2] = (byte) (service >> 8);
        frame[3] = (byte) service;
        frame[4] = (byte) (frame.length >> 8);
        frame[5] = (byte) frame.length;
        System.arraycopy(body, 0, frame, 6, body.length);
        return frame;
    }

    @Test
    public void readsDeviceInfoAndServiceFamilies() {
        byte[] data = dibs("Office");

        DEVICE_INFO info = new DEVICE_INFO();
        info.read(data, 0);
        assertEquals(0x02, info.getKnxMedium());
        assertEquals(0x01, info.getDeviceStatus());
        assertEquals(0x1105, info.getIndividualAddress());
        assertEquals(7, info.getInstallationID());
        // The six bytes 0x00 0xC5 0x01 0x02 0x03 0xFF read big-endian as one long.
        assertEquals(0x00C5010203FFL, info.getSerialNumber());
        assertEquals("224.0.23.12", info.getRoutingMulticastAddress().getHostAddress());
        assertEquals(0x02005E0A0B0CL, info.getMacAddress());
        assertEquals("Office", info.getFriendlyName());

        SUPP_SVC_FAMILIES families = new SUPP_SVC_FAMILIES();
        // The families start where DEVICE_INFO ends, at offset 54.
        families.read(data, info.getStructureLength());
        assertEquals(1, families.getCore());
        assertEquals(0, families.getDeviceManagement());
        assertEquals(2, families.getTunneling());
        assertEquals(3, families.getRouting());
    }

    @Test
    public void readsHpaiAndManufacturerData() {
        byte[] data = { 8, 1, 127, 0, 0, 1, 0x0E, 0x57, 4, (byte) 0xFE, 0x00, (byte) 0xC5 };

        HPAI hpai = new HPAI(1);
        hpai.read(data, 0);
        assertEquals("127.0.0.1", hpai.getSocketAddress().getAddress().getHostAddress());
        assertEquals(3671, hpai.getSocketAddress().getPort());

        MFR_DATA mfr = new MFR_DATA();
        mfr.read(data, 8);
        assertEquals(0xC5, mfr.getManufacturerID());
    }

    @Test
    public void nameFillingItsFieldEndsThere() {
        // 30 characters fill the name field with no zero after them, so the name ends only at the
        // structure's end.
        String name = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123";
        DEVICE_INFO info = new DEVICE_INFO();
        info.read(dibs(name), 0);
        assertEquals(name, info.getFriendlyName());

        // where the structure ends the array, nothing past it is read
        byte[] alone = new byte[54];
        System.arraycopy(dibs(name), 0, alone, 0, 54);
        info.read(alone, 0);
        assertEquals(name, info.getFriendlyName());
    }

    @Test
    public void familiesMissingFromAReReadAreZero() {
        SUPP_SVC_FAMILIES families = new SUPP_SVC_FAMILIES();
        families.read(dibs("x"), 54);
        // Only the pair 3/1 is present, so device management reads 1 and the families set by the
        // first read fall back to 0.
        families.read(new byte[] { 4, 2, 3, 1 }, 0);
        assertEquals(0, families.getCore());
        assertEquals(1, families.getDeviceManagement());
        assertEquals(0, families.getTunneling());
        assertEquals(0, families.getRouting());
    }

    private static void assertIllegal(Runnable read) {
        try {
            read.run();
            fail("IllegalFrameException expected");
        } catch (IllegalFrameException expected) {
        }
    }

    @Test
    public void rejectsMalformedStructures() {
        final byte[] data = dibs("x");
        // wrong structure type
        assertIllegal(() -> new SUPP_SVC_FAMILIES().read(data, 0));
        // DEVICE_INFO not 54 bytes long
        final byte[] shortInfo = dibs("x");
        // Only the length byte changes; the rest of the structure stays valid.
        shortInfo[0] = 52;
        assertIllegal(() -> new DEVICE_INFO().read(shortInfo, 0));
        // odd SUPP_SVC_FAMILIES length
        assertIllegal(() -> new SUPP_SVC_FAMILIES().read(new byte[] { 5, 2, 2, 1, 4 }, 0));
        // declared length past the end of the array
        assertIllegal(() -> new SUPP_SVC_FAMILIES().read(new byte[] { 8, 2, 2, 1 }, 0));
    }

    @Test
    public void rejectsWrongOrIncompleteResponses() {
        final byte[] hpai = { 8, 1, 127, 0, 0, 1, 0x0E, 0x57 };
        // 8 HPAI bytes plus the 62 DIB bytes, 70 in all, so the search frame is 76 bytes long.
        final byte[] body = new byte[8 + 62];
        System.arraycopy(hpai, 0, body, 0, 8);
        System.arraycopy(dibs("x"), 0, body, 8, 62);
        final byte[] search = frame(0x0202, body);
        final byte[] description = frame(0x0204, dibs("x"));
        new SearchResponse(search, search.length);
        new DescriptionResponse(description, description.length);

        // each read as the other's service type
        assertIllegal(() -> new SearchResponse(description, description.length));
        assertIllegal(() -> new DescriptionResponse(search, search.length));
        // fewer bytes received than the header declares
        assertIllegal(() -> new SearchResponse(search, search.length - 1));
        // 40 is less than the 68 bytes the description frame declares.
        assertIllegal(() -> new DescriptionResponse(description, 40));
    }
}
