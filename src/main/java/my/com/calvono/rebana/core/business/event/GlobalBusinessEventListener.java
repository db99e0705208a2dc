/*
 * Receives every BusinessEvent published in the Spring context and passes its annotation and
 * MetaObject to SystemService for logging.
 */
package my.com.calvono.rebana.core.business.event;

import my.com.calvono.rebana.system.business.service.SystemService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class GlobalBusinessEventListener implements ApplicationListener<BusinessEvent> {

    @Autowired
    private SystemService systemService;

    @Override
    public void onApplicationEvent(BusinessEvent event) {
        // The protected accessors are reachable only because this listener sits in BusinessEvent's
        // package.
        systemService.logEvent(event.getAnnotation(), event.getMetaObject());
    }
}
