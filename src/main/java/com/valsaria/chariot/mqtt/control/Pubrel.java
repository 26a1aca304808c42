package com.valsaria.chariot.mqtt.control;

/**
 * Represents an MQTT PUBREL package.
 *
 */
public class Pubrel extends PubControlPacket {

    /**
     * Instantiates a new pubrel.
     *
     * @param packetId the packet id
     */
    public Pubrel(int packetId) {
        // PUBREL is built with QoS 1 in its flags, and the same flags are used when it is decoded.
        super(ControlPacketType.PUBREL, new ControlPacketTypeFlags(false, false, 1), packetId);
    }

    /**
     * Instantiates a new pubrel.
     *
     * @param remainingBytes the remaining bytes
     * @throws ControlPacketException the control packet exception
     */
    public Pubrel(byte[] remainingBytes) throws ControlPacketException {
        super(ControlPacketType.PUBREL, new ControlPacketTypeFlags(false, false, 1), remainingBytes);
    }

    /**
     * Sets the dup.
     *
     * @param isDup the new dup
     */
    @Override
    public void setDup(boolean isDup) {
        // Fixed for QoS=1, ignore setting
        return;
    }

}
