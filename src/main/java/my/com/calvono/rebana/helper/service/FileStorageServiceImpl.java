/*
 * Stores uploaded files as plain files in one directory taken from the application properties.
 * `init` runs after construction to create that directory. `save`, `delete` and `loadAsResource`
 * each pass the caller's file name through `resolveInStorage`, which turns it into an absolute,
 * normalized path and refuses any name that would leave the directory. A refused name is handled
 * differently by each: `save` throws, `delete` returns quietly and `loadAsResource` returns null.
 */
package my.com.calvono.rebana.helper.service;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import my.com.calvono.rebana.config.RebanaProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Responsible to provide a simple file storage service.
 */
@Service
public class FileStorageServiceImpl implements FileStorageService {
    private static final Logger LOG = LoggerFactory.getLogger(FileStorageServiceImpl.class);
    /**
     * Kept exactly as configured, possibly relative; `resolveInStorage` makes it absolute on each
     * call.
     */
    private final Path storageLocation;

    public FileStorageServiceImpl(RebanaProperties rebanaProperties) {
        this.storageLocation = Paths.get(rebanaProperties.getFileStorage().getLocation());
    }

    @PostConstruct
    public void init() {
        try {
            // Creates any missing parent directories as well. Other I/O failures are only logged,
            // so the bean still starts and later writes surface the problem.
            Files.createDirectories(storageLocation);
        } catch (FileAlreadyExistsException ignored) {
            // storage location is already present
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Resolves the filename against the storage location, or returns null when
     * the result would point outside of it.
     */
    private Path resolveInStorage(String filename) {
        // Both paths are normalized so that ".." segments are collapsed before the prefix check.
        Path base = storageLocation.toAbsolutePath().normalize();
        Path target = base.resolve(filename).normalize();
        // Path.startsWith compares whole name elements. With base /data/files, "../etc/x"
        // normalizes to /data/etc/x and is rejected, and /data/files2 also does not count as
        // inside /data/files.
        if (!target.startsWith(base)) {
            LOG.error("Rejected file path outside storage location: {}", filename);
            return null;
        }
        return target;
    }

    @Override
    public String save(MultipartFile file) {
        String filename = file.getOriginalFilename();
        Path target = resolveInStorage(filename);
        if (target == null) {
            // A rejected name is refused, so callers never record a file that was not written.
            throw new IllegalArgumentException("File path outside storage location: " + filename);
        }
        try (InputStream is = file.getInputStream()) {
            // Files.copy without options fails if the target exists; that and any other write
            // error reach the caller.
            Files.copy(is, target);
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            throw new UncheckedIOException("Could not store " + filename, e);
        }

        // The bare original name is returned, not the full path, so callers hand this same value
        // back to `delete` and `loadAsResource`.
        return filename;
    }

    @Override
    public void delete(String filename) {
        Path target = resolveInStorage(filename);
        if (target == null) {
            return;
        }
        try {
            // A missing file is not an error here, and other I/O errors are only logged, so
            // `delete` never throws for file system problems.
            Files.deleteIfExists(target);
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    @Override
    public Resource loadAsResource(String filename) {
        try {
            Path path = resolveInStorage(filename);
            if (path == null) {
                return null;
            }
            var resource = new UrlResource(path.toUri());

            // A file that does not exist yields null, so callers get null both for a refused name
            // and for a missing file.
            if (!resource.exists()) {
                return null;
            }
            return resource;
        } catch (MalformedURLException e) {
            LOG.error(e.getMessage(), e);
            return null;
        }
    }
}
