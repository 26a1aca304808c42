/*
 * Models a user account with roles, permissions, contact details and an address, layered on
 * AbstractAuthorizedResource, which holds the account name, the username as id, the encrypted
 * password and resource metadata. A User is made by UserBuilder, from a property map, or from a
 * PersistedResource. toPersistedResource and fromPersistedResource convert to and from a flat
 * storage form: roles and permissions become comma-joined strings, and the address is split into
 * prefixed keys. setField updates a single named property, first in the parent and then here.
 * externalAuth and settings come only from their setters and are not persisted by this class.
 */
package com.valsaria.chariot.api.model;

import com.valsaria.chariot.common.model.EncryptedField;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonFilter(User.FILTER_ID)
public class User extends AbstractAuthorizedResource {
	
	private static final Logger logger = LoggerFactory.getLogger(User.class);
	
	public static final String RESOURCE_ID_KEY = "username";
	
	public static final String CHARIOT_SYSTEM_USERNAME = "ChariotSystem";
	public static final String CHARIOT_DEFAULT_ACCOUNT_NAME = "Chariot";
	public static final String CHARIOT_DEFAULT_ACCOUNT_DESCRIPTION = "Chariot System Account";
	public static final String CHARIOT_DEFAULT_ADMIN_USERNAME = "admin";
	public static final String CHARIOT_DEFAULT_USER_PASSWORD = "password";
	public static final String CHARIOT_DEFAULT_MQTT_USER_PASSWORD = "changeme";
	public static final String CHARIOT_STAGE_USER_PASSWORD = "<STAGE_PASSWORD>";
	public static final String CHARIOT_STAGE_MQTT_USER_PASSWORD = "<STAGE_PASSWORD>";
	
	public static final String CHARIOT_DEFAULT_ANONYMOUS_USERNAME = "anonymous";
	public static final String CHARIOT_DEFAULT_ANONYMOUS_PASSWORD = "";

    public static final String FILTER_ID = "userFilter";
    public static final String RESOURCE_TYPE = "user";
    
    public static final String KEY_USERNAME = "username";
    public static final String KEY_ROLES = "roles";
    public static final String KEY_PERMISSIONS = "permissions";
    public static final String KEY_FIRST_NAME = "firstName";
    public static final String KEY_LAST_NAME = "lastName";
    public static final String KEY_PHONE_NUMBER = "phoneNumber";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_COMPANY = "company";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_PASSWORD_RESET_REQUIRED = "passwordResetRequired";
    
    private static final String KEY_ADDRESS_NUMBER = "address_number";
    private static final String KEY_ADDRESS_STREET = "address_street";
    private static final String KEY_ADDRESS_CITY = "address_city";
    private static final String KEY_ADDRESS_PROVINCE = "address_province";
    private static final String KEY_ADDRESS_ZIP = "address_zip";
    private static final String KEY_ADDRESS_COUNTRY = "address_country";
    
    private List<String> roles;
    private List<String> permissions;
    private String firstName;
    private String lastName;
    private String phoneNumber;
    private String email;
    private Address address;
    private String company;
    private Boolean passwordResetRequired;
    private Boolean externalAuth;
    private SessionSettings settings;
    
    /**
     * Used only by UserBuilder.build; the lists and the address are stored as passed, not copied.
     */
    private User(String accountName, String username, EncryptedField password, List<String> roles, List<String> permissions, 
    		String firstName, String lastName, String phoneNumber, String email, Address address, 
    		String company, ResourceMeta resourceMeta, Boolean passwordResetRequired) {
    	
    	super(accountName, username, password, RESOURCE_TYPE, resourceMeta);
		this.roles = roles;
		this.permissions = permissions;
		this.firstName = firstName;
		this.lastName = lastName;
		this.phoneNumber = phoneNumber;
		this.email = email;
		this.address = address;
		this.company = company;
		this.passwordResetRequired = passwordResetRequired;
    }
    
