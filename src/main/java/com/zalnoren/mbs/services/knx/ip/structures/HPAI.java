package com.zalnoren.mbs.services.knx.ip.structures;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.ip.InetSocketAddress;

import java.net.InetAddress;

/**
 * A host address and port structure. Bytes +2..+5 hold the IPv4 address and bytes +6..+7 hold the
 * port, so a complete record is 8 bytes.
 */
public class HPAI extends Structure {

    /**
     * Socket address (IP address and port) carried by this structure.
     */
    private InetSocketAddress socketAddress;

    /**
     * @param structureType : the type of the
     * concrete structure
     */
    public HPAI(int structureType) {
        // The caller picks the expected type, so the same layout can be read under more than one
        // structure type.
        super(structureType);
    }

    /*
     * (non-Javadoc)
     * @see com.zalnoren.mbs.services.knx.ip.structures.Structure#read(byte[], int)
     */
    public void read(byte[] data, int offset) {
        super.read(data, offset);

        // The address starts right after the 2-byte header, and the port follows the 4 address
        // bytes.
        InetAddress address = Structure.readIP4(data, offset + 2);
        int port = KnxUtil.read2(data, offset + 2 + 4);

        socketAddress = new InetSocketAddress(address, port);
    }

    /**
     * @return Returns the socketAddress.
     */
    public final InetSocketAddress getSocketAddress() {
        return socketAddress;
    }

    /**
     * @param socketAddress The socketAddress to set.
     */
    public final void setSocketAddress(InetSocketAddress socketAddress) {
        this.socketAddress = socketAddress;
    }

    /*
     * (non-Javadoc)
     * @see com.zalnoren.mbs.services.knx.ip.structures.Structure#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("HPAI");
        sb.append("::[");
        sb.append(super.toString());
        sb.append(" ");
        sb.append("socketAddress").append(":=").append(socketAddress);

        sb.append("]");
        return sb.toString();
    }
}
