package com.valsaria.chariot.mqtt.control;

/**
 * Represents an MQTT PUBREC package.
 *
 */
public class Pubrec extends PubControlPacket {

    /**
     * Instantiates a new pubrec.
     *
     * @param packetId the packet id
     */
    public Pubrec(int packetId) {
        // PUBREC has no flags set and a QoS of 0, whether it is built from an identifier or from
        // received bytes.
        super(ControlPacketType.PUBREC, new ControlPacketTypeFlags(false, false, 0), packetId);
    }

    /**
     * Instantiates a new pubrec.
     *
     * @param remainingBytes the remaining bytes
     * @throws ControlPacketException the control packet exception
     */
    public Pubrec(byte[] remainingBytes) throws ControlPacketException {
        super(ControlPacketType.PUBREC, new ControlPacketTypeFlags(false, false, 0), remainingBytes);
    }

    /**
     * Sets the dup.
     *
     * @param isDup the new dup
     */
    @Override
    public void setDup(boolean isDup) {
        // PUBREC has no flags set, also when it is resent: ignore setting
        return;
    }

}