    /**
     * The parent reads the id from this map under RESOURCE_ID_KEY. The casts are unchecked, so a
     * value of the wrong type throws ClassCastException during construction.
     */
    public User(Map<String, Object> userMap) {
    	super(RESOURCE_TYPE, RESOURCE_ID_KEY, userMap);
    	this.roles = (List<String>) userMap.get(KEY_ROLES);
    	this.permissions = (List<String>) userMap.get(KEY_PERMISSIONS);
    	this.firstName = (String) userMap.get(KEY_FIRST_NAME);
    	this.lastName = (String) userMap.get(KEY_LAST_NAME);
    	this.phoneNumber = (String) userMap.get(KEY_PHONE_NUMBER);
    	this.passwordResetRequired = (Boolean) userMap.get(KEY_PASSWORD_RESET_REQUIRED);
    	this.email = (String) userMap.get(KEY_EMAIL);
    	this.company = (String) userMap.get(KEY_COMPANY);
    	// The address stays null when the key is absent. When present it may already be an
    	// Address, as fromPersistedResource supplies, or a nested map, which goes through
    	// Address's map constructor.
    	if(userMap.containsKey(KEY_ADDRESS))
    		this.address = userMap.get(KEY_ADDRESS) instanceof Address ?
	    		  (Address) userMap.get(KEY_ADDRESS) : new Address((Map<String, Object>) userMap.get(KEY_ADDRESS));
    }

	/**
	 * Returns the same key as RESOURCE_ID_KEY; JsonIgnore keeps it out of serialized output.
	 */
	@Override
	@JsonIgnore
	public String getIdKey() {
		return KEY_USERNAME;
	}
    
    public List<String> getRoles() {
    	return roles;
    }    
 
    public Boolean isPasswordResetRequired() {
    	return passwordResetRequired;
    }

    /**
     * With NON_NULL, externalAuth and settings are left out of JSON while unset.
     */
    @JsonInclude(value=JsonInclude.Include.NON_NULL)
    public Boolean isExternalAuth() {
    	return externalAuth;
    }

	public void setExternalAuth(Boolean externalAuth) {
		this.externalAuth = externalAuth;
	}

	@JsonInclude(value=JsonInclude.Include.NON_NULL)
	public SessionSettings getSettings() {
		return settings;
	}

	public void setSettings(SessionSettings settings) {
		this.settings = settings;
	}
    
    public List<String> getPermissions() {
    	return permissions;
    }

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public Address getAddress() {
		return address;
	}

	public String getCompany() {
		return company;
	}
	
	/**
	 * The username is the parent's id, so the two can never differ.
	 */
	public String getUsername() {
		return this.getId();
	}
	
	/**
	 * The parent applies the value first. This chain then updates only this class's own keys and
	 * trace-logs everything else, including keys the parent has just handled, such as the id.
	 */
	@Override
	public void setField(String name, Object value) {
		super.setField(name, value);
		if (KEY_ROLES.equals(name)) {
			this.roles = (List<String>) value;
		}
		else if (KEY_PERMISSIONS.equals(name)) {
			this.permissions = (List<String>) value;
		}
		else if (KEY_FIRST_NAME.equals(name)) {
			this.firstName = (String) value;
		}
		else if (KEY_PASSWORD_RESET_REQUIRED.equals(name)) {
			this.passwordResetRequired = (Boolean) value;
		}
		else if (KEY_LAST_NAME.equals(name)) {
			this.lastName = (String) value;
		}
		else if (KEY_PHONE_NUMBER.equals(name)) {
			this.phoneNumber = (String) value;
		}
		else if (KEY_EMAIL.equals(name)) {
			this.email = (String) value;
		}
		else if (KEY_COMPANY.equals(name)) {
			this.company = (String) value;
		}
		else if (KEY_ADDRESS.equals(name)) {
			// Same rule as the map constructor: an Address is kept as is, and anything else is
			// treated as a nested map.
			this.address = value instanceof Address ? 
					(Address) value : new Address((Map<String, Object>) value);
		}
		else {
			logger.trace("Ignoring unknown User field {}", name);
		}
	}
	
