/*
 * Gives StorageService callers a bean that always succeeds and stores nothing, so code that
 * uploads or lists documents can still run when storage is switched off, for instance when
 * rebana.s3.enabled is not true. Ids and keys come back as empty strings, while entries and files
 * come back as null, so callers must null-check the latter.
 */
package my.com.calvono.rebana.storage.business.service;

import java.io.File;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.stereotype.Service;

/**
 * No-op {@link StorageService} that engages only when no other implementation is
 * in context. Reads return empty or null and writes do nothing.
 */
@Service
@ConditionalOnMissingBean(StorageService.class)
public class DummyServiceImpl implements StorageService {

    @Override
    public RemoteEntry root() throws Exception {
        return null;
    }

    @Override
    public List<RemoteEntry> listEntries(String parentId) throws Exception {
        // Immutable empty list: callers can iterate it but not add to it.
        return List.of();
    }

    @Override
    public RemoteEntry initializeFolder(String folderName, String parentFolderName) throws Exception {
        return null;
    }

    /**
     * The source entry is never read, so an unknown entryId raises nothing.
     */
    @Override
    public void copyEntry(String entryId, String folderName, String parentFolderName) throws Exception {

    }

    @Override
    public String findEntryIdByFolderName(String folderName, String parentFolderName) throws Exception {
        return "";
    }

    @Override
    public String uploadDocument(File file, String folderId, String parentFolderName) {
        return "";
    }

    @Override
    public File downloadDocument(String entryId) throws Exception {
        return null;
    }

    @Override
    public void authenticate() throws Exception {

    }
}
