/*
 * Checks that CirrusSparkplugUtil.decodePayload reads bytes written by Tahu's
 * SparkplugBPayloadEncoder. Three inputs are covered: a plain payload, one wrapped by
 * PayloadUtil.compress, and one compressed by the util's own encodePayload. Each must decode back
 * to the single Temperature metric. The last argument of decodePayload decides whether a
 * compressed wrapper is unpacked. Malformed bytes must fail with protobuf's
 * InvalidProtocolBufferException rather than yielding a payload.
 */
package com.valsaria.chariot.sparkplug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.protobuf.InvalidProtocolBufferException;
import com.valsaria.common.sparkplug.util.CirrusSparkplugUtil;

import java.util.Date;

import org.eclipse.tahu.message.SparkplugBPayloadEncoder;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.SparkplugBPayload.SparkplugBPayloadBuilder;
import org.eclipse.tahu.util.PayloadUtil;
import org.junit.jupiter.api.Test;

/** CirrusSparkplugUtil decoding Sparkplug B payloads as Eclipse Tahu encodes them, plain and compressed. */
class SparkplugPayloadCodecTest {

    private final SparkplugBPayload birth;

    SparkplugPayloadCodecTest() throws Exception {
        // The payload has sequence 0, a fixed timestamp of 1000 ms and one Int32 metric, so every
        // decode can be checked against the same values.
        birth = new SparkplugBPayloadBuilder(0L).setTimestamp(new Date(1000))
                .addMetric(new Metric.MetricBuilder("Temperature", MetricDataType.Int32, 21).createMetric())
                .createPayload();
    }

    private static void assertBirth(SparkplugBPayload payload) {
        assertEquals(1, payload.getMetrics().size());
        assertEquals("Temperature", payload.getMetrics().get(0).getName());
        // The Int32 value must come back as an Integer equal to 21 for this equality to hold.
        assertEquals(21, payload.getMetrics().get(0).getValue());
    }

    @Test
    void decodesPlainAndCompressedPayloads() throws Exception {
        SparkplugBPayloadEncoder encoder = new SparkplugBPayloadEncoder();
        assertBirth(CirrusSparkplugUtil.decodePayload(encoder.getBytes(birth, false), null, true));

        // The compressed wrapper is itself encoded as a plain payload, so decoding has to
        // recognise and unpack it.
        byte[] compressed = encoder.getBytes(PayloadUtil.compress(birth, false), false);
        assertBirth(CirrusSparkplugUtil.decodePayload(compressed, null, true));
        // Without decompress the compressed wrapper comes back as sent
        assertEquals(PayloadUtil.UUID_COMPRESSED, CirrusSparkplugUtil.decodePayload(compressed, null, false).getUuid());
        // and the util's own compressing encoder gives the same payload back
        assertBirth(CirrusSparkplugUtil.decodePayload(CirrusSparkplugUtil.encodePayload(birth, false, true), null, true));
    }

    @Test
    void refusesAMalformedPayload() {
        // Even when decompression is requested, the bytes are expected to be rejected rather than
        // decoded.
        assertThrows(InvalidProtocolBufferException.class,
                () -> CirrusSparkplugUtil.decodePayload(new byte[] { (byte) 0xFF, 0x01, 0x02 }, null, true));
    }
}
