/*
 * Decodes the supported service families structure, type 2, into one version number for each known
 * family. read runs the shared header check, requires an even length and zeroes every version. It
 * then walks the body as (family id, version) byte pairs and stores each version in the field its
 * id selects. A family missing from the data therefore reads as version 0, and a family listed
 * twice keeps its last version. Setters change only the in-memory values.
 */
package com.zalnoren.mbs.services.knx.ip.structures;

import com.zalnoren.mbs.services.knx.IllegalFrameException;
import com.zalnoren.mbs.services.knx.ip.Constants;

public class SUPP_SVC_FAMILIES extends Structure implements Constants {

    /**
     * Type byte that Structure.read requires at offset + 1.
     */
    public static final int STRUCTURE_TYPE = 0x02;

    private int core;

    private int deviceManagement;

    private int tunneling;

    private int routing;

    private int remoteLogging;

    private int remoteConfiguration;

    private int objectServer;

    public SUPP_SVC_FAMILIES() {
        super(STRUCTURE_TYPE);
    }

    /*
     * (non-Javadoc)
     * @see com.zalnoren.mbs.services.knx.ip.structures.Structure#read(byte[], int)
     */
    public void read(byte[] data, int offset) {
        super.read(data, offset);

        // Two header bytes plus whole pairs always give an even length. An odd length would leave
        // a dangling byte, so the frame is rejected before any field changes.
        if (0 != (getStructureLength() % 2)) {
            throw new IllegalFrameException("Structure length not even!");
        }

        // Clearing first means that a second read on the same object keeps no version from the
        // earlier data.
        this.objectServer = this.remoteConfiguration = this.remoteLogging = this.tunneling = 0;
        this.deviceManagement = this.core = this.routing = 0;

        offset += 2;

        // The pair count leaves out the two header bytes. A length of 8 gives (8 - 2) / 2 = 3
        // pairs, and a length of 2 gives none, so every version stays 0.
        int len = (getStructureLength() - 2) / 2;

        // each entry is a (family id, version) byte pair
        for (int i = 0; i < len; i++) {
            // Both bytes are masked to 0-255, and offset advances by two for each pair, keeping it
            // in step with i.
            int family = data[offset++] & 0xFF;
            int version = data[offset++] & 0xFF;

            // Ids 2 to 8 map in order to core, deviceManagement, tunneling, routing,
            // remoteLogging, remoteConfiguration and objectServer.
            switch (family) {
            case 2:
                core = version;
                break;

            case 3:
                deviceManagement = version;
                break;

            case 4:
                tunneling = version;
                break;

            case 5:
                routing = version;
                break;

            case 6:
                remoteLogging = version;
                break;

            case 7:
                remoteConfiguration = version;
                break;

            case 8:
                objectServer = version;
                break;

            default:
                // An unknown id is printed to standard output and its version is dropped. The loop
                // goes on to the next pair instead of failing.
                System.out.println("SUPP_SVC_FAMILIES.read(): family = " + family);
            }
        }
    }

    /**
     * @return Returns the deviceManagement.
     */
    public final int getDeviceManagement() {
        return deviceManagement;
    }

    /**
     * @param deviceManagement The deviceManagement to set.
     */
    public final void setDeviceManagement(int deviceManagement) {
        this.deviceManagement = deviceManagement;
    }

    /**
     * @return Returns the tunneling.
     */
    public final int getTunneling() {
        return tunneling;
    }

    /**
     * @param tunneling The tunneling to set.
     */
    public final void setTunneling(int tunneling) {
        this.tunneling = tunneling;
    }

    /**
     * @return Returns the remoteLogging.
     */
    public final int getRemoteLogging() {
        return remoteLogging;
    }

    /**
     * @param remoteLogging The remoteLogging to set.
     */
    public final void setRemoteLogging(int remoteLogging) {
        this.remoteLogging = remoteLogging;
    }

    /**
     * @return Returns the remoteConfiguration.
     */
    public final int getRemoteConfiguration() {
        return remoteConfiguration;
    }

    /**
     * @param remoteConfiguration The remoteConfiguration to set.
     */
    public final void setRemoteConfiguration(int remoteConfiguration) {
        this.remoteConfiguration = remoteConfiguration;
    }

    /**
     * @return Returns the objectServer.
     */
    public final int getObjectServer() {
        return objectServer;
    }

    /**
     * @param objectServer The objectServer to set.
     */
    public final void setObjectServer(int objectServer) {
        this.objectServer = objectServer;
    }

    /**
     * @return Returns the core.
     */
    public final int getCore() {
        return core;
    }

    /**
     * @param core The core to set.
     */
    public final void setCore(int core) {
        this.core = core;
    }

    /**
     * @return Returns the routing.
     */
    public final int getRouting() {
        return routing;
    }

    /**
     * @param routing The routing to set.
     */
    public final void setRouting(int routing) {
        this.routing = routing;
    }

    /*
     * (non-Javadoc)
     * @see com.zalnoren.mbs.services.knx.ip.structures.Structure#toString()
     */
    public String toString() {
        // Prints the header, then all seven versions in the switch's id order, for example
        // SUPP_SVC_FAMILIES::[structureLength:=8 structureType:=2 core:=1 ...].
        StringBuffer sb = new StringBuffer();
        sb.append("SUPP_SVC_FAMILIES");
        sb.append("::[");
        sb.append(super.toString());
        sb.append(" ");
        sb.append("core").append(":=").append(core).append(" ");
        sb.append("deviceManagement").append(":=").append(deviceManagement).append(" ");
        sb.append("tunneling").append(":=").append(tunneling).append(" ");
        sb.append("routing").append(":=").append(routing).append(" ");
        sb.append("remoteLogging").append(":=").append(remoteLogging).append(" ");
        sb.append("remoteConfiguration").append(":=").append(remoteConfiguration).append(" ");
        sb.append("objectServer").append(":=").append(objectServer);

        sb.append("]");
        return sb.toString();
    }
}
