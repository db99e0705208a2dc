/*
 * Group view of a principal, adding the member count that IdentityTransformer gets from
 * IdentityService.
 */
package my.com.calvono.rebana.identity.api.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data @EqualsAndHashCode(callSuper = true)
public class GroupVo extends PrincipalVo {
    private Integer memberCount;
}
