package my.com.calvono.rebana.identity.api.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

import my.com.calvono.rebana.core.api.vo.MetaObjectVo;

/**
 * Concrete, because UserVo.actor is read from request bodies too.
 */
@Data @EqualsAndHashCode(callSuper = true)
public class ActorVo extends MetaObjectVo {
    private String identityNo;
    private String name;
    private String email;
    private String mobile;
    /**
     * Read from request bodies as an enum constant name.
     */
    private ActorTypeVe actorType;
}
