/*
 * One group membership: the member principal, plus real name and position, which
 * IdentityTransformer fills only for user members with staff records.
 */
package my.com.calvono.rebana.identity.api.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

import my.com.calvono.rebana.core.api.vo.MetaObjectVo;

@Data @EqualsAndHashCode(callSuper = true)
public class GroupMemberVo extends MetaObjectVo {
    private PrincipalVo principal;
    private String realName;
    private String positionCode;
    private String positionName;
}
