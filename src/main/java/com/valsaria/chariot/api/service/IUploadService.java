package com.valsaria.chariot.api.service;

import com.valsaria.chariot.api.model.UploadedFile;

import java.util.Set;

/**
 * Tracks uploaded files by id.
 */
public interface IUploadService {

    /**
     * Registers ids so later lookups by getUploadedFile can find them.
     */
    public void registerFileIds(Set<String> fileIds);

    /**
     * Returns object representing details of file with the given file id, returns null if file id given isn't found
     * @param fileId The id of the file
     * @return The file details if found, else null
     */
    public UploadedFile getUploadedFile(String fileId);

    /**
     * Removes and deletes the metadata and location from which the file with the given id was downloaded
     * @param fileId The id of the file
     * @return True if the file was found and unregistered, false otherwise
     */
    public boolean removeUploadedFile(String fileId);

}
