/*
 * Serves the /upload endpoint as an OSGi component that keeps uploaded files in one folder on disk
 * and records each file through the default persistence service under the "upload" alias. Other
 * services call registerFileIds first to declare which form field names may be uploaded. create
 * rejects the whole request if any part's field name is unregistered; otherwise it writes each
 * part, creates or updates its record, and reports a result for each file. activate and modified
 * set the folder from configuration. read lists the records, delete removes a file together with
 * its record, and update and action are not supported.
 */
package com.valsaria.chariot.upload.impl;

import com.valsaria.chariot.api.model.ChariotRequest;
import com.valsaria.chariot.api.model.ChariotRequestVersion;
import com.valsaria.chariot.api.model.ChariotResponse;
import com.valsaria.chariot.api.model.PersistedResource;
import com.valsaria.chariot.api.model.UploadedFile;
import com.valsaria.chariot.api.service.IChariotRequestHandler;
import com.valsaria.chariot.api.service.IPersistenceService;
import com.valsaria.chariot.api.service.IUploadService;
import com.valsaria.chariot.api.util.AuthUtils;
import com.valsaria.chariot.common.model.PermissionAction;
import com.valsaria.chariot.common.util.FileUtils;
import com.valsaria.chariot.common.util.SystemUtils;
import com.valsaria.chariot.upload.UploadServiceConfiguration;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.util.exception.InvalidArgumentCirrusException;
import com.valsaria.common.util.exception.NotFoundCirrusException;

import jakarta.servlet.http.Part;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConfigurationPolicy.REQUIRE keeps the component inactive until a configuration with this PID
 * exists, and the component is published under both service interfaces.
 */
@Component(service = { IChariotRequestHandler.class, IUploadService.class }, 
	name = "com.valsaria.chariot.upload", 
	configurationPolicy = ConfigurationPolicy.REQUIRE, 
	configurationPid = UploadService.PID)
public class UploadService implements IChariotRequestHandler, IUploadService {

	/** Service Logger */
	static final Logger logger = LoggerFactory.getLogger(UploadService.class);
	
	static final String PID = "com.valsaria.chariot.upload";
	
	/** The supported URL patterns */
	private static final String ALIAS = "upload";
	private static final String PATTERN = "/upload";
	
	/** The supported permissions */
	private static final String PERMISSION_CREATE = AuthUtils.getPermissionString("system", PermissionAction.CREATE);
	private static final String PERMISSION_READ = AuthUtils.getPermissionString("system", PermissionAction.READ);
	private static final String PERMISSION_DELETE = AuthUtils.getPermissionString("system", PermissionAction.DELETE);
	
	// Static, so one map is shared by every instance, and getPropertyFilters hands it out
	// directly. It maps the filter name "uploadedFileFilter" to the property set {"file"}.
	private static final Map<String, Set<String>> PROP_FILTERS = new HashMap<>();

	// Outcome for one uploaded part in a create response: uploaded is true with a null message on
	// success, or false with the exception message when writing or persisting failed.
	public static class UploadResult {

		private UploadedFile fileInfo;

		private boolean uploaded;

		private String errorMessage;

		private UploadResult(UploadedFile fileInfo, boolean uploaded, String errorMessage) {
			this.fileInfo = fileInfo;
			this.uploaded = uploaded;
			this.errorMessage = errorMessage;
		}

		public UploadedFile getFileInfo() {
			return fileInfo;
		}

		public boolean isUploaded() {
			return uploaded;
		}

		public String getErrorMessage() {
			return errorMessage;
		}
	}

	static {
		// Handle requests with an authorized property filter
		PROP_FILTERS.put("uploadedFileFilter", new HashSet<>(Arrays.asList("file")));
	}

	/** The Persistence Service */
	public IPersistenceService persistenceService;
	
	/** The upload folder */
	private File uploadFolder;
	
	/** The configuration */
	private UploadServiceConfiguration config;

	// Field names that create accepts. Each registerFileIds call adds to the set, repeated IDs
	// collapse into one entry, and nothing shown removes entries.
	private final Set<String> allFileIds = new HashSet<>();

