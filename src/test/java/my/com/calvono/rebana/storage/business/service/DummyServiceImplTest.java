/*
 * With S3 not switched on, the StorageService bean is DummyServiceImpl. An upload gives back an
 * empty result, a listing is empty, and a download returns null, even for a real file such as
 * pom.xml.
 */
package my.com.calvono.rebana.storage.business.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;

import my.com.calvono.rebana.example.ExampleHostTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class DummyServiceImplTest extends ExampleHostTest {

    @Autowired
    private StorageService storage;

    @Test
    void withS3DisabledTheNoOpStorageTakesItsPlace() throws Exception {
        assertThat(storage).isInstanceOf(DummyServiceImpl.class);
        assertThat(storage.uploadDocument(new File("pom.xml"), "1", "x")).isEmpty();
        assertThat(storage.listEntries("x")).isEmpty();
        assertThat(storage.downloadDocument("x/1/pom.xml")).isNull();
    }
}
