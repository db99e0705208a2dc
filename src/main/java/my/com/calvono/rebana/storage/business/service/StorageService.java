package my.com.calvono.rebana.storage.business.service;

import java.io.File;
import java.util.List;

public interface StorageService {

    RemoteEntry root() throws Exception;

    List<RemoteEntry> listEntries(String parentId) throws Exception;

    RemoteEntry initializeFolder(String parentId, String folderName) throws Exception;

    void copyEntry(String newParentId, String entryId, String newEntryName) throws Exception;

    /**
     * Looks up a child of the given parent by name and returns its id.
     */
    String findEntryIdByFolderName(String parentId, String name) throws Exception;

    /**
     * Unlike the other operations this declares no checked exception, so failures must surface
     * unchecked or through the returned value.
     */
    String uploadDocument(File document, String folderId, String documentName);

    File downloadDocument(String id) throws Exception;

    void authenticate() throws Exception;
}
