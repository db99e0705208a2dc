/*
 * Maps a subscription snapshot onto the response object, turning instants into Date and filling
 * defaults for absent values.
 */
package my.com.calvono.rebana.subscription.api.controller;

import java.util.Date;
import java.util.List;

import my.com.calvono.rebana.subscription.api.vo.SubscriptionInfoVO;
import my.com.calvono.rebana.subscription.domain.SubscriptionSnapshot;

import org.springframework.stereotype.Component;

@Component
public class SubscriptionTransformer {

    public SubscriptionInfoVO toVo(SubscriptionSnapshot snapshot) {
        SubscriptionInfoVO vo = new SubscriptionInfoVO();
        vo.setLicensee(snapshot.licensee());
        vo.setName(snapshot.name());
        vo.setPlan(snapshot.plan());
        // A null feature collection becomes an empty list; otherwise a copy is taken, so later
        // changes to the snapshot's collection don't reach the response.
        vo.setFeatures(snapshot.features() == null
                ? List.of()
                : List.copyOf(snapshot.features()));
        vo.setIssuedAt(snapshot.issuedAt() == null ? null : Date.from(snapshot.issuedAt()));
        vo.setExpiresAt(snapshot.expiresAt() == null ? null : Date.from(snapshot.expiresAt()));
        // A missing status is reported as DISABLED rather than null.
        vo.setStatus(snapshot.status() == null
                ? "DISABLED"
                : snapshot.status().name());
        return vo;
    }
}