	// Binds only the persistence service whose name property is "default"; every read, create,
	// update and delete below goes through it.
	@Reference(target = "(name=default)")
	public void bindIPersistenceService(IPersistenceService persistenceService) {
		logger.debug("Binding Persistence Service [{}]", persistenceService.getName());
		this.persistenceService = persistenceService;
	}

	@Activate
	void activate(UploadServiceConfiguration config) throws Exception {
		
		logger.debug("Upload Service ACTIVATED");
		
		// Initialize the service
		try {
			this.config = config;
			// A relative folder name resolves against the process working directory. mkdir creates
			// only the last path element, so the folder is not created if its parent is missing.
			this.uploadFolder = new File(config.uploadFolderName());
			if (!this.uploadFolder.exists()) {
				this.uploadFolder.mkdir();
				logger.debug("File upload folder created: {}", this.uploadFolder.getCanonicalPath());
			} else {
				logger.debug("File upload folder found: {}", this.uploadFolder.getCanonicalPath());
			}
		} catch (IOException e) {
			// getCanonicalPath is the call here that can throw IOException, and such a failure
			// stops the whole framework instead of only this component.
			logger.error("An error occured while activating component {}", UploadService.PID, e);
			
			// If there is a problem initializing the service stop the framework 
			SystemUtils.stopFramework();
		}
	}

	@Modified
	void modified(UploadServiceConfiguration config) throws Exception {
		
		logger.debug("Upload Service MODIFIED");

		// Initialize the service
		try {
			this.config = config;
			// Only later calls use the new folder; files already written to the old folder stay
			// where they are.
			this.uploadFolder = new File(config.uploadFolderName());
			if (!this.uploadFolder.exists()) {
				this.uploadFolder.mkdir();
				logger.debug("File upload folder created: {}", this.uploadFolder.getCanonicalPath());
			} else {
				logger.debug("File upload folder found: {}", this.uploadFolder.getCanonicalPath());
			}
		} catch (IOException e) {
			logger.error("An error occured while modifying component {}", UploadService.PID, e);
			
			// If there is a problem initializing the service stop the framework 
			SystemUtils.stopFramework();
		}
	}

	@Deactivate
	void deactivate() {
		logger.debug("Upload Service DEACTIVATED");
	}

	@Override
	public void registerFileIds(Set<String> fileIds) {
		// A null set makes addAll throw NullPointerException.
		allFileIds.addAll(fileIds);
	}

	@Override
	public UploadedFile getUploadedFile(String fileId) {
		@SuppressWarnings("unchecked")
		PersistedResource<String> resource = persistenceService.read(ALIAS, fileId);
		// Returns null when no record exists. Otherwise the object is rebuilt from the stored
		// properties, which must be a HashMap or the cast fails, and the file is attached at the
		// upload folder path plus fileId.
		if (resource == null) {
			return null;
		}
		UploadedFile uploadedFile = new UploadedFile((HashMap<String, Object>) resource.getProperties());
		uploadedFile.setFile(new File(getFilename(fileId)));
		return uploadedFile;
	}

	@Override
	public boolean removeUploadedFile(String fileId) {
		boolean removed = false;
		logger.debug("Removing an uploaded file with ID {}", fileId);
		
		File file = new File(getFilename(fileId));
		// Only delete files that lie inside the upload folder
		if (file.exists() && file.toPath().toAbsolutePath().normalize()
				.startsWith(this.uploadFolder.toPath().toAbsolutePath().normalize())) {
			file.delete();
		}
		
		// The return value depends only on the record. It is true when a record existed and was
		// deleted, even if no file was found, and false when there was no record, even if a file
		// was deleted.
		if (persistenceService.read(ALIAS, fileId) != null) {
			logger.debug("Deleting a persisted uploaded file with ID {}", fileId);
			persistenceService.delete(ALIAS, fileId);
			removed = true;
		}
		return removed;
	}
	
	//
	// IChariotRequestHandler methods
	//
	
	@Override
	public List<String> getPatterns() {
		return Arrays.asList(PATTERN);
	}

	@Override
	public String getAlias() {
		return ALIAS;
	}

