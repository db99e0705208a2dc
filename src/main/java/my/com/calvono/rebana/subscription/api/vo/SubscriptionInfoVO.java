package my.com.calvono.rebana.subscription.api.vo;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SubscriptionInfoVO {
    private String licensee;
    private String name;
    private String plan;
    private List<String> features;
    private Date issuedAt;
    private Date expiresAt;
    /**
     * Free-form lifecycle status text; DISABLED when the gate reports no status, as the allow-all
     * gate does.
     */
    private String status;
}
