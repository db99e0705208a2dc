/*
 * Exercises MinioStorageServiceImpl, which is the StorageService chosen when rebana.s3.enabled is
 * true, against a live S3 endpoint. Every run gets a bucket named with a random UUID, and a
 * separate MinioClient built from the same properties confirms the bucket exists. Keys are paths
 * under a fresh parent. A folder is a prefix ending in "/" that holds a ".keep" object. An upload
 * lands at parent/folder/filename, and copyEntry places a copy under another folder of the same
 * parent.
 */
package my.com.calvono.rebana.storage.business.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.minio.BucketExistsArgs;
import io.minio.MinioClient;
import io.minio.errors.ErrorResponseException;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import my.com.calvono.rebana.config.RebanaProperties;
import my.com.calvono.rebana.example.ExampleHostTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;

/**
 * Runs against the S3Proxy of scripts/services.sh, in a bucket of its own per application.
 */
@TestPropertySource(properties = {"rebana.s3.enabled=true", "rebana.s3.bucket=rebana-${random.uuid}"})
class MinioStorageServiceImplTest extends ExampleHostTest {

    @Autowired
    private StorageService storage;

    @Autowired
    private RebanaProperties properties;

    @Test
    void foldersDocumentsAndCopiesRoundTripThroughS3() throws Exception {
        RebanaProperties.S3 s3 = properties.getS3();
        MinioClient minio = MinioClient.builder().endpoint(s3.getEndpoint())
                .credentials(s3.getAccessKey(), s3.getSecretKey()).build();
        assertThat(storage).isInstanceOf(MinioStorageServiceImpl.class);
        // The bucket is random, so finding it here shows it was created once the context started.
        assertThat(minio.bucketExists(BucketExistsArgs.builder().bucket(s3.getBucket()).build())).isTrue();

        storage.authenticate();
        // authenticate must leave no object whose name begins with "ping-" at the bucket root.
        assertThat(storage.listEntries(null)).extracting(RemoteEntry::getName).noneMatch(n -> n.startsWith("ping-"));

        String parent = unique("p");
        storage.initializeFolder("in", parent);
        File file = Files.writeString(Files.createTempFile("doc-", ".txt"), "hello " + parent).toFile();
        String key = storage.uploadDocument(file, "in", parent);
        // The key is parent, folder and file name joined by "/". For example, a parent P and a
        // file doc-1.txt give "P/in/doc-1.txt".
        assertThat(key).isEqualTo(parent + "/in/" + file.getName());
        // A folder's id keeps its trailing slash.
        assertThat(storage.findEntryIdByFolderName("in", parent)).isEqualTo(parent + "/in/");

        List<RemoteEntry> top = storage.listEntries(parent);
        // Listing the parent shows the folder once: its name has no slash, while its id keeps it.
        assertThat(top).singleElement().satisfies(e -> {
            assertThat(e.getId()).isEqualTo(parent + "/in/");
            assertThat(e.getName()).isEqualTo("in");
            assertThat(e.isFolder()).isTrue();
        });
        // The folder can be listed by its path without the trailing slash. Its files are the .keep
        // marker written by initializeFolder and the uploaded document.
        assertThat(storage.listEntries(parent + "/in")).filteredOn(e -> !e.isFolder())
                .extracting(RemoteEntry::getId).containsExactlyInAnyOrder(parent + "/in/.keep", key);

        storage.copyEntry(key, "out", parent);
        assertThat(storage.listEntries(parent)).extracting(RemoteEntry::getName).containsExactlyInAnyOrder("in", "out");
        assertThat(storage.downloadDocument(key)).hasSameBinaryContentAs(file);
        // Both the original and the copy come back byte for byte equal to the local file.
        assertThat(storage.downloadDocument(parent + "/out/" + file.getName())).hasSameBinaryContentAs(file);

        // Unlike the no-op storage, a missing key throws MinIO's ErrorResponseException instead of
        // returning null.
        assertThatThrownBy(() -> storage.downloadDocument(parent + "/none.txt")).isInstanceOf(ErrorResponseException.class);
    }
}
