package my.com.calvono.rebana.identity.api.vo;

import lombok.Data;

/**
 * The caller's own profile. Position fields repeat the staff record's so clients need not open it.
 */
@Data
public class AuthenticatedUserVo {
    /**
     * The login name, as distinct from the display name in realName.
     */
    private String username;
    private String realName;
    private String email;
    private String positionCode;
    private String positionName;
    private StaffVo staff;
}
