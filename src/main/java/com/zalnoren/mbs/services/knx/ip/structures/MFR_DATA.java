/*
 * Parses the manufacturer data structure, type 0xFE. Structure.read checks the header bounds and
 * the type byte, then the two bytes after the header become the manufacturer ID.
 */
package com.zalnoren.mbs.services.knx.ip.structures;

import com.zalnoren.mbs.services.knx.KnxUtil;

public class MFR_DATA extends Structure {

    public static final int STRUCTURE_TYPE = 0xFE;

    private int manufacturerID;

    public MFR_DATA() {
        super(STRUCTURE_TYPE);
    }

    /*
     * (non-Javadoc)
     * @see com.zalnoren.mbs.services.knx.ip.structures.Structure#read(byte[], int)
     */
    public void read(byte[] data, int offset) {
        super.read(data, offset);

        // Adding 2 skips the length and type bytes. Any bytes after the ID are left unread.
        manufacturerID = KnxUtil.read2(data, offset + 2);
    }

    /**
     * @return Returns the manufacturerID.
     */
    public final int getManufacturerID() {
        return manufacturerID;
    }

    /**
     * @param manufacturerID The manufacturerID to set.
     */
    public final void setManufacturerID(int manufacturerID) {
        this.manufacturerID = manufacturerID;
    }

    /*
     * (non-Javadoc)
     * @see com.zalnoren.mbs.services.knx.ip.structures.Structure#toString()
     */
    public String toString() {
        // Output looks like MFR_DATA::[structureLength:=4 structureType:=254 manufacturerID:=...].
        StringBuffer sb = new StringBuffer();
        sb.append("MFR_DATA");
        sb.append("::[");
        sb.append(super.toString());
        sb.append(" ");
        sb.append("manufacturerID").append(":=").append(manufacturerID);

        sb.append("]");
        return sb.toString();
    }
}
