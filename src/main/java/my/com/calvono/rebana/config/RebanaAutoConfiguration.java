package my.com.calvono.rebana.config;

import my.com.calvono.rebana.common.api.controller.CommonController;
import my.com.calvono.rebana.common.api.controller.CommonTransformer;
import my.com.calvono.rebana.common.business.service.CommonServiceImpl;
import my.com.calvono.rebana.common.domain.dao.CountryCodeDao;
import my.com.calvono.rebana.common.domain.dao.DepartmentDao;
import my.com.calvono.rebana.common.domain.dao.DistrictCodeDao;
import my.com.calvono.rebana.common.domain.dao.PositionCodeDao;
import my.com.calvono.rebana.common.domain.dao.StateCodeDao;
import my.com.calvono.rebana.config.filter.JwtAuthenticationFilter;
import my.com.calvono.rebana.core.api.GlobalExceptionHandler;
import my.com.calvono.rebana.core.business.event.GlobalBusinessEventListener;
import my.com.calvono.rebana.eav.business.service.EavServiceImpl;
import my.com.calvono.rebana.eav.domain.dao.EavAttrDefDao;
import my.com.calvono.rebana.eav.domain.dao.EavValueDao;
import my.com.calvono.rebana.helper.IdentityServiceHelper;
import my.com.calvono.rebana.helper.service.FileStorageServiceImpl;
import my.com.calvono.rebana.identity.api.controller.IdentityController;
import my.com.calvono.rebana.identity.api.controller.IdentityTransformer;
import my.com.calvono.rebana.identity.business.service.IdentityServiceImpl;
import my.com.calvono.rebana.identity.domain.dao.GroupDao;
import my.com.calvono.rebana.identity.domain.dao.PrincipalDao;
import my.com.calvono.rebana.identity.domain.dao.StaffDao;
import my.com.calvono.rebana.identity.domain.dao.UserDao;
import my.com.calvono.rebana.security.api.JwtUtil;
import my.com.calvono.rebana.security.api.OAuthTokenController;
import my.com.calvono.rebana.security.business.integration.SimpleUserDetailService;
import my.com.calvono.rebana.security.business.service.SecurityServiceImpl;
import my.com.calvono.rebana.storage.business.service.DummyServiceImpl;
import my.com.calvono.rebana.storage.business.service.MinioStorageServiceImpl;
import my.com.calvono.rebana.system.api.controller.SystemController;
import my.com.calvono.rebana.system.business.service.SystemServiceImpl;
import my.com.calvono.rebana.system.domain.dao.ConfigurationDao;
import my.com.calvono.rebana.system.domain.dao.EmailQueueDao;
import my.com.calvono.rebana.system.domain.dao.MetaObjectAuditDao;
import my.com.calvono.rebana.system.domain.dao.MetaObjectCommentDao;
import my.com.calvono.rebana.system.domain.dao.MetaObjectDocumentDao;
import my.com.calvono.rebana.system.domain.dao.ModuleDao;
import my.com.calvono.rebana.system.domain.dao.ReminderDao;
import my.com.calvono.rebana.system.domain.dao.RollingSequenceGeneratorDao;
import my.com.calvono.rebana.system.domain.dao.SequenceGeneratorDao;
import my.com.calvono.rebana.system.domain.dao.SmsQueueDao;
import my.com.calvono.rebana.tax.api.controller.TaxController;
import my.com.calvono.rebana.tax.api.controller.TaxTransformer;
import my.com.calvono.rebana.tax.business.service.TaxServiceImpl;
import my.com.calvono.rebana.tax.domain.dao.TaxCodeDao;
import my.com.calvono.rebana.version.api.controller.VersionController;
import my.com.calvono.rebana.version.business.service.VersionServiceImpl;
import my.com.calvono.rebana.workflow.api.controller.WorkflowController;
import my.com.calvono.rebana.workflow.api.controller.WorkflowTransformer;
import my.com.calvono.rebana.workflow.business.integration.event.ProcessListener;
import my.com.calvono.rebana.workflow.business.integration.identity.FlowableGroupManager;
import my.com.calvono.rebana.workflow.business.integration.identity.FlowableUserManager;
import my.com.calvono.rebana.workflow.business.integration.identity.FlowableUserQuery;
import my.com.calvono.rebana.workflow.business.integration.registry.DocumentHandlerRegistry;
import my.com.calvono.rebana.workflow.business.service.FlowRouterServiceImpl;
import my.com.calvono.rebana.workflow.business.service.WorkflowServiceImpl;
import my.com.calvono.rebana.workflow.domain.dao.FlowRouterCandidateDao;
import my.com.calvono.rebana.workflow.domain.dao.FlowRouterDao;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;

/**
 * Master Rebana auto-configuration. Imports the framework bean classes and
 * enables the Rebana configuration properties.
 */
@AutoConfiguration
@AutoConfigurationPackage(basePackages = "my.com.calvono.rebana") // the starter's own entities
@EnableConfigurationProperties(RebanaProperties.class)
@Import({JwtUtil.class,
        JwtAuthenticationFilter.class,
        OAuthTokenController.class,
        UserDao.class,
        PrincipalDao.class,
        GroupDao.class,
        StaffDao.class,
        SecurityServiceImpl.class,
        SimpleUserDetailService.class,
        IdentityServiceImpl.class,
        WebSecurityConfig.class,
        CorsConfig.class,
        RestConfig.class,
        SwaggerConfig.class,
        AclConfig.class,
        BatchConfig.class,
        WorkflowConfig.class,
        FlowableUserManager.class, // Flowable user/group manager
        FlowableGroupManager.class,
        FlowableUserQuery.class,
        ProcessListener.class,     // Process listeners
        DocumentHandlerRegistry.class,
        WorkflowServiceImpl.class,
        SequenceGeneratorDao.class,
        RollingSequenceGeneratorDao.class,
        ModuleDao.class,
        MetaObjectAuditDao.class,
        MetaObjectDocumentDao.class,
        MetaObjectCommentDao.class,
        EmailQueueDao.class,
        SmsQueueDao.class,
        ReminderDao.class,
        ConfigurationDao.class,
        SystemServiceImpl.class,
        SystemController.class,
        GlobalExceptionHandler.class,
        GlobalBusinessEventListener.class,
        MinioStorageServiceImpl.class, // before the Dummy, which steps aside when Minio is on
        DummyServiceImpl.class,
        IdentityServiceHelper.class,
        FileStorageServiceImpl.class,
        FlowRouterDao.class,
        FlowRouterCandidateDao.class,
        FlowRouterServiceImpl.class,
        WorkflowTransformer.class,
        WorkflowController.class,
        IdentityTransformer.class,
        IdentityController.class,
        StateCodeDao.class,
        CountryCodeDao.class,
        DistrictCodeDao.class,
        DepartmentDao.class,
        PositionCodeDao.class,
        CommonServiceImpl.class,
        CommonTransformer.class,
        CommonController.class,
        VersionServiceImpl.class,
        VersionController.class,
        EavAttrDefDao.class,
        EavValueDao.class,
        EavServiceImpl.class,
        TaxCodeDao.class,
        TaxServiceImpl.class,
        TaxTransformer.class,
        TaxController.class})
public class RebanaAutoConfiguration {
}
