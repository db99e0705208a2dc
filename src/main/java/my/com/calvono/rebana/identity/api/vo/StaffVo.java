/*
 * Staff actor view with personal, contact and position details; IdentityTransformer fills username
 * from the staff's linked user, and it stays null when there is none.
 */
package my.com.calvono.rebana.identity.api.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data @EqualsAndHashCode(callSuper = true)
public class StaffVo extends ActorVo {
    private String nricNo;
    private String positionCode;
    private String positionName;
    private Integer positionGrade;
    private String nickname;
    private String phone;
    private String address1;
    private String postcode;
    private String username;
}
