package com.valsaria.common.sparkplug.util;

import org.eclipse.tahu.message.SparkplugBPayloadDecoder;
import org.eclipse.tahu.message.SparkplugBPayloadEncoder;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.model.MetricDataTypeMap;
import org.eclipse.tahu.util.PayloadUtil;

/**
 * Sparkplug B payload encoding and decoding, with or without compression, on top of Eclipse Tahu.
 */
public class CirrusSparkplugUtil {

	/**
	 * Encodes a payload, compressing it first (Tahu's default algorithm) when compress is set.
	 * stripDataTypes leaves metric data types out of the encoded metrics.
	 */
	public static byte[] encodePayload(SparkplugBPayload payload, boolean stripDataTypes, boolean compress) throws Exception {
		SparkplugBPayloadEncoder encoder = new SparkplugBPayloadEncoder();
		if (compress) {
			// stripDataTypes goes to compress for the inner payload; the compressed wrapper is
			// always encoded with false.
			return encoder.getBytes(PayloadUtil.compress(payload, stripDataTypes), false);
		}
		return encoder.getBytes(payload, stripDataTypes);
	}

	/**
	 * Decodes a payload. With decompress set, a compressed payload (UUID "SPBV1.0_COMPRESSED") is
	 * decompressed into the payload it carries; any other payload is returned as decoded.
	 */
	public static SparkplugBPayload decodePayload(byte[] bytes, MetricDataTypeMap metricDataTypeMap, boolean decompress) throws Exception {
		SparkplugBPayload payload = new SparkplugBPayloadDecoder().buildFromByteArray(bytes, metricDataTypeMap);
		// With decompress false, a compressed payload is returned as the wrapper, not the payload
		// it carries.
		if (decompress && PayloadUtil.UUID_COMPRESSED.equals(payload.getUuid())) {
			return PayloadUtil.decompress(payload, metricDataTypeMap);
		}
		return payload;
	}
}
