package my.com.calvono.rebana.config;

import java.util.ArrayList;
import java.util.List;

import my.com.calvono.rebana.workflow.business.integration.event.ProcessListener;
import my.com.calvono.rebana.workflow.business.integration.identity.FlowableGroupManager;
import my.com.calvono.rebana.workflow.business.integration.identity.FlowableUserManager;

import org.flowable.common.engine.api.delegate.event.FlowableEventListener;
import org.flowable.common.engine.impl.interceptor.CommandInterceptor;
import org.flowable.common.spring.SpringTransactionInterceptor;
import org.flowable.idm.engine.configurator.IdmEngineConfigurator;
import org.flowable.idm.engine.impl.cfg.StandaloneIdmEngineConfiguration;
import org.flowable.spring.SpringProcessEngineConfiguration;
import org.flowable.spring.boot.EngineConfigurationConfigurer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Wires Flowable to Rebana: the IDM engine reads users and groups from Rebana identity, and
 * ProcessListener hears every process engine event.
 */
@Configuration(proxyBeanMethods = false)
public class WorkflowConfig {

    /**
     * The IDM engine keeps entity managers that are already set, so the Rebana managers replace
     * the ACT_ID_* ones. ProcessListener holds no beans, so taking it here makes no cycle through
     * the process engine.
     */
    @Bean
    public EngineConfigurationConfigurer<SpringProcessEngineConfiguration> rebanaProcessEngineConfigurer(
            FlowableUserManager userManager, FlowableGroupManager groupManager, ProcessListener processListener) {
        // Runs while Boot builds the process engine configuration, before the engine starts.
        return configuration -> {
            // The IDM commands run in the process engine's Spring transaction context, so they need
            // Spring's transaction interceptor too: without it a refused write opens a transaction
            // while rolling back and leaves it on the thread.
            StandaloneIdmEngineConfiguration idmConfiguration = new StandaloneIdmEngineConfiguration() {
                @Override
                public CommandInterceptor createTransactionInterceptor() {
                    // Same transaction manager as the process engine, so IDM commands join its
                    // transactions.
                    return new SpringTransactionInterceptor(configuration.getTransactionManager());
                }
            };
            idmConfiguration.setUserEntityManager(userManager);
            idmConfiguration.setGroupEntityManager(groupManager);
            // Each manager holds the IDM configuration that holds it, so both directions are set
            // before the configurator is registered.
            userManager.setEngineConfiguration(idmConfiguration);
            groupManager.setEngineConfiguration(idmConfiguration);

            IdmEngineConfigurator idmConfigurator = new IdmEngineConfigurator();
            idmConfigurator.setIdmEngineConfiguration(idmConfiguration);
            configuration.setIdmEngineConfigurator(idmConfigurator);

            // Added to, not replacing, listeners that another configurer may have set.
            List<FlowableEventListener> listeners = new ArrayList<>();
            // The list is null when no listener has been set yet.
            if (configuration.getEventListeners() != null) {
                listeners.addAll(configuration.getEventListeners());
            }
            listeners.add(processListener);
            configuration.setEventListeners(listeners);
        };
    }
}
