package my.com.calvono.rebana.config;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

/**
 * CORS rules used by the security chain's cors(). Any origin may call the API: clients send a
 * bearer token, not cookies, so credentials are not allowed.
 */
@Configuration
public class CorsConfig {

    @Bean
    public CorsConfigurationSource corsConfigurationSource() {
        CorsConfiguration configuration = new CorsConfiguration();
        configuration.setAllowedOriginPatterns(List.of("*"));
        // PATCH is not listed, so a cross-origin PATCH fails its preflight.
        configuration.setAllowedMethods(List.of("GET", "POST", "PUT", "DELETE", "OPTIONS"));
        // Authorization carries the bearer token, and the client's Basic header on /oauth/token.
        configuration.setAllowedHeaders(List.of("Authorization", "Content-Type"));
        // Lets browser clients read the file name of a download.
        configuration.setExposedHeaders(List.of("Content-Disposition"));
        // Without credentials, the browser sends no cookies, and the bearer header is the only
        // identity.
        configuration.setAllowCredentials(false);

        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        // The rules apply to every path, the public and token endpoints included.
        source.registerCorsConfiguration("/**", configuration);
        return source;
    }
}
