/*
 * Holds an MQTT CONNECT packet and converts it to and from the bytes that follow the fixed header.
 * For a packet built from fields, getRemainingBytes encodes lazily: protocol name, level, a
 * connect-flags byte, keep alive, then the payload in the order client id, will topic, will
 * message, username, password. A packet built from received bytes stays empty until
 * parseRemainingBytes reads that layout back. Each read is checked with checkLength, and
 * unsupported levels or invalid flag combinations raise ControlPacketException. The getters expose
 * the decoded fields.
 */
package com.valsaria.chariot.mqtt.control;

import com.valsaria.chariot.mqtt.util.ControlPacketUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Connect extends ControlPacket {

	/**
	 * parseRemainingBytes rejects any level whose fromInt result is not in this set; unknown
	 * values map to UNKNOWN, which is absent, so they are rejected too.
	 */
	private static Set<ProtocolLevel> supportedProtocolLevels = new HashSet<ProtocolLevel>(
			Arrays.asList(
					ProtocolLevel.MQTT_v3_1_1,
					ProtocolLevel.MQTT_v3_1_1_MASKED,
					ProtocolLevel.MQTT_v3_1_MASKED,
					ProtocolLevel.MQTT_v3_1,
					ProtocolLevel.MQTT_v5_0));
	
	private String protocolName;
	/**
	 * Kept as the raw int so masked values with bit 0x80 survive encoding; getProtocolLevel
	 * converts back to the enum.
	 */
	private int protocolLevel;
	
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
	 * The reserved flag is always cleared, and remainingBytes starts null so the bytes are built
	 * on the first getRemainingBytes call.
	 */
	public Connect(String protocolName, ProtocolLevel protocolLevel, boolean usernameFlag, boolean passwordFlag,
			boolean willRetainFlag, boolean willFlag, boolean cleanSessionFlag, int willQoS, String willTopic,
			byte[] willMessage, int keepAlive, String clientId, String username, byte[] password) {
		super(ControlPacketType.CONNECT, new ControlPacketTypeFlags(false, false, 0), null);
		this.protocolName = protocolName;
		this.protocolLevel = protocolLevel.toInt();
		this.usernameFlag = usernameFlag;
		this.passwordFlag = passwordFlag;
		this.willRetainFlag = willRetainFlag;
		this.willFlag = willFlag;
		this.cleanSessionFlag = cleanSessionFlag;
		this.reservedFlag = false;
		
		this.willQoS = willQoS;
		this.willTopic = willTopic;
		this.willMessage = willMessage;
		
		this.keepAlive = keepAlive;
		this.clientId = clientId;
		this.username = username;
		this.password = password;
	}
	
	/**
	 * Takes the level as a raw int, so values outside ProtocolLevel can be written as they are.
	 */
	public Connect(String protocolName, int protocolLevel, boolean usernameFlag, boolean passwordFlag,
			boolean willRetainFlag, boolean willFlag, boolean cleanSessionFlag, int willQoS, String willTopic,
			byte[] willMessage, int keepAlive, String clientId, String username, byte[] password) {
		super(ControlPacketType.CONNECT, new ControlPacketTypeFlags(false, false, 0), null);
		this.protocolName = protocolName;
		this.protocolLevel = protocolLevel;
		this.usernameFlag = usernameFlag;
		this.passwordFlag = passwordFlag;
		this.willRetainFlag = willRetainFlag;
		this.willFlag = willFlag;
		this.cleanSessionFlag = cleanSessionFlag;
		this.reservedFlag = false;
		
		this.willQoS = willQoS;
		this.willTopic = willTopic;
		this.willMessage = willMessage;
		
		this.keepAlive = keepAlive;
		this.clientId = clientId;
		this.username = username;
		this.password = password;
	}
	
	/**
	 * Fields stay at their defaults until parseRemainingBytes decodes these bytes.
	 */
	public Connect(byte[] remainingBytes) throws ControlPacketException {
		super(ControlPacketType.CONNECT, new ControlPacketTypeFlags(false, false, 0), remainingBytes);
	}
	
	@Override
	public byte[] getRemainingBytes() throws ControlPacketException {
		// Built once and cached; received bytes are returned unchanged.
		if (this.remainingBytes == null) {
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				ControlPacketUtils.writeUTF8EncodedStringBytes(baos, protocolName);
				baos.write(this.protocolLevel);
				
				// Write the Connect Flags
				int flags = 0x0;
				// Bit layout: 0x80 username, 0x40 password, 0x20 will retain, 0x18 will QoS, 0x04
				// will, 0x02 clean session, 0x01 reserved.
				flags = this.usernameFlag ? flags | 0x80 : flags;
				flags = this.passwordFlag ? flags | 0x40 : flags;
				// Will retain and will QoS are written only when the will flag is set, so without
				// a will both encode as zero.
				if (this.willFlag) {
					flags = flags | 0x04; // will flag
					flags = this.willRetainFlag ? flags | 0x20 : flags;
					// QoS moves into bits 3 and 4, e.g. QoS 2 gives 2 << 3 = 0x10.
					flags = flags | this.willQoS << 3;
				}
				flags = cleanSessionFlag ? flags | 0x02 : flags;
				flags = reservedFlag ? flags | 0x01 : flags;
				baos.write(flags);
				
				// Write Keep-alive
				baos.write((this.keepAlive >> 8) & 0xFF);
				// Keep alive is big-endian, e.g. 300 is written as 0x01 then 0x2C.
				baos.write(this.keepAlive & 0xFF);
				
				// Write the Payload
				ControlPacketUtils.writeUTF8EncodedStringBytes(baos, this.clientId);
				if (this.willFlag) {
					ControlPacketUtils.writeUTF8EncodedStringBytes(baos, this.willTopic);
					// Write will-message to memory
					baos.write((this.willMessage.length >> 8) & 0xFF);
					baos.write(this.willMessage.length & 0xFF);
					baos.write(this.willMessage);
				}
				if (this.usernameFlag) {
					ControlPacketUtils.writeUTF8EncodedStringBytes(baos, this.username);
					// The password is written only when the username flag is also set.
					if (this.passwordFlag) {
						baos.write((this.password.length >> 8) & 0xFF);
						baos.write(this.password.length & 0xFF);
						baos.write(this.password);
					}
				}
				
				this.remainingBytes = baos.toByteArray();
				
			} catch (IOException e) {
				throw new ControlPacketException(ControlPacketType.CONNECT, "Error building variable header", e);
			}
		}
		return this.remainingBytes;
	}

	@Override
	public void parseRemainingBytes() throws ControlPacketException {

		int index = 0;
		
		// Returns the received bytes, since this path only runs on packets constructed from
		// remainingBytes.
		byte[] bytes = this.getRemainingBytes();
		checkLength(bytes, 0, 2);
		// Big-endian length prefix, e.g. 0x00 0x04 gives 4 for a four-byte name.
		int protocolNameLength = (Byte.toUnsignedInt(bytes[1]) + Byte.toUnsignedInt(bytes[0]) * 256);
		checkLength(bytes, 2, protocolNameLength);
		byte[] protocolNameBytes = new byte[protocolNameLength];
		System.arraycopy(bytes, 2, protocolNameBytes, 0, protocolNameLength);
		this.protocolName = new String(protocolNameBytes);
		
		// adjust index based on protocolNameLength
		index = 2 + protocolNameLength;
		
		// protocol level read in the same order as it's written in
		checkLength(bytes, index, 1);
		// The level byte must be read before the flags because the layout is positional.
		protocolLevel = Byte.toUnsignedInt(bytes[index++]);
		ProtocolLevel level = ProtocolLevel.fromInt(protocolLevel);
		if (!supportedProtocolLevels.contains(level)) {
			throw new ControlPacketException(this.getType(), "Unsupported MQTT Protocol Level " + this.protocolLevel);
		}
		
		// parse out username / password / lwt / clean session / reserved flags
		checkLength(bytes, index, 1);
		byte connectFlags = bytes[index++];
		// Each flag is isolated by its mask and shifted down to bit 0 before being compared with
		// 1.
		usernameFlag = (connectFlags & 0x80) >> 7 == 1;
		passwordFlag = (connectFlags & 0x40) >> 6 == 1;
		willRetainFlag = (connectFlags & 0x20) >> 5 == 1;
		// Two bits, so 0 to 3; the value 3 is rejected below.
		willQoS = (connectFlags & 0x18) >> 3;
		willFlag = (connectFlags & 0x04) >> 2 == 1;
		cleanSessionFlag = (connectFlags & 0x2) >> 1 == 1;
		reservedFlag = (connectFlags & 0x01) == 1;
		
		// check invalid flags combinations
		if (reservedFlag) {
			throw new ControlPacketException(this.getType(), "Reserved Connect Flag not set to 0");
		}
		if (willQoS == 3) {
			throw new ControlPacketException(this.getType(), "Invalid Will QoS (3)");
		}
		// The password flag requires the username flag, which also means the password block below
		// never appears without a username.
		if (!usernameFlag && passwordFlag) {
			throw new ControlPacketException(this.getType(), "The password Connect Flag must be 0 if the username Connect Flag is 0");
		}
		
		// Parse Keep Alive
		checkLength(bytes, index, 2);
		// E.g. 0x00 then 0x3C gives 0 * 256 + 60 = 60.
		keepAlive = Byte.toUnsignedInt(bytes[index++]) * 256 + Byte.toUnsignedInt(bytes[index++]);
		
		// Parse Payload
		checkLength(bytes, index, 2);
		ControlPacketUtils.UTF8EncodedString clientIdString = ControlPacketUtils.parseUTF8EncodedString(bytes, index);
		clientId = clientIdString.getString();
		index += clientIdString.getIncrement();
		
		// Parse lwt stuff
		if (willFlag) {
			checkLength(bytes, index, 2);
			ControlPacketUtils.UTF8EncodedString willTopicString = ControlPacketUtils.parseUTF8EncodedString(bytes, index);
			willTopic = willTopicString.getString();
			index += willTopicString.getIncrement();
			
			checkLength(bytes, index, 2);
			int lwtLength = Byte.toUnsignedInt(bytes[index++]) * 256 + Byte.toUnsignedInt(bytes[index++]);
			checkLength(bytes, index, lwtLength);
			// A zero length yields an empty array rather than null.
			if (lwtLength != 0) {
				willMessage = new byte[lwtLength];
				System.arraycopy(bytes, index, willMessage, 0, lwtLength);
			}
			else {
				willMessage = new byte[0];
			}
			index += lwtLength;
		}
		
		// Parse username/pw stuff
		if (usernameFlag) {
			checkLength(bytes, index, 2);
			ControlPacketUtils.UTF8EncodedString usernameString = ControlPacketUtils.parseUTF8EncodedString(bytes, index);
			username = usernameString.getString();
			index += usernameString.getIncrement();
		}
		
		if (passwordFlag) {
			checkLength(bytes, index, 2);
			int pwLength = Byte.toUnsignedInt(bytes[index++]) * 256 + Byte.toUnsignedInt(bytes[index++]);
			checkLength(bytes, index, pwLength);
			// Unlike the will message, a zero-length password leaves password null.
			if (pwLength != 0) {
				password = new byte[pwLength];
				System.arraycopy(bytes, index, password, 0, pwLength);
			}
			index += pwLength;
		}
	}
	
	private void checkLength(byte[] bytes, int index, int length) throws ControlPacketException {
		// Compares index against bytes.length - length instead of adding index + length, so a
		// large length cannot overflow; e.g. 10 bytes, index 9, length 2 fails because 9 > 8.
		if (bytes == null || index < 0 || length < 0 || index > bytes.length - length) {
			throw new ControlPacketException(this.getType(), "Malformed CONNECT packet: not enough bytes at index " + index);
		}
	}
	
	public String getProtocolName() {
		return protocolName;
	}

	/**
	 * Raw values that are not listed in ProtocolLevel come back as UNKNOWN.
	 */
	public ProtocolLevel getProtocolLevel() {
		return ProtocolLevel.fromInt(protocolLevel);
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
