/*
 * Declares what a storage backend offers: a root entry and child listings to navigate, creating,
 * locating and copying entries by folder and parent-folder name, uploading and downloading files,
 * and authentication.
 */
package my.com.calvono.rebana.storage.business.service;

import java.io.File;
import java.util.List;

public interface StorageService {

    RemoteEntry root() throws Exception;

    List<RemoteEntry> listEntries(String parentId) throws Exception;

    RemoteEntry initializeFolder(String folderName, String parentFolderName) throws Exception;

    void copyEntry(String entryId, String folderName, String parentFolderName) throws Exception;

    String findEntryIdByFolderName(String folderName, String parentFolderName) throws Exception;

    /**
     * Unlike the other operations, declares no checked exception, so implementations must handle
     * failures themselves.
     */
    String uploadDocument(File document, String folderId, String parentFolderName);

    File downloadDocument(String id) throws Exception;

    void authenticate() throws Exception;
}
