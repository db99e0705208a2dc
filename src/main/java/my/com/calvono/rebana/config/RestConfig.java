package my.com.calvono.rebana.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * Boot offers a RestTemplateBuilder but no RestTemplate; discovery needs one. A host's own
 * RestTemplate takes precedence. No ObjectMapper is declared here, so Boot's stays in use.
 */
@Configuration
public class RestConfig {

    @Bean
    @ConditionalOnMissingBean
    public RestTemplate restTemplate(RestTemplateBuilder builder) {
        return builder.build();
    }
}
