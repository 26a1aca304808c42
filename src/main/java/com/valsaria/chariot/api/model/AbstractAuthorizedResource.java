package com.valsaria.chariot.api.model;

import com.valsaria.chariot.common.model.Algorithm;
import com.valsaria.chariot.common.model.EncryptedField;
import com.valsaria.chariot.common.util.CryptoUtils;

import java.util.Base64;
import java.util.Map;

/**
 * Base of the resources that log in with a password (users and MQTT users). The password is held
 * as an EncryptedField and persisted as flat password_* properties beside the others.
 */
public abstract class AbstractAuthorizedResource extends Resource<String> {

    public static final String KEY_PASSWORD = "password";

    // Flattened persisted keys; the hash (or plain value for Algorithm NONE) is stored under
    // "password" itself.
    public static final String KEY_PASSWORD_SALT = KEY_PASSWORD + "_salt";
    public static final String KEY_PASSWORD_ALGORITHM = KEY_PASSWORD + "_algorithm";
    public static final String KEY_PASSWORD_HASH_ITERATIONS = KEY_PASSWORD + "_hashIterations";

    // Field names of an EncryptedField in its JSON (map) form
    private static final String KEY_FIELD_VALUE = "value";
    private static final String KEY_FIELD_SALT = "salt";
    private static final String KEY_FIELD_ALGORITHM = "algorithm";
    private static final String KEY_FIELD_HASH_ITERATIONS = "hashIterations";

    private EncryptedField password;

    protected AbstractAuthorizedResource(String accountId, String id, EncryptedField password, String type,
            ResourceMeta meta) {
        super(accountId, id, type, meta);
        this.password = password;
    }

    /**
     * The id is read from the map under idKey. The password may be an EncryptedField, its map form
     * (as read back from JSON) or a plain String, which is kept unhashed (Algorithm NONE).
     */
    protected AbstractAuthorizedResource(String type, String idKey, Map<String, Object> props) {
        // The id is cast from props[idKey], so a missing id gives null and a non-String id throws
        // ClassCastException.
        super((String) props.get(idKey), type, props);
        this.password = toEncryptedField(props.get(KEY_PASSWORD));
    }

    /**
     * @return the property name that holds the resource id
     */
    public abstract String getIdKey();

    public EncryptedField getPassword() {
        return password;
    }

    @Override
    public void setField(String name, Object value) {
        // Only the password can be set at this level, and any other name is ignored.
        if (KEY_PASSWORD.equals(name)) {
            this.password = toEncryptedField(value);
        }
    }

    /**
     * Adds the id under getIdKey() and the flattened password to the base properties.
     */
    @Override
    protected Map<String, Object> toPersistedProps() {
        Map<String, Object> properties = super.toPersistedProps();
        // The id is repeated under the subclass's id key so that the map constructor can read it
        // back through idKey.
        properties.put(getIdKey(), getId());
        EncryptedField pw = getPassword();
        // With no password, every password_* key is still put and holds null.
        properties.put(KEY_PASSWORD, pw != null ? pw.getValue() : null);
        // The salt bytes are stored as Base64 text, and propertiesFromPersistedResource decodes
        // them the same way.
        properties.put(KEY_PASSWORD_SALT, pw != null && pw.getSalt() != null ? Base64.getEncoder().encodeToString(pw.getSalt()) : null);
        properties.put(KEY_PASSWORD_ALGORITHM, pw != null && pw.getAlgorithm() != null ? pw.getAlgorithm().name() : null);
        properties.put(KEY_PASSWORD_HASH_ITERATIONS, pw != null ? pw.getHashIterations() : null);
        return properties;
    }

    /**
     * The base properties plus the password rebuilt from its flattened keys (as an EncryptedField
     * under "password", or absent when none was stored).
     */
    public static Map<String, Object> propertiesFromPersistedResource(PersistedResource<?> persistedResource) {
        Map<String, Object> props = Resource.propertiesFromPersistedResource(persistedResource);
        if (persistedResource != null) {
            Map<String, Object> persistedProps = persistedResource.getProperties();
            String value = (String) persistedProps.get(KEY_PASSWORD);
            // Only a stored value triggers a rebuild, so a salt or algorithm stored without a
            // value is dropped.
            if (value != null) {
                String salt = (String) persistedProps.get(KEY_PASSWORD_SALT);
                String algorithm = (String) persistedProps.get(KEY_PASSWORD_ALGORITHM);
                Number hashIterations = (Number) persistedProps.get(KEY_PASSWORD_HASH_ITERATIONS);
                // Missing parts take the same fallbacks as toEncryptedField (no salt, Algorithm
                // NONE, iterations -1). An unknown algorithm name, or a salt that is not Base64,
                // throws IllegalArgumentException.
                props.put(KEY_PASSWORD, new EncryptedField(value,
                        salt != null ? Base64.getDecoder().decode(salt) : null,
                        algorithm != null ? Algorithm.valueOf(algorithm) : Algorithm.NONE,
                        hashIterations != null ? hashIterations.intValue() : -1));
            }
        }
        return props;
    }

    /**
     * Replaces each listed property that holds a plain String with its EncryptedField, hashed
     * with the given algorithm, salt size and iteration count. Other values are left as they are.
     */
    public static void encryptProperties(Map<String, Object> properties, String[] encryptedProperties,
            Algorithm algorithm, int saltSize, int hashIterations) {
        for (String key : encryptedProperties) {
            Object value = properties.get(key);
            // Only plain Strings are hashed, so an EncryptedField already in the map is not hashed
            // twice, and a missing key is skipped.
            if (value instanceof String) {
                properties.put(key, CryptoUtils.encryptField((String) value, algorithm, saltSize, hashIterations));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static EncryptedField toEncryptedField(Object value) {
        // Null or an EncryptedField passes through and a Map is rebuilt. Anything else is cast to
        // String, so an Integer, for example, throws ClassCastException.
        if (value == null || value instanceof EncryptedField) {
            return (EncryptedField) value;
        } else if (value instanceof Map) {
            // This map uses the JSON field names (value, salt, algorithm, hashIterations), not the
            // flat password_* keys.
            Map<String, Object> map = (Map<String, Object>) value;
            String salt = (String) map.get(KEY_FIELD_SALT);
            String algorithm = (String) map.get(KEY_FIELD_ALGORITHM);
            Number hashIterations = (Number) map.get(KEY_FIELD_HASH_ITERATIONS);
            return new EncryptedField((String) map.get(KEY_FIELD_VALUE),
                    salt != null ? Base64.getDecoder().decode(salt) : null,
                    algorithm != null ? Algorithm.valueOf(algorithm) : Algorithm.NONE,
                    hashIterations != null ? hashIterations.intValue() : -1);
        } else {
            // Not listed for encryption: kept as given, like CryptoUtils does for Algorithm NONE
            return new EncryptedField((String) value, null, Algorithm.NONE, -1);
        }
    }
}