	/**
	 * Starts from the parent's persisted properties and adds the user fields. A null roles or
	 * permissions list becomes "", and ["admin","user"] becomes "admin,user". The address keys are
	 * written only when an address exists.
	 */
	@Override
	public PersistedResource<String> toPersistedResource() {
		Map<String, Object> properties = super.toPersistedProps();
		properties.put(KEY_ROLES, getRoles() == null ? "" : String.join(",", getRoles()));
		properties.put(KEY_PERMISSIONS, getPermissions() == null ? "" : String.join(",", getPermissions()));
		properties.put(KEY_FIRST_NAME, getFirstName());
		properties.put(KEY_LAST_NAME, getLastName());
		properties.put(KEY_PHONE_NUMBER, getPhoneNumber());
		properties.put(KEY_EMAIL, getEmail());
		properties.put(KEY_COMPANY, getCompany());
		properties.put(KEY_PASSWORD_RESET_REQUIRED, isPasswordResetRequired());
		// The address is flattened into the private address_* keys, which fromPersistedResource
		// reads back individually.
		if(getAddress() != null) {
			properties.put(KEY_ADDRESS_NUMBER, getAddress().getNumber());
			properties.put(KEY_ADDRESS_STREET, getAddress().getStreet());
			properties.put(KEY_ADDRESS_CITY, getAddress().getCity());
			properties.put(KEY_ADDRESS_PROVINCE, getAddress().getProvince());
			properties.put(KEY_ADDRESS_ZIP, getAddress().getZip());
			properties.put(KEY_ADDRESS_COUNTRY, getAddress().getCountry());
		}
		return new PersistedResource<String>(getId(), RESOURCE_TYPE, properties);
	}
	
	/**
	 * Returns null and logs an error when given null. Roles and permissions are split on commas
	 * with surrounding whitespace trimmed, so "admin , user" gives ["admin","user"]; null or ""
	 * gives a new empty ArrayList. A split result comes from Arrays.asList and is fixed-size, so
	 * adding to or removing from those loaded lists throws UnsupportedOperationException.
	 */
	@SuppressWarnings("unchecked")
	public static User fromPersistedResource(PersistedResource<String> persistedResource) {
		
		if(persistedResource == null) {
			logger.error("Persisted resource is null");
			return null;
		}
		logger.trace("User resourceProperties: {}", persistedResource.getProperties());
		
		Map<String, Object> persistedProps = persistedResource.getProperties();
		
		String rolesString = (String) persistedProps.get(KEY_ROLES);		
		String permissionsString = (String) persistedProps.get(KEY_PERMISSIONS);
		
		// The parent's own properties are extracted first, and the user keys are layered on top
		// before the map goes to the map constructor.
		Map<String, Object> userProps = AbstractAuthorizedResource.propertiesFromPersistedResource(persistedResource);
		userProps.put(KEY_USERNAME, (String) persistedProps.get(KEY_USERNAME));
		userProps.put(KEY_ROLES, rolesString == null || rolesString.isEmpty() ? 
				new ArrayList<String>() : Arrays.asList(rolesString.split("\\s*,\\s*")));
		userProps.put(KEY_PERMISSIONS, permissionsString == null || permissionsString.isEmpty() ? 
				new ArrayList<String>() : Arrays.asList(permissionsString.split("\\s*,\\s*")));
		userProps.put(KEY_FIRST_NAME, (String) persistedProps.get(KEY_FIRST_NAME));
		userProps.put(KEY_LAST_NAME, (String) persistedProps.get(KEY_LAST_NAME));
		userProps.put(KEY_PHONE_NUMBER, (String) persistedProps.get(KEY_PHONE_NUMBER));
		userProps.put(KEY_EMAIL, (String) persistedProps.get(KEY_EMAIL));
		userProps.put(KEY_COMPANY, (String) persistedProps.get(KEY_COMPANY));
		userProps.put(KEY_PASSWORD_RESET_REQUIRED, (Boolean) persistedProps.get(KEY_PASSWORD_RESET_REQUIRED));
		
		// An Address is always built, even when no address_* keys were stored, so a user saved
		// with a null address comes back with an Address built from null parts. The stored number
		// must be an Integer or the cast fails.
		userProps.put(KEY_ADDRESS, new Address.AddressBuilder()
				.number((Integer) persistedProps.get(KEY_ADDRESS_NUMBER))
				.street((String) persistedProps.get(KEY_ADDRESS_STREET))
				.city((String) persistedProps.get(KEY_ADDRESS_CITY))
				.province((String) persistedProps.get(KEY_ADDRESS_PROVINCE))
				.zip((String) persistedProps.get(KEY_ADDRESS_ZIP))
				.country((String) persistedProps.get(KEY_ADDRESS_COUNTRY))
				.build());
		
		// The map constructor keeps this Address instance as is, because of its instanceof check.
		return new User(userProps);
	}

