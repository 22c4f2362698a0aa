package com.zalnoren.mbs.services.knx.ip.structures;

import com.zalnoren.mbs.services.knx.IllegalFrameException;
import com.zalnoren.mbs.services.knx.NotSupportedException;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The base class for length-prefixed records. Byte 0 holds the total length, which includes these
 * two header bytes, and byte 1 holds the type.
 */
public abstract class Structure {

    /**
     * The length of this structure in bytes including the structure length and
     * structure type.
     */
    private int structureLength;

    /**
     * The type of this structure, given by the concrete class.
     */
    private final int structureType;

    /**
     * Creates new structure of the specific type.
     * @param structureType : the type of the
     * concrete structure
     */
    protected Structure(int structureType) {
        this.structureType = structureType;
    }

    /**
     * Reads the structure.
     * @param data : byte array from which the structure
     *        should be read
     * @param offset : the start of the structure.
     *        MUST always point at the structure length byte.
     */
    public void read(byte[] data, int offset) {
        // The mask keeps the length in 0..255. Subclasses check this value after calling
        // super.read, so this call must come first.
        this.structureLength = data[offset] & 0xFF;

        // The declared length must fit in the array, as must the type byte. With offset 10 and
        // length 54, the array needs at least 64 bytes.
        if (structureLength + offset > data.length || offset + 2 > data.length) {
            throw new IllegalFrameException("Not enough bytes for the structure");
        }

        int type = data[offset + 1] & 0xFF;

        // A record of a different type is rejected. That stops one structure's bytes from being
        // parsed as another's layout.
        if (this.structureType != type) {
            throw new IllegalFrameException("Invalid structure type - expected " + this.structureType + ", got " + type);
        }
    }

    /**
     * Writes the structure on the specified buffer. Not supported.
     * @param data
     * @param offset
     */
    public void write(byte[] data, int offset) {
        // Always throws, so structures here can only be read, never serialized.
        throw new NotSupportedException("reserved for future use");
    }

    /**
     * Performs release - clears inner references (if any).
     */
    public void release() {
    }

    /**
     * @return Returns the structureLength.
     */
    public final int getStructureLength() {
        return structureLength;
    }

    /**
     * @param structureLength The structureLength to set.
     */
    public final void setStructureLength(int structureLength) {
        this.structureLength = structureLength;
    }

    /**
     * @return Returns the structureType.
     */
    public final int getStructureType() {
        return structureType;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("structureLength").append(":=").append(structureLength).append(" ");
        sb.append("structureType").append(":=").append(structureType);
        return sb.toString();
    }

    public static final InetAddress readIP4(byte[] data, int offset) {
        StringBuffer sb = new StringBuffer();
        sb.append(data[offset++] & 0xFF);
        sb.append('.');

        sb.append(data[offset++] & 0xFF);
        sb.append('.');

        sb.append(data[offset++] & 0xFF);
        sb.append('.');

        sb.append(data[offset++] & 0xFF);

        String addr = sb.toString();

        try {
            return InetAddress.getByName(addr);
        } catch (UnknownHostException e) {
            // A failure to parse is reported as a frame error so that callers handle only one
            // exception type.
            throw new IllegalFrameException("Invalid IP address (" + addr + "): " + e);
        }

    }
}
