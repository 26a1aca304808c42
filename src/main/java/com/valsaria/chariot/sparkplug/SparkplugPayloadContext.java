/*
 * Wraps a raw payload together with two decoded forms and the tracker mode it was built under.
 * Calling decode fills both forms unless the mode is LITE. In LITE mode, or before decode runs,
 * both getters return null and isDecoded returns false.
 */
package com.valsaria.chariot.sparkplug;

import com.valsaria.common.sparkplug.util.CirrusSparkplugUtil;

import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.model.MetricDataTypeMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkplugPayloadContext {
	static final Logger logger = LoggerFactory.getLogger(SparkplugPayloadContext.class);

	private byte[] payload;
	private SparkplugBPayload decodedPayload;
	private SparkplugBPayload decompressedPayload;
	private boolean isDecoded=false;
	private final SparkplugTrackerMode mode;

	public SparkplugPayloadContext(byte[] payload, SparkplugTrackerMode mode) {
		this.payload = payload;
		this.mode = mode;
	}

	/**
	 * Decodes the same bytes twice, once with false and once with true as the third argument,
	 * storing them as the decoded and decompressed forms. It returns this so the call can be
	 * chained from the constructor. If either decode throws, isDecoded stays false, and a failure
	 * on the second decode leaves the first form already set.
	 */
	public SparkplugPayloadContext decode(MetricDataTypeMap metricDataTypeMap) throws Exception {
		if (!SparkplugTrackerMode.LITE.equals(mode)) {
			this.decodedPayload = CirrusSparkplugUtil.decodePayload(payload, metricDataTypeMap, false);
			this.decompressedPayload = CirrusSparkplugUtil.decodePayload(payload, metricDataTypeMap, true);
			this.isDecoded=true;
		}
		return this;
	}

	public byte[] getPayload() {
		return payload;
	}

	public SparkplugBPayload getDecodedPayload() {
		return decodedPayload;
	}

	public SparkplugBPayload getDecompressedPayload() {
		return decompressedPayload;
	}

	public boolean isDecoded(){
		return isDecoded;
	}

}
