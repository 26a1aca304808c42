/*
 * Encodes every MQTT 3.1.1 control packet type, decodes the bytes again, and compares the decoded
 * fields with the values that were sent. Most tests go through roundTrip, and then assert on the
 * typed packet it returns. Some tests also check the first fixed-header byte or the whole
 * encoding, because the decoder alone would not show a wrong flag nibble. Framing tests cover
 * multi-byte remaining lengths, two packets in one buffer and type-number lookup. A truncated
 * buffer must raise ControlPacketException rather than yield a packet.
 */
package com.valsaria.chariot.mqtt.control;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.chariot.mqtt.util.ControlPacketUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * Encodes each MQTT 3.1.1 packet with getBytes and decodes it again with
 * ControlPacketUtils.parseControlPackets plus parseRemainingBytes.
 */
class ControlPacketUtilsTest {

	/** Encodes the packet, decodes the bytes as exactly one packet of the same class and parses its body. */
	@SuppressWarnings("unchecked")
	private static <T extends ControlPacket> T roundTrip(T packet) throws ControlPacketException {
		byte[] bytes = packet.getBytes();
		// Passing bytes.length makes the whole array the data to frame, so this packet's remaining
		// length alone decides where it ends.
		List<ControlPacket> packets = ControlPacketUtils.parseControlPackets(bytes, bytes.length);
		// Exactly one packet is expected, so a remaining length read too short or too long shows
		// up here as a second packet or a failure.
		assertEquals(1, packets.size());
		ControlPacket decoded = packets.get(0);
		assertEquals(packet.getType(), decoded.getType());
		// The decoder must choose the subclass from the type nibble; this check is what makes the
		// unchecked cast at the return hold at run time.
		assertInstanceOf(packet.getClass(), decoded);
		// Decoding has two steps here: framing into typed packets, then this call. Callers read
		// body fields only after it.
		decoded.parseRemainingBytes();
		return (T) decoded;
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	@Nested
	class RoundTrip {

		@Test
		void connect() throws Exception {
			// Every boolean argument is true, so each optional part (will topic, will message,
			// username, password) is written and must come back, along with will QoS 1 and
			// keep-alive 60.
			Connect c = roundTrip(new Connect("MQTT", ProtocolLevel.MQTT_v3_1_1, true, true, true, true, true, 1,
					"will/topic", utf8("gone"), 60, "client-1", "user", utf8("secret")));
			assertEquals("MQTT", c.getProtocolName());
			assertEquals(ProtocolLevel.MQTT_v3_1_1, c.getProtocolLevel());
			assertTrue(c.isCleanSession());
			assertTrue(c.hasWill());
			assertTrue(c.isWillRetained());
			assertEquals(1, c.getWillQoS());
			assertEquals("will/topic", c.getWillTopic());
			assertArrayEquals(utf8("gone"), c.getWillMessage());
			assertEquals(60, c.getKeepAlive());
			assertEquals("client-1", c.getClientId());
			assertTrue(c.hasUsername());
			assertEquals("user", c.getUsername());
			assertTrue(c.hasPassword());
			assertArrayEquals(utf8("secret"), c.getPassword());
		}

		@Test
		void connack() throws Exception {
			Connack c = roundTrip(new Connack(true, ConnectReturnCode.REFUSED_NOT_AUTHORIZED));
			assertTrue(c.isSessionPresent());
			assertEquals(ConnectReturnCode.REFUSED_NOT_AUTHORIZED, c.getCode());
		}

		@Test
		void publishQos1() throws Exception {
			// At QoS 1 the identifier 42 is written after the topic, and dup and retain are both
			// set so each flag bit is checked on decode.
			Publish p = roundTrip(new Publish(new ControlPacketTypeFlags(true, true, 1), "a/b", utf8("hello"), 42));
			assertEquals("a/b", p.getTopicName());
			assertArrayEquals(utf8("hello"), p.getPayload());
			assertEquals(42, p.getPacketIdentifier());
			assertEquals(1, p.getFlags().getQos());
			assertTrue(p.getFlags().isDup());
			assertTrue(p.getFlags().isRetain());
		}

		@Test
		void publishQos0CarriesNoPacketIdentifier() throws Exception {
			Publish sent = new Publish(new ControlPacketTypeFlags(false, false, 0), "t", utf8("x"), 7);
			// 2-byte topic length + 1 topic byte + 1 payload byte, no identifier
			assertEquals(4, sent.getRemainingBytes().length);
			// The 7 given to the constructor is not on the wire at QoS 0, so the decoded
			// identifier is 0.
			Publish p = roundTrip(sent);
			assertEquals(0, p.getPacketIdentifier());
			assertArrayEquals(utf8("x"), p.getPayload());
		}

		@Test
		void puback() throws Exception {
			// 513 is 0x0201, so the two identifier bytes differ and are both nonzero, which
			// exposes swapped byte order.
			assertEquals(513, roundTrip(new Puback(513)).getPacketIdentifier());
		}

		@Test
		void pubrec() throws Exception {
			// 65535 is the largest 16-bit identifier; both its bytes have the top bit set, so they
			// must be read as unsigned to get 65535 back.
			assertEquals(65535, roundTrip(new Pubrec(65535)).getPacketIdentifier());
		}

		@Test
		void pubrel() throws Exception {
			Pubrel sent = new Pubrel(3);
			// PUBREL's fixed header flags are always 0010
			assertEquals((byte) 0x62, sent.getBytes()[0]);
			assertEquals(3, roundTrip(sent).getPacketIdentifier());
		}

		@Test
		void pubcomp() throws Exception {
			assertEquals(4, roundTrip(new Pubcomp(4)).getPacketIdentifier());
		}

		@Test
		void subscribe() throws Exception {
			// Two filters with different QoS; the decoded list must keep both their order and
			// their QoS values.
			Subscribe sent = new Subscribe(Arrays.asList(new SubscribeTopicFilter("a/+", 1), new SubscribeTopicFilter("b/#", 2)), 10);
			// 0x82 is type 8 with the required flags 0010.
			assertEquals((byte) 0x82, sent.getBytes()[0]);
			Subscribe s = roundTrip(sent);
			assertEquals(10, s.getPacketIdentifier());
			assertEquals(2, s.getTopicFilters().size());
			assertEquals("a/+", s.getTopicFilters().get(0).getTopic());
			assertEquals(1, s.getTopicFilters().get(0).getQos());
			assertEquals("b/#", s.getTopicFilters().get(1).getTopic());
			assertEquals(2, s.getTopicFilters().get(1).getQos());
		}

		@Test
		void suback() throws Exception {
			// Includes a Failure code next to granted QoS values; list equality also checks order.
			List<SubscribeReturnCode> codes = Arrays.asList(SubscribeReturnCode.QoS_0, SubscribeReturnCode.QoS_2, SubscribeReturnCode.Failure);
			Suback s = roundTrip(new Suback(11, codes));
			assertEquals(11, s.getPacketIdentifier());
			assertEquals(codes, s.getReturnCodes());
		}

		@Test
		void unsubscribe() throws Exception {
			Unsubscribe sent = new Unsubscribe(Arrays.asList("a/+", "b/#"), 12);
			// 0xA2 is type 10 with the required flags 0010.
			assertEquals((byte) 0xA2, sent.getBytes()[0]);
			Unsubscribe u = roundTrip(sent);
			assertEquals(12, u.getPacketIdentifier());
			assertEquals(Arrays.asList("a/+", "b/#"), u.getTopicFilters());
		}

		@Test
		void unsuback() throws Exception {
			assertEquals(13, roundTrip(new Unsuback(13)).getPacketIdentifier());
		}

		@Test
		void pingreq() throws Exception {
			Pingreq sent = new Pingreq();
			// Type 12 with flags 0 and remaining length 0: the packet is these two bytes and
			// nothing else.
			assertArrayEquals(new byte[] { (byte) 0xC0, 0x00 }, sent.getBytes());
			// Round-tripping a body-less packet checks that parseRemainingBytes accepts zero
			// remaining bytes.
			roundTrip(sent);
		}

		@Test
		void pingresp() throws Exception {
			Pingresp sent = new Pingresp();
			// Type 13, flags 0, remaining length 0.
			assertArrayEquals(new byte[] { (byte) 0xD0, 0x00 }, sent.getBytes());
			roundTrip(sent);
		}

		@Test
		void disconnect() throws Exception {
			Disconnect sent = new Disconnect();
			// Type 14, flags 0, remaining length 0.
			assertArrayEquals(new byte[] { (byte) 0xE0, 0x00 }, sent.getBytes());
			roundTrip(sent);
		}
	}

	@Nested
	class Framing {

		@Test
		void connectWithoutWillOrCredentialsLeavesThemUnset() throws Exception {
			// All flags are false and the will and credential arguments are null, so only the
			// client id follows the variable header.
			Connect c = roundTrip(new Connect("MQTT", ProtocolLevel.MQTT_v3_1_1, false, false, false, false, false, 0,
					null, null, 0, "c", null, null));
			assertFalse(c.hasWill());
			assertFalse(c.hasUsername());
			assertNull(c.getUsername());
			assertNull(c.getPassword());
		}

		@Test
		void resentAcknowledgementsKeepTheirFixedFlags() throws Exception {
			// The broker marks every in-flight packet DUP when it resends it
			Pubrec pubrec = new Pubrec(9);
			pubrec.setDup(true);
			Pubrel pubrel = new Pubrel(9);
			pubrel.setDup(true);
			// 0x50 is type 5 with flags 0: the DUP set above does not reach PUBREC's header.
			assertEquals((byte) 0x50, pubrec.getBytes()[0]);
			// PUBREL keeps its 0010 flags even with DUP set.
			assertEquals((byte) 0x62, pubrel.getBytes()[0]);
			assertEquals(9, roundTrip(pubrec).getPacketIdentifier());
		}

		@Test
		void remainingLengthAbove127UsesTwoLengthBytes() throws Exception {
			// A 200-byte payload plus a 2-byte topic length and a 1-byte topic gives a remaining
			// length of 203; QoS 0 adds no identifier.
			byte[] payload = new byte[200];
			Arrays.fill(payload, (byte) 7);
			Publish sent = new Publish(new ControlPacketTypeFlags(false, false, 0), "t", payload, 0);
			byte[] bytes = sent.getBytes();
			// remaining length 203 = 0xCB 0x01 (7 bits per byte, continuation bit set)
			assertEquals((byte) 0xCB, bytes[1]);
			assertEquals((byte) 0x01, bytes[2]);
			// parseFixedHeader reads only the type byte and the variable-length count from the
			// front of the buffer.
			FixedHeader header = ControlPacketUtils.parseFixedHeader(bytes);
			assertEquals(ControlPacketType.PUBLISH, header.getType());
			assertEquals(203, header.getRemainingLength());
			// The body now begins after a 3-byte fixed header, so the payload comes back intact
			// only if the decoder skipped both length bytes.
			assertArrayEquals(payload, roundTrip(sent).getPayload());
		}

		@Test
		void severalPacketsInOneBuffer() throws Exception {
			byte[] a = new Puback(1).getBytes();
			byte[] b = new Pingreq().getBytes();
			byte[] both = new byte[a.length + b.length];
			System.arraycopy(a, 0, both, 0, a.length);
			System.arraycopy(b, 0, both, a.length, b.length);
			// The parser has to use the first packet's remaining length to find where the second
			// packet starts, and must return them in buffer order.
			List<ControlPacket> packets = ControlPacketUtils.parseControlPackets(both, both.length);
			assertEquals(2, packets.size());
			assertEquals(ControlPacketType.PUBACK, packets.get(0).getType());
			assertEquals(ControlPacketType.PINGREQ, packets.get(1).getType());
		}

		@Test
		void typeNumberLookup() {
			// fromInt maps the 4-bit type number; 0 and 15 are reserved in MQTT 3.1.1 and map to
			// UNKNOWN instead of throwing.
			assertEquals(ControlPacketType.CONNECT, ControlPacketType.fromInt(1));
			assertEquals(ControlPacketType.DISCONNECT, ControlPacketType.fromInt(14));
			assertEquals(ControlPacketType.UNKNOWN, ControlPacketType.fromInt(0));
			assertEquals(ControlPacketType.UNKNOWN, ControlPacketType.fromInt(15));
		}
	}

	@Nested
	class Malformed {

		@Test
		void truncatedPacketIsRejected() throws Exception {
			byte[] bytes = new Publish(new ControlPacketTypeFlags(false, false, 0), "a/b", utf8("payload"), 0).getBytes();
			// Dropping the last 3 bytes leaves the header's remaining length larger than what
			// follows, so framing must fail rather than return a short packet.
			byte[] truncated = Arrays.copyOf(bytes, bytes.length - 3);
			assertThrows(ControlPacketException.class,
					() -> ControlPacketUtils.parseControlPackets(truncated, truncated.length));
		}
	}
}
