/*
 * Result of handling one request: a success flag with either a message and data object, or a file
 * with its content type. It also holds an optional Runnable in postCommitAction, which this class
 * only stores.
 */
package com.valsaria.chariot.api.model;

import java.io.File;

public class ChariotResponse {

	private static final String SUCCESS_KEY = "success";

	private boolean success;
	private String message;
	private Object dataObject;
	private File file;
	private String contentType;
	/**
	 * transient keeps the Runnable out of Java serialization.
	 */
	private transient Runnable postCommitAction;

	public ChariotResponse(boolean success) {
		this.success = success;
		this.message = null;
		this.dataObject = null;
	}
	
	public ChariotResponse(boolean success, String message, Object dataObject) {
		this.success = success;
		this.message = message;
		this.dataObject = dataObject;
	}

	/**
	 * File responses leave message and dataObject null.
	 */
	public ChariotResponse(boolean success, File file, String contentType) {
		this.success = success;
		this.file = file;
		this.contentType = contentType;
	}

	public Object getDataObject() {
		return dataObject;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public File getFile() {
		return file;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public Runnable getPostCommitAction() {
		return postCommitAction;
	}

	/**
	 * Returns this so the call can be chained onto a constructor.
	 */
	public ChariotResponse setPostCommitAction(Runnable postCommitAction) {
		this.postCommitAction = postCommitAction;
		return this;
	}
}
