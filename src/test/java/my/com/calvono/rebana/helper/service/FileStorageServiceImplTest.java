/*
 * Starts the example host and uses its FileStorageService on the real folder. It checks that a
 * file is saved, read back and deleted, that a duplicate name is refused, and that names leading
 * out of the folder are refused.
 */
package my.com.calvono.rebana.helper.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import my.com.calvono.rebana.example.ExampleHostTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

/**
 * The example host keeps its files in target/example-files (rebana.file-storage.location).
 */
class FileStorageServiceImplTest extends ExampleHostTest {

    @Autowired
    private FileStorageService fileStorage;

    @Test
    void savedFileIsLoadedAndDeleted() throws Exception {
        // A fresh name each run, since the folder keeps files from earlier runs.
        String name = unique("note-") + ".txt";
        // save returns the stored name, which is the upload's original file name.
        assertThat(fileStorage.save(new MockMultipartFile("file", name, "text/plain", "content".getBytes())))
                .isEqualTo(name);
        assertThat(Path.of("target/example-files", name)).hasContent("content");
        assertThat(fileStorage.loadAsResource(name).getContentAsString(StandardCharsets.UTF_8)).isEqualTo("content");
        // A second file of the same name is refused, and the first is kept.
        assertThatThrownBy(() -> fileStorage.save(new MockMultipartFile("file", name, "text/plain", "other".getBytes())))
                .isInstanceOf(UncheckedIOException.class);
        assertThat(Path.of("target/example-files", name)).hasContent("content");

        // After the delete, the file is gone from disk.
        fileStorage.delete(name);
        assertThat(Path.of("target/example-files", name)).doesNotExist();
        // A missing file loads as null rather than throwing.
        assertThat(fileStorage.loadAsResource(name)).isNull();
    }

    @Test
    void namesOutsideTheStorageFolderAreRefused() {
        String name = unique("escape-") + ".txt";
        // A name climbing into the parent folder throws IllegalArgumentException before anything
        // is written.
        assertThatThrownBy(() -> fileStorage.save(new MockMultipartFile("file", "../" + name, "text/plain", "content".getBytes())))
                .isInstanceOf(IllegalArgumentException.class);
        assertThat(Path.of("target", name)).doesNotExist();
        // Loading a path outside the folder returns null, the same as for a missing file.
        assertThat(fileStorage.loadAsResource("../../pom.xml")).isNull();
    }
}
