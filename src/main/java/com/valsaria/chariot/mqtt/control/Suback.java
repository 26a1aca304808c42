package com.valsaria.chariot.mqtt.control;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents an MQTT SUBACK package.
 *
 */
public class Suback extends ControlPacket {
    private int packetIdentifier;
    private List<SubscribeReturnCode> returnCodes;
    
    /**
     * Instantiates a new suback.
     *
     * @param packetId the packet id
     * @param returnCodes the return codes
     */
    public Suback(int packetId, List<SubscribeReturnCode> returnCodes) {
        super(ControlPacketType.SUBACK, new ControlPacketTypeFlags(false, false, 0));
        this.packetIdentifier = packetId;
        this.returnCodes = returnCodes;
    }

    /**
     * Instantiates a new suback.
     *
     * @param remainingBytes the remaining bytes
     * @throws ControlPacketException the control packet exception
     */
    public Suback(byte[] remainingBytes) throws ControlPacketException {
        super(ControlPacketType.SUBACK, new ControlPacketTypeFlags(false, false, 0), remainingBytes);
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
            // Two bytes for the packet identifier, then one byte for each return code.
            remainingBytes = new byte[2 + returnCodes.size()];

            // Add the packet identifier
            byte[] packetIdentifierBytes = ByteBuffer.allocate(4).putInt(packetIdentifier).array();
            // Bytes 2 and 3 of the big-endian int are the low 16 bits; for example, identifier 258
            // is written as 0x01, 0x02.
            remainingBytes[0] = packetIdentifierBytes[2];
            remainingBytes[1] = packetIdentifierBytes[3];
            
            for (int i=0;i<returnCodes.size();i++)
            {
                // Only the low byte of each code is kept, so 0x80 for Failure is written as that
                // single byte.
                remainingBytes[i+2] = ByteBuffer.allocate(4).putInt(returnCodes.get(i).toInt()).array()[3];
            }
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
        // The length is not checked, so a body shorter than two bytes fails with an index error
        // here.
        byte[] bytes = getRemainingBytes();
        // Decode the packet identifier bytes into an integer (MSB, LSB)
        packetIdentifier = (0xff & bytes[1]) + ((0xff & bytes[0]) * 256);
        returnCodes = new ArrayList<SubscribeReturnCode>();
        for(int index=2; index < bytes.length; index++)
        {
            int returnCodeInt = (0xff & bytes[index]);
            // An unknown code becomes a null entry in the list rather than an error.
            returnCodes.add(SubscribeReturnCode.fromInt(returnCodeInt));
        }
    }

    /**
     * Gets the packet identifier.
     *
     * @return the packet identifier
     */
    public int getPacketIdentifier() {
        return packetIdentifier;
    }
    
    /**
     * Gets the return codes.
     *
     * @return the return codes
     */
    public List<SubscribeReturnCode> getReturnCodes()
    {
        return returnCodes;
    }

}