	/**
	 * The account name and username are fixed when the builder is created. resourceMeta defaults
	 * to one ResourceMeta built per builder, and every other field stays null unless set.
	 */
	public static class UserBuilder {

		private final String accountName;
		private final String username;
	    private EncryptedField password;
	    private List<String> roles;
	    private List<String> permissions;
	    private String firstName;
	    private String lastName;
	    private String phoneNumber;
	    private String email;
	    private Address address;
	    private Boolean passwordResetRequired;
	    private String company;
	    private ResourceMeta resourceMeta = new ResourceMeta.ResourceMetaBuilder().build();
	        
	    public UserBuilder(String accountName, String username) {
	    	this.accountName = accountName;
			this.username = username;
		}
	    
	    public UserBuilder password(EncryptedField password) {
	    	this.password = password;
	    	return this;
	    }
	    
	    public UserBuilder roles(List<String> roles) {
	    	this.roles = roles;
	    	return this;
	    }
	    
	    public UserBuilder permissions(List<String> permissions) {
	    	this.permissions = permissions;
	    	return this;
	    }
	    
	    public UserBuilder firstName(String firstName) {
	    	this.firstName = firstName;
	    	return this;
	    }

	    public UserBuilder phoneNumber(String phoneNumber) {
	    	this.phoneNumber = phoneNumber;
	    	return this;
	    }
	    
	    public UserBuilder address(Address address) {
	    	this.address = address;
	    	return this;
	    }
	    
	    public UserBuilder lastName(String lastName) {
	    	this.lastName = lastName;
	    	return this;
	    }
	    
	    public UserBuilder email(String email) {
	    	this.email = email;
	    	return this;
	    }
	    
	    public UserBuilder company(String company) {
	    	this.company = company;
	    	return this;
	    }
	    
	    public UserBuilder passwordResetRequired(Boolean passwordResetRequired) {
	    	this.passwordResetRequired = passwordResetRequired;
	    	return this;
	    }
	    
	    public UserBuilder resourceMeta(ResourceMeta resourceMeta) {
	    	this.resourceMeta = resourceMeta;
	    	return this;
	    }	    
	    

	    /**
	     * Each build call passes the same list, address and resourceMeta references, so Users
	     * built repeatedly from one builder share those objects.
	     */
	    public User build() {
	    	
	        return new User(accountName, username, password, roles, permissions, firstName, lastName, phoneNumber, 
	        		email, address, company, resourceMeta, passwordResetRequired);
	    }
	}
	
	/**
	 * Prints only the username, so log lines that include a User show no other fields.
	 */
	@Override
	public String toString() {
	    return this.getId();
	}

}
