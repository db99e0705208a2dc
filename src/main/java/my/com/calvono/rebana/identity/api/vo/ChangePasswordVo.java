/*
 * Holds a new password and its repeated entry as a Lombok data object.
 */
package my.com.calvono.rebana.identity.api.vo;

import lombok.Data;

@Data
public class ChangePasswordVo {
    private String password;
    private String passwordAgain;
}
