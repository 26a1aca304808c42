/*
 * Records a version string, who created and last modified a resource, and when. Instances come
 * only from ResourceMetaBuilder, because the constructor is private. The created fields are final
 * once built, while modifiedBy and modifiedOn can be updated in place. Times are kept as Date
 * objects, and the ...Time getters expose them as epoch milliseconds for persistence.
 */
package com.valsaria.chariot.api.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

public class ResourceMeta {

	public static final String KEY_CREATED_BY = "createdBy";
	public static final String KEY_CREATED_ON = "createdOn";
	public static final String KEY_MODIFIED_BY = "modifiedBy";
	public static final String KEY_MODIFIED_ON = "modifiedOn";
	public static final String KEY_VERSION = "version";

	private String version;
	private final String createdBy;
	private final Date createdOn;
	private String modifiedBy;
	private Date modifiedOn;


	private ResourceMeta(String version, String createdBy, Date createdOn, String modifiedBy, Date modifiedOn) {
		super();
		this.version = version;
		this.createdBy = createdBy;
		this.createdOn = createdOn;
		this.modifiedBy = modifiedBy;
		this.modifiedOn = modifiedOn;
	}

	public String getVersion() {
		return version;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	/**
	 * Epoch milliseconds for persisted properties, or null; hidden from JSON so that only
	 * createdOn is serialized.
	 */
	@JsonIgnore
	public Long getCreatedOnTime() {
		return createdOn != null ? createdOn.getTime() : null;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Date getModifiedOn() {
		return modifiedOn;
	}

	@JsonIgnore
	public Long getModifiedOnTime() {
		return modifiedOn != null ? modifiedOn.getTime() : null;
	}

	public void setModifiedOn(Date modifiedOn) {
		this.modifiedOn = modifiedOn;
	}


	/**
	 * Collects field values until build is called; each setter returns the builder for chaining,
	 * and build can be called more than once.
	 */
	public static class ResourceMetaBuilder {

		private String version;
		private String createdBy;
		private Date createdOn;
		private String modifiedBy;
		private Date modifiedOn;

		/**
		 * Stamps createdOn with the current time; a later createdOn call replaces it, even with
		 * null.
		 */
		public ResourceMetaBuilder() {
			createdOn = new Date();
		}

		public ResourceMetaBuilder(String createdBy) {
			this.createdBy = createdBy;
			this.createdOn = new Date();
		}

		public ResourceMetaBuilder(String version, String createdBy, Date createdOn) {
			this.version = version;
			this.createdBy = createdBy;
			this.createdOn = createdOn;
		}

		public ResourceMetaBuilder version(String version) {
			this.version = version;
			return this;
		}

		public ResourceMetaBuilder createdBy(String createdBy) {
			this.createdBy = createdBy;
			return this;
		}

		public ResourceMetaBuilder modifiedBy(String modifiedBy) {
			this.modifiedBy = modifiedBy;
			return this;
		}

		public ResourceMetaBuilder createdOn(Date createdOn) {
			this.createdOn = createdOn;
			return this;
		}

		public ResourceMetaBuilder modifiedOn(Date modifiedOn) {
			this.modifiedOn = modifiedOn;
			return this;
		}

		/**
		 * Converts epoch milliseconds to a Date and maps null to null, so passing a null Long
		 * clears the constructor's current-time default.
		 */
		public ResourceMetaBuilder createdOn(Long time) {
			this.createdOn = time != null ? new Date(time) : null;
			return this;
		}

		public ResourceMetaBuilder modifiedOn(Long time) {
			this.modifiedOn = time != null ? new Date(time) : null;
			return this;
		}

		public ResourceMeta build() {
			return new ResourceMeta(version, createdBy, createdOn, modifiedBy, modifiedOn);
		}

	}

}
