/*
 * Describes an uploaded file as a property map holding its id, filename and creation time, plus an
 * optional local File kept outside that map. toPersistedResource passes the same map to a
 * PersistedResource of type "upload" keyed by the file id, so the File reference is not part of
 * what it carries.
 */
package com.valsaria.chariot.api.model;

import com.fasterxml.jackson.annotation.JsonFilter;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

@JsonFilter(UploadedFile.FILTER_ID)
public class UploadedFile {

	public static final String FILTER_ID = "uploadedFileFilter";
	public static final String TYPE = "upload";

	public static final String KEY_FILE = "file";
	public static final String KEY_FILE_ID = "fileId";
	public static final String KEY_FILENAME = "filename";
	public static final String KEY_TIMESTAMP = "timestamp";

	private HashMap<String, Object> properties = new HashMap<String, Object>();
	private File file = null;

	/**
	 * The timestamp is stored as epoch milliseconds boxed to Long, which is the type getTimestamp
	 * casts back to.
	 */
	public UploadedFile(String fileId, String filename) {
		properties.put(KEY_FILE_ID, fileId);
		properties.put(KEY_FILENAME, filename);
		properties.put(KEY_TIMESTAMP, new Date().getTime());
	}

	/**
	 * The given map is kept by reference; the getters cast its entries, so a non-String id or
	 * filename, or a non-Long timestamp, throws ClassCastException on read.
	 */
	public UploadedFile(HashMap<String, Object> properties) {
		this.properties = properties;
	}

	public String getFilename() {
		return (String) this.properties.get(KEY_FILENAME);
	}

	public String getFileId() {
		return (String) this.properties.get(KEY_FILE_ID);
	}

	public Long getTimestamp() {
		return (Long) this.properties.get(KEY_TIMESTAMP);
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public PersistedResource<String> toPersistedResource() {
		return new PersistedResource<String>(getFileId(), UploadedFile.TYPE, this.properties);
	}

}
