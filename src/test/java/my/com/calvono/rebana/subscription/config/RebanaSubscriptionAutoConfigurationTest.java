/*
 * Starts only RebanaSubscriptionAutoConfiguration in an ApplicationContextRunner with the module
 * switched on. Each unusable licence setup must make startup fail with a SubscriptionException
 * whose message begins with the expected reason. The cases are a missing licence file, a blank
 * one, and a file that is not a licence paired with a public key that cannot be loaded, once from
 * the classpath and once from a file. The third case shows the key is loaded before the licence's
 * content is judged.
 */
package my.com.calvono.rebana.subscription.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.observation.ObservationRegistry;

import java.nio.file.Files;
import java.nio.file.Path;

import my.com.calvono.rebana.subscription.business.service.SubscriptionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/**
 * With the module enabled and no usable licence, the application does not start, and says why.
 * No key or licence is made here: only refusals are shown.
 */
class RebanaSubscriptionAutoConfigurationTest {

    /**
     * ObservationRegistry is an interface, so it is supplied through its create factory, while
     * ObjectMapper is built by its constructor. The runner is immutable: each withPropertyValues
     * call returns a new one, so the cases share no properties.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(RebanaSubscriptionAutoConfiguration.class))
            .withBean(ObjectMapper.class)
            .withBean(ObservationRegistry.class, ObservationRegistry::create);

    @Test
    void enabledModuleRefusesToStartWithoutAUsableLicence(@TempDir Path dir) throws Exception {
        // The file holds only a space and a newline, and it is still reported as empty, so
        // whitespace-only content counts as empty.
        Path empty = Files.writeString(dir.resolve("empty.lic"), " \n");
        Path notALicence = Files.writeString(dir.resolve("plain.lic"), "not a signed licence");

        // missing.lic is never written, so only the not-found check can answer.
        assertRefused(dir.resolve("missing.lic"), "classpath:none.pem", "License file not found: ");
        assertRefused(empty, "classpath:none.pem", "License file is empty: ");
        // A real licence file meets a classpath key that does not exist. The message names the
        // key's location.
        assertRefused(notALicence, "classpath:none.pem", "Unable to load license public key: classpath:none.pem");
        // The key now points at an existing file whose content is not a key. Only the "file:"
        // prefix is checked because the temporary path changes from run to run.
        assertRefused(notALicence, "file:" + notALicence, "Unable to load license public key: file:");
    }

    private void assertRefused(Path licenseFile, String publicKey, String message) {
        runner.withPropertyValues("rebana.subscription.enabled=true",
                        "rebana.subscription.license-file=" + licenseFile,
                        "rebana.subscription.public-key=" + publicKey)
                .run(context -> {
                    // Startup errors come back wrapped in other exceptions, so this walks the
                    // cause chain to the first SubscriptionException. If there is none, cause ends
                    // as null and the assertion fails.
                    Throwable cause = context.getStartupFailure();
                    while (cause != null && !(cause instanceof SubscriptionException)) {
                        cause = cause.getCause();
                    }
                    assertThat(cause).hasMessageStartingWith(message);
                });
    }
}
