package com.valsaria.common.aws.util;

import com.valsaria.chariot.aws.model.Ec2InstanceInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.imds.Ec2MetadataClient;
import software.amazon.awssdk.imds.Ec2MetadataResponse;

public class Ec2InstanceUtils {
	private static Logger logger = LoggerFactory.getLogger(Ec2InstanceUtils.class.getName());
	private static final String EC2_METADATA_ROOT = "/latest/meta-data/";
	private static final String EC2_DYNAMICDATA_ROOT = "/latest/dynamic/";
	private static final String INSTANCE_IDENTITY_DOCUMENT_ELEMENT = "instance-identity/document";
	private static final String INSTANCE_ID_ELEMENT = "instance-id";
	private static final String INSTANCE_TYPE_ELEMENT = "instance-type";
	private static final String PLACEMENT_REGION_ELEMENT = "placement/region";
	private static final String PRODUCT_CODES_ELEMENT = "product-codes";
	private static final String TAGS_INSTANCE_ELEMENT = "tags/instance";
	private static final String TAG_VALUE_ROOT_ELEMENT = "tags/instance/";
	// The metadata service address; on EC2 it is http://169.254.169.254. Without the setting the
	// loopback address is asked.
	private static final String EC2_METADATA_ENDPOINT_PROPERTY = "chariot.ec2.metadata.endpoint";
	private static final String DEFAULT_EC2_METADATA_ENDPOINT = "http://127.0.0.1";
	
	/**
	 * Returns the AWS EC2 instance information parsed from the instance identity document.
	 * @return The EC2 instance information, or null if it could not be retrieved or parsed.
	 */
	public static Ec2InstanceInfo getInstanceInfo() {
		String response  = getEc2DynamicData(INSTANCE_IDENTITY_DOCUMENT_ELEMENT);
		if (response != null) {
			ObjectMapper mapper = new ObjectMapper(); 
			try {
				// The identity document comes from the dynamic data root, not the meta-data root;
				// any parse or mapping failure falls through to the shared null return below.
				return mapper.readValue(response.getBytes(), Ec2InstanceInfo.class );
			} catch (Exception e) {
				logger.debug("Unexpected error reading EC2 VM instance metadata", e);
			}
		} else {
			logger.debug("EC2 VM instance metadata is null");
		}
		return null;
	}
	
	/**
	 * Returns whether or not this instance is running on AWS
	 */
	public static boolean isRunningOnAws() {
		// Off AWS this can take as long as the metadata client's connection attempts and retries
		// before null comes back, so it is not a cheap check to call often.
		String instanceId = getEc2MetaData(INSTANCE_ID_ELEMENT);
		if (instanceId != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the AWS EC2 instance id.
	 * @return The AWS EC2 instance id.
	 */
	public static String getInstanceId() {
		return getEc2MetaData(INSTANCE_ID_ELEMENT);
	}
	
	/**
	 * Returns the AWS EC2 instance type.
	 * @return The AWS EC2 instance type.
	 */
	public static String getInstanceType() {
		return getEc2MetaData(INSTANCE_TYPE_ELEMENT);
	}
	
	/**
	 * Returns the AWS EC2 placement region.
	 * @return The AWS EC2 placement region.
	 */
	public static String getPlacementRegion() {
		return getEc2MetaData(PLACEMENT_REGION_ELEMENT);
	}
	
	/**
	 * Returns the AWS EC2 product codes.
	 * @return The AWS EC2 product codes.
	 */
	public static String getProductCodes() {
		return getEc2MetaData(PRODUCT_CODES_ELEMENT);
	}
	
	/**
	 * Returns the AWS EC2 instance tags.
	 * @return The AWS EC2 instance tags.
	 */
	public static String getTags() {
		// This path lists tag names only; values must be read one by one through getTagValue.
		String tags = getEc2MetaData(TAGS_INSTANCE_ELEMENT);
		if (tags != null) {
			return tags;
		} else {
			logger.debug("EC2 VM instance tags are null");
		}
		return null;
	}
	
	/**
	 * Returns the AWS EC2 instance tag value based on the tag name
	 * @param name The tag name.
	 * @return The EC2 instance tag value.
	 */
	public static String getTagValue(String name) {
		// The name is appended to the path as given, with no encoding, so a null name looks up
		// "tags/instance/null".
		String value = getEc2MetaData(TAG_VALUE_ROOT_ELEMENT+name);
		if (value != null) {
			return value;
		} else {
			logger.debug("EC2 VM instance tag value for {} is null", name);
		}
		return null;
	}
	
	/**
	 * Returns the AWS EC2 metadata, otherwise return null if the metadata could not be retrieved.
	 * @return The AWS EC2 meta data.
	 */
	private static String getEc2MetaData(String element) {
		// Any failure, including running off EC2 where the metadata endpoint can't be reached, is
		// logged at debug level and turned into null, so callers must treat null as "not
		// available" rather than as an error.
		try (Ec2MetadataClient client = createClient()) {
			Ec2MetadataResponse response = client.get(EC2_METADATA_ROOT + element);
			return response.asString();
		} catch (Exception e) {
			logger.debug("Failed to get the metadata for '{}'", element, e);
			return null;
		}
	}
	
	/**
	 * Returns the AWS EC2 dynamic data, otherwise return null if the data could not be retrieved.
	 * @return The AWS EC2 dynamic data.
	 */
	private static String getEc2DynamicData(String element) {
		// Each call builds and closes its own metadata client, so nothing is shared between
		// threads or kept open between calls; a caller that reads several elements pays for a
		// fresh client every time.
		try (Ec2MetadataClient client = createClient()) {
			Ec2MetadataResponse response = client.get(EC2_DYNAMICDATA_ROOT + element);
			return response.asString();
		} catch (Exception e) {
			logger.debug("Failed to get the metadata for '{}'", element, e);
			return null;
		}
	}

	private static Ec2MetadataClient createClient() {
		String endpoint = System.getProperty(EC2_METADATA_ENDPOINT_PROPERTY, DEFAULT_EC2_METADATA_ENDPOINT);
		return Ec2MetadataClient.builder().endpoint(URI.create(endpoint)).build();
	}
}
