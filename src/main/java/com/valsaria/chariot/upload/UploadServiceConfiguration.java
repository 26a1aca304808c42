/*
 * Upload size limits and the upload folder name, each with a default.
 */
package com.valsaria.chariot.upload;

public @interface UploadServiceConfiguration {

	int maxFileSize() default 1048576;

	int maxMemSize() default 4096;

	String uploadFolderName() default "file-upload";
}
