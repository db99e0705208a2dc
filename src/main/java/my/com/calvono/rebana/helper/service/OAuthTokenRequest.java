/*
 * Snake_case field names make Jackson write the JSON keys grant_type, client_id, client_secret and
 * scope.
 */
package my.com.calvono.rebana.helper.service;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO for OAuth 2.0 token request.
 */
@Data
@NoArgsConstructor
public class OAuthTokenRequest {
    private String grant_type;
    private String client_id;
    private String client_secret;
    private String scope;

}
