/*
 * Saves multipart servlet Parts as files in a directory, creating the directory if it is absent
 * and rejecting a path that is not a directory. Each file is named by the filename from its
 * content-disposition header or by a filename the caller supplies, cut to its last path element
 * and copied over any existing file. The two header parsers return the first matching token's
 * value with quotes removed, or null.
 */
package com.valsaria.chariot.common.util;

import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
    public static final String TMP_DIR = "tmp";

    /**
     * Returns paths in part order. A part without a filename throws, and files already written
     * stay on disk. Two parts with the same name overwrite one file, and the list then holds that
     * path twice.
     */
    public static List<Path> writePartsToFiles(List<Part> parts, Path outputDir) throws IOException {
		// Checks for the outputDir
		if (!Files.exists(outputDir)) {
			Files.createDirectories(outputDir);
		}
		if (!Files.isDirectory(outputDir)) {
			throw new IllegalArgumentException("outputDir is not a directory: " + outputDir);
		}
	
		List<Path> savedFiles = new ArrayList<>();
	
		Path destination = null;
		// Part navigation
		for (Part part : parts) {
		    String filename = extractFilename(part);
		    if (filename == null || filename.isBlank()) {
			throw new IllegalStateException("Could not determine filename for part: " + part.getName());
		    }
		    // Drops directory components, so "a/b/report.pdf" is saved as "report.pdf" in
		    // outputDir.
		    filename = Path.of(filename).getFileName().toString();
		    destination = outputDir.resolve(filename);
	
		    try (InputStream input = part.getInputStream()) {
			Files.copy(input, destination, StandardCopyOption.REPLACE_EXISTING);
		    }
	
		    savedFiles.add(destination);
		}
	
		return savedFiles;
	}

    /**
     * The single-part form of writePartsToFiles, using the caller's filename instead of the
     * header's.
     */
    public static Path writePartToFile(String filename, Part part, Path outputDir) throws IOException {
		// Checks for the outputDir
		if (!Files.exists(outputDir)) {
			Files.createDirectories(outputDir);
		}
		if (!Files.isDirectory(outputDir)) {
			throw new IllegalArgumentException("outputDir is not a directory: " + outputDir);
		}
	
		Path destination = null;
		
		if (filename == null || filename.isBlank()) {
		    throw new IllegalStateException("Could not determine filename for part: " + part.getName());
		}
		filename = Path.of(filename).getFileName().toString();
		destination = outputDir.resolve(filename);
	
		try (InputStream input = part.getInputStream()) {
		    Files.copy(input, destination, StandardCopyOption.REPLACE_EXISTING);
		}
	
		return destination;
	}
	
	/**
	 * Matches tokens case-insensitively and takes the text after the first '='. From form-data;
	 * name="file"; filename="r.pdf" it returns r.pdf. A filename*= token also matches.
	 */
	public static String extractFilename(Part part) {
		String contentDisposition = part.getHeader("content-disposition");
		if (contentDisposition == null) {
		    return null;
		}
	
		for (String token : contentDisposition.split(";")) {
		    token = token.trim();
		    if (token.toLowerCase().startsWith("filename")) {
			    return token.substring(token.indexOf('=') + 1).trim().replace("\"", "");
		    }
		}
		
		return null;
	}

	/**
	 * From form-data; name="file"; filename="r.pdf" the first match is name="file", giving file;
	 * the filename token does not start with "name".
	 */
	public static String extractName(Part part) {
		String contentDisposition = part.getHeader("content-disposition");
		if (contentDisposition == null) {
		    return null;
		}
	
		for (String token : contentDisposition.split(";")) {
		    token = token.trim();
		    if (token.toLowerCase().startsWith("name")) {
			return token.substring(token.indexOf('=') + 1).trim().replace("\"", "");
		    }
		}
	
		return null;
	}
}