	@Override
	public boolean isCollection() {
		return false;
	};

	@Override
	public Map<String, Set<String>> getPropertyFilters() {
		return PROP_FILTERS;
	}

	@Override
	public List<String> getVersions() {
		return ChariotRequestVersion.getSupportedVersions();
	};

	@Override
	public ChariotResponse create(ChariotRequest request) throws CirrusException {
		
		// Check to see if the requester is authorized to perform this operation
		AuthUtils.authorize(PERMISSION_CREATE);

		List<Part> parts = request.getParts();
		logger.debug("Handling {} files", parts.size());
		
		// Make sure there are no extra file uploads
		for (Part part : parts) {
			String fileId = FileUtils.extractName(part);
			if (!allFileIds.contains(fileId)) {
				logger.warn("Failed to create invalid file with file ID: {}", fileId);
				throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, StringUtils.join("Invalid field name ", fileId));
			}
		}

		List<UploadResult> results = new ArrayList<>();
		for (Part part : parts) {

			String filename = FileUtils.extractFilename(part);
			String name = FileUtils.extractName(part);
			// Starts with a null filename so that a failed result still carries the field name.
			UploadedFile uploadedFile = new UploadedFile(name, null);
			try {
				// Write the file
				Path newFile = FileUtils.writePartToFile(name, part, this.uploadFolder.toPath());
				uploadedFile = new UploadedFile(name, filename);
				logger.debug("Uploaded filename: {}", newFile);

				// Uploading an ID that already has a record updates that record instead of
				// creating a second one.
				if (persistenceService.read(ALIAS, name) == null) {
					logger.debug("Creating a new persisted uploaded file with ID {}", name);
					persistenceService.create(uploadedFile.toPersistedResource());
				} else {
					logger.debug("Updating a persisted uploaded file with ID {}", name);
					persistenceService.update(uploadedFile.toPersistedResource());
				}
				results.add(new UploadResult(uploadedFile, true, null));
			} catch (Exception e) {
				logger.warn("Error uploading file", e);
				results.add(new UploadResult(uploadedFile, false, e.getMessage()));
			}
		}
		return new ChariotResponse(true, null, results);
	}

	@Override
	public ChariotResponse update(ChariotRequest request) throws CirrusException {
		throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
	}

	@Override
	public ChariotResponse read(ChariotRequest request) throws CirrusException {
		
		// Check to see if the requester is authorized to perform this operation
		AuthUtils.authorize(PERMISSION_READ);

		@SuppressWarnings("unchecked")
		List<PersistedResource<?>> persistedUploads = persistenceService.read(ALIAS);
		List<UploadedFile> uploads = new ArrayList<>();
		persistedUploads.stream().forEach(resource -> {
			uploads.add(new UploadedFile((HashMap<String, Object>) resource.getProperties()));
		});
		return new ChariotResponse(true, null, uploads);
	}

	@Override
	public ChariotResponse delete(ChariotRequest request) throws CirrusException {

		// Check to see if the requester is authorized to perform this operation
		AuthUtils.authorize(PERMISSION_DELETE);

		// The cast throws ClassCastException if the parameter is not a String.
		String fileId = (String) request.getParameters().get("fileId");
		if (fileId == null) {
			throw new InvalidArgumentCirrusException("No 'fileId' parameter specified");
		}
		// A missing record produces NotFound, even if a file was deleted from disk.
		if (removeUploadedFile(fileId)) {
			return new ChariotResponse(true);
		} else {
			throw new NotFoundCirrusException(StringUtils.join("File with 'fileId' = '", fileId, "' not found"));
		}
	}
	
	@Override
	public ChariotResponse action(ChariotRequest request) throws CirrusException {
		throw new CirrusException(CirrusErrorCode.NOT_SUPPORTED);
	}

	//
	// Private methods
	//
	
	private String getFilename(String fileId) {
		// Joins the folder's path string, the platform separator and the ID; folder "file-upload"
		// and ID "logo" give "file-upload/logo" on Unix.
		return StringUtils.join(this.uploadFolder, File.separator, fileId);
	}
}
