package my.com.calvono.rebana.identity.api.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

import my.com.calvono.rebana.core.api.vo.MetaObjectVo;

/**
 * Concrete: groups in principal lists, other modules and the group-member request body use it as
 * it is. IdentityTransformer.toPrincipalVo returns a user as UserVo instead.
 */
@Data @EqualsAndHashCode(callSuper = true)
public class PrincipalVo extends MetaObjectVo {
    private String name;
    /**
     * Tells users and groups apart, since both are carried in this shape.
     */
    private PrincipalTypeVe principalType;
}
