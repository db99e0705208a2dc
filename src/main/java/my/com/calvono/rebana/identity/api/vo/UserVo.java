package my.com.calvono.rebana.identity.api.vo;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The password is only read from a request body; it is never written back in a response.
 */
@Data @EqualsAndHashCode(callSuper = true)
public class UserVo extends PrincipalVo {
    private String realName;
    private String email;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String password;

    /**
     * Primitives, so a request body that leaves them out reads as false.
     */
    private boolean enabled;
    private boolean locked;
    private ActorVo actor;
}
