/*
 * Models the CONNACK reply: one constructor builds it from a session-present flag and a return
 * code for sending, and the other keeps received remaining bytes that parseRemainingBytes later
 * decodes into the same two fields. getRemainingBytes encodes the two fields into a two-byte body
 * once and then returns that cached array, so the fields are not re-read after the first call.
 */
package com.valsaria.chariot.common.control;

public class Connack extends ControlPacket {
    
    /**
     * Flags with DUP, retain and QoS all off, giving a zero flag nibble; this single static
     * instance is passed to every Connack.
     */
    private static ControlPacketTypeFlags flags = new ControlPacketTypeFlags(false, false, 0);
    
    private boolean sessionPresent;
    
    private ConnectReturnCode code;

    /**
     * Encoding path: remainingBytes stays null until getRemainingBytes builds it from these two
     * values.
     */
    public Connack(boolean sessionPresent, ConnectReturnCode code) {
        super(ControlPacketType.CONNACK, flags);
        this.sessionPresent = sessionPresent;
        this.code = code;
    }

    /**
     * Decoding path: the fields stay unset until parseRemainingBytes is called.
     */
    public Connack(byte[] remainingBytes) {
        super(ControlPacketType.CONNACK, flags, remainingBytes);
    }

    @Override
    public void parseRemainingBytes() throws ControlPacketParsingException {
        // The body must hold at least the acknowledge-flags byte and the return-code byte; a null
        // or shorter array is rejected.
        if (this.remainingBytes == null || this.remainingBytes.length < 2) {
            throw new ControlPacketParsingException(getType(), "Field length exceeds the remaining length of the packet");
        }
        // Only bit 0 of the first byte counts as session present, so 0x01 and 0x03 both give true.
        this.sessionPresent = Byte.toUnsignedInt((byte) (this.remainingBytes[0] & 0x01)) == 0x01;
        // Codes above 5 have no constant, so fromInt returns null and getCode later returns null.
        this.code = ConnectReturnCode.fromInt(Byte.toUnsignedInt(this.remainingBytes[1]));
    }

    public boolean isSessionPresent() {
        return sessionPresent;
    }

    public ConnectReturnCode getCode() {
        return code;
    }
    
    @Override
    public byte[] getRemainingBytes() {
        // A cached or received body is returned as-is, so changing the fields afterwards has no
        // effect on the encoding.
        if (this.remainingBytes != null) {
            return this.remainingBytes;
        }
        this.remainingBytes = new byte[2];
        // Byte 0 is 0x01 or 0x00, and byte 1 is the return code's integer value truncated to a
        // byte.
        this.remainingBytes[0] = (this.sessionPresent == true) ? (byte) 0x01 : (byte) 0x00; 
        this.remainingBytes[1] = (byte) this.code.toInt();
        return this.remainingBytes;
    }

}
