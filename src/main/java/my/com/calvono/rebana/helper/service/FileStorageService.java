package my.com.calvono.rebana.helper.service;

import org.springframework.core.io.Resource;
import org.springframework.web.multipart.MultipartFile;

/**
 * Rebana provides a simple file storage service to save, delete, and load files.
 */
public interface FileStorageService {

    /**
     * Save a file.
     *
     * @param file a {@link MultipartFile} object
     * @return the name of the stored file
     */
    String save(MultipartFile file);

    /**
     * Delete a file.
     *
     * @param filename an instance of {@link String}
     */
    void delete(String filename);

    /**
     * Format {@link Resource} returned by serving request.
     *
     * @param filename an instance of {@link String}
     * @return an instance of {@link Resource}
     */
    Resource loadAsResource(String filename);
}
