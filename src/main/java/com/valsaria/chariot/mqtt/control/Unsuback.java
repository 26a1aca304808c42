package com.valsaria.chariot.mqtt.control;

import java.nio.ByteBuffer;

/**
 * Represents an MQTT UNSUBACK package.
 *
 */
public class Unsuback extends ControlPacket {
    private int packetIdentifier;
    
    /**
     * Instantiates a new unsuback.
     *
     * @param packetId the packet id
     */
    public Unsuback(int packetId) {
        super(ControlPacketType.UNSUBACK, new ControlPacketTypeFlags(false, false, 0));
        this.packetIdentifier = packetId;
    }

    /**
     * Instantiates a new unsuback.
     *
     * @param remainingBytes the remaining bytes
     * @throws ControlPacketException the control packet exception
     */
    public Unsuback(byte[] remainingBytes) throws ControlPacketException {
        super(ControlPacketType.UNSUBACK, new ControlPacketTypeFlags(false, false, 0), remainingBytes);
    }

    /**
     * Gets the remaining bytes.
     *
     * @return the remaining bytes
     */
    @Override
    public byte[] getRemainingBytes()
    {
        if(remainingBytes == null)
        {
            // Add the packet identifier
            byte[] packetIdentifierBytes = ByteBuffer.allocate(4).putInt(getPacketIdentifier()).array();
            remainingBytes = new byte[] { packetIdentifierBytes[2], packetIdentifierBytes[3] };
        }

        return remainingBytes;
    }

    /**
     * Parses the remaining bytes.
     *
     * @throws ControlPacketException the control packet exception
     */
    @Override
    public void parseRemainingBytes() throws ControlPacketException {
        // The length is not checked, so a body shorter than two bytes fails with an index error.
        byte[] bytes = getRemainingBytes();
        // Decode the packet identifier bytes into an integer (MSB, LSB)
        packetIdentifier = (0xff & bytes[1]) + ((0xff & bytes[0]) * 256);
    }

    /**
     * Gets the packet identifier.
     *
     * @return the packet identifier
     */
    public int getPacketIdentifier() {
        return packetIdentifier;
    }

}
