/*
 * Holds one license record as a typed resource and converts it to and from the property map that a
 * PersistedResource carries. toPersistedResource flattens the enums to strings and the
 * metered-usage map to a JSON string. fromPersistedResource turns those back into typed values and
 * passes them to the map constructor, which only casts. Both directions share the KEY_ constants,
 * so a key renamed on one side reads back as null on the other. setField applies single-field
 * updates by key, and the nested builder creates new instances with a null account name.
 */
package com.valsaria.chariot.api.model;

import com.valsaria.chariot.api.model.license.LicenseType;
import com.valsaria.chariot.api.model.license.State;
import com.valsaria.chariot.api.model.license.UsageMeterInfo;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jackson looks this filter id up in the FilterProvider of the mapper doing the writing.
 * Serializing a license through a mapper that has no provider for licenseFilter fails instead of
 * writing every field.
 */
@JsonFilter(ChariotLicense.FILTER_ID)
public class ChariotLicense extends Resource<String> {
    private static final Logger logger = LoggerFactory.getLogger(ChariotLicense.class);

    private static final String KEY_LICENSE_NAME = "licenseName";
    public static final String KEY_STATE = "state";
    public static final String KEY_LICENSE_TYPE = "licenseType";
    public static final String KEY_LICENSE_KEY = "licenseKey";
    public static final String KEY_SERVER_URL = "serverUrl";
    public static final String KEY_REQUEST_CODE = "requestCode";
    public static final String KEY_METERED_USAGE = "meteredUsage";
    public static final String KEY_PRODUCT_ID = "productId";
    public static final String FILTER_ID = "licenseFilter";
    public static final String RESOURCE_TYPE = "license";
    public static final String ID = "chariot_license";

    /**
     * One static mapper, shared by every instance, that only converts the metered-usage map to and
     * from its JSON string form.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private State state;
    private LicenseType licenseType;
    private String licenseKey;
    private String serverUrl;
    private String requestCode;
    private String productId;
    /**
     * Keyed by meter id. It starts empty so that getMeteredUsageInfo and serialization work on a
     * freshly built license, but setField and the map constructor replace it with the map the
     * caller supplies.
     */
    private Map<String, UsageMeterInfo> meteredUsage = new HashMap<>();

    public ChariotLicense(String accountName, State state, LicenseType licenseType, String licenseKey, String serverUrl, String requestCode, String productId, ResourceMeta resourceMeta) {
        super(accountName, ID, RESOURCE_TYPE, resourceMeta);
        this.state = state;
        this.licenseType = licenseType;
        this.licenseKey = licenseKey;
        this.serverUrl = serverUrl;
        this.requestCode = requestCode;
        this.productId = productId;
    }

