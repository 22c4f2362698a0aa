/*
 * Decodes the fixed 54-byte device information structure, type 1, from a received byte array into
 * fields. The shared header check in Structure.read runs first, then read checks the exact length
 * and walks one offset through every field in order. The serial number and MAC address are each
 * packed into the low 48 bits of a long, most significant byte first, and the name is taken up to
 * its first zero byte. Setters change only the in-memory values, and toString prints every field
 * after the header.
 */
package com.zalnoren.mbs.services.knx.ip.structures;

import com.zalnoren.mbs.services.knx.IllegalFrameException;
import com.zalnoren.mbs.services.knx.KnxUtil;

import java.net.InetAddress;

public class DEVICE_INFO extends Structure {

    public static final int STRUCTURE_TYPE = 1;

    private int knxMedium;
    private int deviceStatus;
    private int individualAddress;
    private int installationID;
    private long serialNumber;
    private InetAddress routingMulticastAddress;
    private long macAddress;
    private String friendlyName;

    public DEVICE_INFO() {
        super(STRUCTURE_TYPE);
    }

    /* @see com.zalnoren.mbs.services.knx.ip.structures.Structure#read(byte[], int) */
    public void read(byte[] data, int offset) {
        super.read(data, offset);

        // The length and type bytes plus medium, status, two 2-byte values, a 6-byte serial, a
        // 4-byte IP, a 6-byte MAC and a 30-byte name sum to 2+1+1+2+2+6+4+6+30 = 54, so any other
        // length is rejected before a field is read.
        if (54 != getStructureLength()) { // 54 bytes total
            throw new IllegalFrameException("Invalid struct, required 54 bytes, actual length :"
                    + getStructureLength());
        }

        // Skips the length and type bytes that super.read has already checked.
        offset += 2;

        // Masking with 0xFF keeps each byte unsigned, 0 to 255, so a byte 0xFF reads as 255, not
        // -1.
        knxMedium = data[offset++] & 0xFF;
        deviceStatus = data[offset++] & 0xFF;

        individualAddress = KnxUtil.read2(data, offset);
        offset += 2;

        installationID = KnxUtil.read2(data, offset);
        offset += 2;

        serialNumber = 0;
        // Six bytes fill bits 47 down to 0, most significant first: bytes 00 01 02 03 04 05 give
        // 0x000102030405. Casting to long before shifting matters, because an int shift by 40
        // would wrap to a shift by 8.
        serialNumber |= ((long) data[offset++] & 0xFF) << 40L;
        serialNumber |= ((long) data[offset++] & 0xFF) << 32L;
        serialNumber |= ((long) data[offset++] & 0xFF) << 24L;
        serialNumber |= ((long) data[offset++] & 0xFF) << 16L;
        serialNumber |= ((long) data[offset++] & 0xFF) << 8L;
        serialNumber |= ((long) data[offset++] & 0xFF) << 0L;

        routingMulticastAddress = Structure.readIP4(data, offset);
        offset += 4;

        macAddress = 0;
        // Same 6-byte packing as the serial number, so the top 16 bits of the long stay zero.
        macAddress |= ((long) data[offset++] & 0xFF) << 40L;
        macAddress |= ((long) data[offset++] & 0xFF) << 32L;
        macAddress |= ((long) data[offset++] & 0xFF) << 24L;
        macAddress |= ((long) data[offset++] & 0xFF) << 16L;
        macAddress |= ((long) data[offset++] & 0xFF) << 8L;
        macAddress |= ((long) data[offset++] & 0xFF) << 0L;

        int len = 0;
        // The name ends at the first zero byte. A name with no zero byte takes the whole 30-byte
        // field, and no byte past it is read.
        while (len < 30 && 0 != data[offset + len]) {
            ++len;
        }

        // The name starts 24 bytes into the structure, and its bytes are converted with the
        // platform default charset.
        this.friendlyName = new String(data, offset, len);
    }

    public final int getKnxMedium() {
        return knxMedium;
    }

    public final void setKnxMedium(int knxMedium) {
        this.knxMedium = knxMedium;
    }

    public final int getDeviceStatus() {
        return deviceStatus;
    }

    public final void setDeviceStatus(int deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public final int getIndividualAddress() {
        return individualAddress;
    }

    public final void setIndividualAddress(int individualAddress) {
        this.individualAddress = individualAddress;
    }

    public final int getInstallationID() {
        return installationID;
    }

    public final void setInstallationID(int installationID) {
        this.installationID = installationID;
    }

    public final long getSerialNumber() {
        return serialNumber;
    }

    public final void setSerialNumber(long serialNumber) {
        this.serialNumber = serialNumber;
    }

    public final InetAddress getRoutingMulticastAddress() {
        return routingMulticastAddress;
    }

    public final void setRoutingMulticastAddress(InetAddress routingMulticastAddress) {
        this.routingMulticastAddress = routingMulticastAddress;
    }

    public final long getMacAddress() {
        return macAddress;
    }

    public final void setMacAddress(long macAddress) {
        this.macAddress = macAddress;
    }

    public final String getFriendlyName() {
        return friendlyName;
    }

    public final void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    /*
     * (non-Javadoc)
     * @see com.zalnoren.mbs.services.knx.ip.structures.Structure#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Output looks like DEVICE_INFO::[structureLength:=54 structureType:=1 knxMedium:=...
        // friendlyName:=...], with fields separated by spaces.
        sb.append("DEVICE_INFO");
        sb.append("::[");
        sb.append(super.toString());
        sb.append(" ");
        sb.append("knxMedium").append(":=").append(knxMedium).append(" ");
        sb.append("deviceStatus").append(":=").append(deviceStatus).append(" ");
        sb.append("individualAddress").append(":=").append(individualAddress).append(" ");
        sb.append("installationID").append(":=").append(installationID).append(" ");
        sb.append("serialNumber").append(":=").append(serialNumber).append(" ");
        sb.append("routingMulticastAddress").append(":=").append(routingMulticastAddress).append(
                " ");
        sb.append("macAddress").append(":=").append(macAddress).append(" ");
        sb.append("friendlyName").append(":=").append(friendlyName);

        sb.append("]");
        return sb.toString();
    }
}
