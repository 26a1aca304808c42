/*
 * Decodes a received CONNECT body into the session request it carries: the protocol name and
 * level, the connect flags, the keep-alive, the client id, and the optional will, username and
 * password. Construction only stores the bytes. parseRemainingBytes then walks them in order with
 * a running index, and it checks each field against the array length before reading it. The
 * private checkLength and checkEncodedLength turn any overrun into a
 * ControlPacketParsingException. Encoding is not built here: getRemainingBytes returns the
 * received array, or null if there is none.
 */
package com.valsaria.chariot.common.control;

import com.valsaria.chariot.common.util.ControlPacketUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Connect extends ControlPacket {
    
    /**
     * Levels the parser accepts; a level byte that maps to ProtocolLevel.UNKNOWN fails the
     * membership test below.
     */
    private static Set<ProtocolLevel> supportedProtocolLevels = new HashSet<ProtocolLevel>(
        Arrays.asList(new ProtocolLevel[] {
            ProtocolLevel.MQTT_v3_1_1,
            ProtocolLevel.MQTT_v3_1,
            ProtocolLevel.MQTT_v5_0
        }));
    
    private static ControlPacketTypeFlags flags = new ControlPacketTypeFlags(false, false, 0);

    private String protocolName;
    
    private ProtocolLevel protocolLevel;
    
    private boolean usernameFlag;
    
    private boolean passwordFlag;
    
    private boolean willRetainFlag;
    
    private boolean willFlag;
    
    private boolean cleanSessionFlag;
    
    private boolean reservedFlag;
    
    private int willQoS;
    
    private String willTopic;
    
    private byte[] willMessage;
    
    private int keepAlive;
    
    private String clientId;
    
    private String username;
    
    private byte[] password;

    /**
     * Keeps the raw body; nothing is validated until parseRemainingBytes runs.
     */
    public Connect(byte[] remainingBytes) throws ControlPacketParsingException {
        super(ControlPacketType.CONNECT, flags, remainingBytes);
    }
    
    @Override
    public byte[] getRemainingBytes() {
        if (this.remainingBytes != null) {
            return this.remainingBytes;
        }
        return null;
    }

    @Override
    public void parseRemainingBytes() throws ControlPacketParsingException {
        byte[] bytes = getRemainingBytes();
        
        // Protocol name
        checkLength(bytes, 0, 2);
        // The name length is a two-byte big-endian prefix, so bytes 0x00 0x04 give 4, which is
        // enough for "MQTT".
        int protocolNameLength = Byte.toUnsignedInt(bytes[1]) + Byte.toUnsignedInt(bytes[0]) * 256;
        checkLength(bytes, 2, protocolNameLength);
        byte[] pnbytes = new byte[protocolNameLength];
        System.arraycopy(bytes, 2, pnbytes, 0, protocolNameLength);
        // Decoded with the platform default charset; the name is not compared with the level's
        // expected name.
        this.protocolName = new String(pnbytes);
        
        int index = 2 + protocolNameLength;
        
        // Protocol level
        checkLength(bytes, index, 2);
        // The preceding length check makes sure both the level byte and the flags byte exist
        // before either is read with a post-increment.
        this.protocolLevel = ProtocolLevel.fromInt(Byte.toUnsignedInt(bytes[index++]));

        if (!supportedProtocolLevels.contains(this.protocolLevel)) {
            throw new ControlPacketParsingException(getType(), "Unsupported MQTT Protocol Level " + this.protocolLevel);
        }
        
        byte connectFlags = bytes[index++];
        
        // Bit layout from high to low is username, password, will retain, two will-QoS bits, will,
        // clean session, reserved. For example, 0xC2 sets username, password and clean session,
        // and gives a will QoS of 0.
        this.usernameFlag     = (connectFlags & 0x80) >> 7 == 1;
        this.passwordFlag     = (connectFlags & 0x40) >> 6 == 1;
        this.willRetainFlag   = (connectFlags & 0x20) >> 5 == 1;
        this.willQoS          = (connectFlags & 0x18) >> 3;
        this.willFlag         = (connectFlags & 0x04) >> 2 == 1;
        this.cleanSessionFlag = (connectFlags & 0x02) >> 1 == 1;
        this.reservedFlag     = (connectFlags & 0x01) == 1;
        
        if (this.reservedFlag) {
            throw new ControlPacketParsingException(getType(), "Reserved Connect Flag not set to 0");
        }
        
        // The two QoS bits can encode 0 to 3, and only the value 3 is rejected.
        if (this.willQoS == 3) {
            throw new ControlPacketParsingException(getType(), "Invalid Will QoS (3)");
        }
                
        // A password without a username is refused, but a username without a password is allowed.
        if (!this.usernameFlag && this.passwordFlag) {
            throw new ControlPacketParsingException(getType(), "The password Connect Flag must be 0 if the username Connect Flag is 0");
        }
        
        checkLength(bytes, index, 2);
        // Big-endian seconds: 0x00 0x3C gives 60.
        this.keepAlive = Byte.toUnsignedInt(bytes[index++]) * 256 + Byte.toUnsignedInt(bytes[index++]);
        
        // Makes sure both the length prefix and the string body fit before the shared helper
        // decodes them; the helper's increment then advances the index past the field.
        checkEncodedLength(bytes, index);
        ControlPacketUtils.UTF8EncodedString idString = ControlPacketUtils.parseUTF8EncodedString(bytes, index);
        
        this.clientId = idString.getString();
            
        index += idString.getIncrement();
        
        // The will topic and the will message appear only when the will flag is set, and they
        // always come in that order, before the username.
        if (this.willFlag) {
            checkEncodedLength(bytes, index);
            ControlPacketUtils.UTF8EncodedString topicString = ControlPacketUtils.parseUTF8EncodedString(bytes, index);
            
            this.willTopic = topicString.getString();
            
            index += topicString.getIncrement();
            
            checkLength(bytes, index, 2);
            // The will message is raw binary with a two-byte big-endian length, not a UTF-8
            // string.
            int lwtLength = Byte.toUnsignedInt(bytes[index++]) * 256 + Byte.toUnsignedInt(bytes[index++]);
            checkLength(bytes, index, lwtLength);
            
            // A zero-length will message still yields an empty array, so getWillMessage is
            // non-null whenever hasWill is true.
            if (lwtLength != 0) {
                this.willMessage = new byte[lwtLength];
                System.arraycopy(bytes, index, this.willMessage, 0, lwtLength);
            }
            else {
                this.willMessage = new byte[0];
            }
            
            index += lwtLength;
        }
        
        if (this.usernameFlag) {
            checkEncodedLength(bytes, index);
            ControlPacketUtils.UTF8EncodedString usernameString = ControlPacketUtils.parseUTF8EncodedString(bytes, index);
                
            this.username = usernameString.getString();
            
            index += usernameString.getIncrement();
        }
        
        if (this.passwordFlag) {
            
            checkLength(bytes, index, 2);
            int pwLength = Byte.toUnsignedInt(bytes[index++]) * 256 + Byte.toUnsignedInt(bytes[index++]);
            checkLength(bytes, index, pwLength);
            
            // A zero-length password leaves password null, unlike the will message, which gets an
            // empty array.
            if (pwLength != 0) {
                this.password = new byte[pwLength];
                System.arraycopy(bytes, index, this.password, 0, pwLength);
            }
            
            index += pwLength;
        }        
    }

    /**
     * Rejects null input, negative values, and any field whose end passes the array end.
     */
    private void checkLength(byte[] bytes, int index, int length) throws ControlPacketParsingException {
        if (bytes == null || index < 0 || length < 0 || index + length > bytes.length) {
            throw new ControlPacketParsingException(getType(), "Field length exceeds the remaining length of the packet");
        }
    }

    /**
     * Reads a two-byte length at index and checks that that many bytes follow the prefix, so 0x00
     * 0x05 needs index + 7 to be at most the array length.
     */
    private void checkEncodedLength(byte[] bytes, int index) throws ControlPacketParsingException {
        checkLength(bytes, index, 2);
        int length = Byte.toUnsignedInt(bytes[index]) * 256 + Byte.toUnsignedInt(bytes[index + 1]);
        checkLength(bytes, index + 2, length);
    }

    public String getProtocolName() {
        return protocolName;
    }

    public ProtocolLevel getProtocolLevel() {
        return protocolLevel;
    }

    public boolean hasUsername() {
        return usernameFlag;
    }

    public boolean hasPassword() {
        return passwordFlag;
    }

    public boolean isWillRetained() {
        return willRetainFlag;
    }

    public boolean hasWill() {
        return willFlag;
    }

    public boolean isCleanSession() {
        return cleanSessionFlag;
    }

    public int getWillQoS() {
        return willQoS;
    }

    public String getWillTopic() {
        return willTopic;
    }

    public byte[] getWillMessage() {
        return willMessage;
    }

    public int getKeepAlive() {
        return keepAlive;
    }

    public String getClientId() {
        return clientId;
    }

    public String getUsername() {
        return username;
    }

    public byte[] getPassword() {
        return password;
    }
    
}