    /**
     * Expects values already converted to their Java types, as fromPersistedResource prepares
     * them. Each get is a plain cast, so a String stored under state or licenseType throws
     * ClassCastException here.
     */
    public ChariotLicense(Map<String, Object> propMap) {
        super(ID, RESOURCE_TYPE, propMap);
        this.state = (State) propMap.get(KEY_STATE);
        this.licenseType = (LicenseType) propMap.get(KEY_LICENSE_TYPE);
        this.licenseKey = (String) propMap.get(KEY_LICENSE_KEY);
        this.serverUrl = (String) propMap.get(KEY_SERVER_URL);
        this.requestCode = (String) propMap.get(KEY_REQUEST_CODE);
        // getOrDefault only covers an absent key. When fromPersistedResource cannot parse the
        // usage JSON it leaves the key out, so the license starts with an empty usage map instead
        // of null.
        this.meteredUsage = (Map<String, UsageMeterInfo>) propMap.getOrDefault(KEY_METERED_USAGE, new HashMap<String, UsageMeterInfo>());
        this.productId = (String) propMap.get(KEY_PRODUCT_ID);
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(LicenseType licenseType) {
        this.licenseType = licenseType;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(String requestCode) {
        this.requestCode = requestCode;
    }

    public Map<String, UsageMeterInfo> getMeteredUsage() {
        return meteredUsage;
    }

    /**
     * This lookup also inserts: an unknown id gets a new UsageMeterInfo stored in the map. Callers
     * can therefore update the returned object in place, and the next toPersistedResource writes
     * the change out.
     */
    public UsageMeterInfo getMeteredUsageInfo(String id) {
        return this.meteredUsage.computeIfAbsent(id,  (tag) -> new UsageMeterInfo());
    }

    public String getProductId() { return productId; }

    /**
     * A null argument is logged and returns null instead of throwing.
     */
    public static ChariotLicense fromPersistedResource(PersistedResource<String> pr) {
        if (pr == null) {
            logger.error("Persisted resource is null");
            return null;
        }
        logger.trace("ChariotLicense resourceProperties: {}", pr.getProperties());
        Map<String, Object> props = propertiesFromPersistedResource(pr);
        Map<String, Object> persistedProps = pr.getProperties();
        props.put(KEY_LICENSE_NAME, persistedProps.get(KEY_LICENSE_NAME));
        // State is mandatory. If it is missing, toString on null throws NullPointerException, and
        // a stored name that matches no State constant makes valueOf throw
        // IllegalArgumentException.
        props.put(KEY_STATE, State.valueOf(persistedProps.get(KEY_STATE).toString()));
        // licenseType is optional. It stays absent from props when it was not stored, which leaves
        // the field null after construction.
        if (persistedProps.containsKey(KEY_LICENSE_TYPE) && persistedProps.get(KEY_LICENSE_TYPE) != null) {
            props.put(KEY_LICENSE_TYPE, LicenseType.fromString((String) persistedProps.get(KEY_LICENSE_TYPE)));
        }
        // Metered usage is stored as a JSON string. A parse failure is logged and swallowed so the
        // rest of the license still loads, with usage starting empty.
        if (persistedProps.containsKey(KEY_METERED_USAGE) && persistedProps.get(KEY_METERED_USAGE) != null) {
            try {
                Map<String, UsageMeterInfo> meteredUsageMap = mapper.readValue((String)persistedProps.get(KEY_METERED_USAGE), new TypeReference<Map<String, UsageMeterInfo>>(){});
                props.put(KEY_METERED_USAGE, meteredUsageMap);
            } catch (Exception e) {
                logger.error("Error parsing the meteredUsage data: {}", persistedProps.get(KEY_METERED_USAGE), e);
            }
        }

        // These plain strings are copied as stored, null included.
        props.put(KEY_LICENSE_KEY, persistedProps.get(KEY_LICENSE_KEY));
        props.put(KEY_SERVER_URL, persistedProps.get(KEY_SERVER_URL));
        props.put(KEY_REQUEST_CODE, persistedProps.get(KEY_REQUEST_CODE));
        props.put(KEY_PRODUCT_ID, persistedProps.get(KEY_PRODUCT_ID));

        return new ChariotLicense(props);
    }

    @Override
    public PersistedResource<String> toPersistedResource() {
        Map<String, Object> p = toPersistedProps();
        // The license name is always written as the fixed ID, whatever value was read on load.
        p.put(KEY_LICENSE_NAME, ID);
        // Requires a non-null state. The enum name written here is what State.valueOf parses back
        // on load.
        p.put(KEY_STATE, getState().toString());
        // Skipped when null, matching the optional read in fromPersistedResource. getValue
        // produces the string that LicenseType.fromString is given back.
        if (getLicenseType() != null) {
            p.put(KEY_LICENSE_TYPE, getLicenseType().getValue());
        }
        p.put(KEY_LICENSE_KEY, getLicenseKey());
        p.put(KEY_SERVER_URL, getServerUrl());
        p.put(KEY_REQUEST_CODE, getRequestCode());

        // A serialization failure is logged and the key is left out. The save still goes ahead
        // without usage data, and a reload then yields an empty usage map.
        try {
            String value = mapper.writeValueAsString(getMeteredUsage());
            logger.debug("Storing metered usage: {}", value);
            p.put(KEY_METERED_USAGE, value);
        } catch (JsonProcessingException e) {
            logger.error("Error serializing the meteredUsage data: {}", getMeteredUsage(), e);
        }
        p.put(KEY_PRODUCT_ID, getProductId());
        return new PersistedResource<>(getId(), RESOURCE_TYPE, p);

    }
    /**
     * Sets one field by its KEY_ name with a bare cast, so the value must already be in typed form
     * (State, LicenseType, Map), not the stored string. Names it does not handle, licenseName
     * included, are only logged at trace level.
     */
    @Override
    public void setField(String field, Object value) {
        if (KEY_STATE.equals(field)) {
            this.state = (State) value;
        } else if (KEY_LICENSE_TYPE.equals(field)) {
            this.licenseType = (LicenseType) value;
        } else if (KEY_LICENSE_KEY.equals(field)) {
            this.licenseKey = (String) value;
        } else if (KEY_SERVER_URL.equals(field)) {
            this.serverUrl = (String) value;
        } else if (KEY_REQUEST_CODE.equals(field)) {
            this.requestCode = (String) value;
        } else if (KEY_METERED_USAGE.equals(field)) {
            this.meteredUsage = (Map<String, UsageMeterInfo>) value;
        } else if (KEY_PRODUCT_ID.equals(field)) {
            this.productId = (String) value;
        }
        else {
            logger.trace("Ignoring unknown License field {}", field);
        }
    }

    /**
     * Fluent builder: each setter returns the builder so calls chain, and any field left unset
     * stays null in the built license.
     */
    public static class ChariotLicenseBuilder {
        private State state;
        private LicenseType licenseType;
        private String licenseKey;
        private String serverUrl;
        private ResourceMeta meta;
        private String requestCode;
        private String productId;

        /**
         * Supplies a default ResourceMeta, so build passes a non-null meta unless meta(null)
         * replaces it.
         */
        public ChariotLicenseBuilder() {
            this.meta = new ResourceMeta.ResourceMetaBuilder()
                    .build();
        }

        public ChariotLicenseBuilder(String licenseKey, ResourceMeta meta) {
            this.licenseKey = licenseKey;
            this.meta = meta;
        }

        public ChariotLicenseBuilder state(State state) {
            this.state = state;
            return this;
        }

        public ChariotLicenseBuilder licenseType(LicenseType licenseType) {
            this.licenseType = licenseType;
            return this;
        }

        public ChariotLicenseBuilder licenseKey(String licenseKey) {
            this.licenseKey = licenseKey;
            return this;
        }

        public ChariotLicenseBuilder serverUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public ChariotLicenseBuilder requestCode(String requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public ChariotLicenseBuilder meta(ResourceMeta meta) {
            this.meta = meta;
            return this;
        }

        public ChariotLicenseBuilder productId(String productId) {
            this.productId = productId;
            return this;
        }

        /**
         * The account name is always passed as null, and the metered-usage map starts empty, as in
         * the positional constructor.
         */
        public ChariotLicense build() {
            return new ChariotLicense(null, state, licenseType, licenseKey, serverUrl, requestCode, productId, meta);
        }
    }
}
