/*
 * Turns on Spring Batch's infrastructure beans for the context; the class itself declares none.
 */
package my.com.calvono.rebana.config;

import org.springframework.batch.core.configuration.annotation.EnableBatchProcessing;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableBatchProcessing // Enable Spring Batch
public class BatchConfig {
}
