/*
 * Checks that, with S3 storage switched on, a document uploaded through SystemService against a
 * user is stored and read back unchanged. The property source enables S3 and gives each run its
 * own random bucket, so earlier runs leave nothing behind that this one can find. The upload runs
 * while logged in as admin. The later search, path, size and download checks all go through the
 * record the upload created.
 */
package my.com.calvono.rebana.system.business.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.file.Files;

import my.com.calvono.rebana.example.ExampleHostTest;
import my.com.calvono.rebana.helper.IdentityServiceHelper;
import my.com.calvono.rebana.identity.domain.dao.UserDao;
import my.com.calvono.rebana.identity.domain.model.UserEntity;
import my.com.calvono.rebana.system.domain.model.MetaObjectDocumentEntity;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;

/**
 * Documents of SystemService stored in the S3Proxy of scripts/services.sh (the same application
 * as MinioStorageServiceImplTest).
 */
@TestPropertySource(properties = {"rebana.s3.enabled=true", "rebana.s3.bucket=rebana-${random.uuid}"})
class SystemServiceImplS3Test extends ExampleHostTest {

    @Autowired
    private SystemService systemService;

    @Autowired
    private IdentityServiceHelper identityServiceHelper;

    @Autowired
    private UserDao userDao;

    @Test
    void documentIsStoredAndReturnedThroughS3() throws Exception {
        UserEntity admin = userDao.findByUsername("admin");
        // The unique name also serves as the search filter, so getFirst on the first page of ten
        // finds this upload and not another run's.
        String name = unique("contract-");
        File file = Files.writeString(Files.createTempFile(name, ".txt"), "signed " + name).toFile();
        // The logout sits in a finally so a failed upload does not leave the admin login in place
        // for the steps after it.
        identityServiceHelper.loginAs("admin");
        try {
            systemService.uploadMetaObjecctDocument(admin, name, "signed contract", "text/plain", file);
        } finally {
            identityServiceHelper.logout();
        }

        MetaObjectDocumentEntity document = systemService.findMetaObjectDocuments(admin, name, 0, 10).getFirst();
        // The last path segment is the temp file's own name, not the name argument, e.g. the
        // user's canonical class name, then "/", the admin's id, "/" and the created temp file
        // name.
        assertThat(document.getPath()).isEqualTo(UserEntity.class.getCanonicalName() + "/" + admin.getId() + "/" + file.getName());
        assertThat(document.getSize()).isEqualTo(file.length());
        assertThat(systemService.downloadMetaObjecctDocument(admin, document)).hasSameBinaryContentAs(file);
    }
}
