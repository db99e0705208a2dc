/*
 * Stores routes through StepRouterDao and answers who is routed where. findRoutesFor expands a
 * principal into its sids via IdentityService and loads the enabled routes whose principal name is
 * among them. resolveRoutedStates narrows those routes to one machine code and returns the
 * distinct states, which StepTaskClaimServiceImpl uses as its access check. Writes pass the
 * current user to the DAO, and the class-level @Transactional wraps each public method.
 */
package my.com.calvono.rebana.step.business.service;

import java.util.List;
import java.util.Set;

import my.com.calvono.rebana.identity.business.service.IdentityService;
import my.com.calvono.rebana.identity.domain.model.PrincipalEntity;
import my.com.calvono.rebana.security.business.service.SecurityService;
import my.com.calvono.rebana.step.domain.StepRouterEntity;
import my.com.calvono.rebana.step.domain.dao.StepRouterDao;

import org.springframework.transaction.annotation.Transactional;

/**
 * Default {@link StepRouterService} — resolves the routed states of a principal from the enabled routes
 * matching its sids.
 */
@Transactional
public class StepRouterServiceImpl implements StepRouterService {

    private final StepRouterDao routerDao;
    private final IdentityService identityService;
    private final SecurityService securityService;

    /**
     * Constructs the service.
     *
     * @param routerDao       the router data access object
     * @param identityService resolves the sids of a principal
     * @param securityService the security service (resolves the acting user)
     */
    public StepRouterServiceImpl(StepRouterDao routerDao, IdentityService identityService, SecurityService securityService) {
        this.routerDao = routerDao;
        this.identityService = identityService;
        this.securityService = securityService;
    }

    /** {@inheritDoc} */
    @Override
    public List<StepRouterEntity> findRoutes() {
        return routerDao.findAllOrdered();
    }

    /** {@inheritDoc} */
    @Override
    public List<StepRouterEntity> findRoutes(String machineCode) {
        return routerDao.findByMachine(machineCode);
    }

    /** {@inheritDoc} */
    @Override
    public List<StepRouterEntity> findRoutesFor(PrincipalEntity principal) {
        // The sids come from the identity service; the DAO matches route principal names against
        // this set.
        Set<String> sids = identityService.findSids(principal);
        return routerDao.findEnabledByPrincipalNames(sids);
    }

    /** {@inheritDoc} */
    @Override
    public List<Integer> resolveRoutedStates(String machineCode, PrincipalEntity principal) {
        // The machine filter runs in memory on all enabled routes for the principal, e.g. routes
        // (A,1), (A,1), (B,2) give [1] for machine A.
        return findRoutesFor(principal).stream()
            .filter(r -> r.getMachineCode().equals(machineCode))
            .map(StepRouterEntity::getState)
            .distinct()
            .toList();
    }

    /** {@inheritDoc} */
    @Override
    public List<PrincipalEntity> findCandidates(String machineCode, Integer state) {
        // Each enabled route for the pair contributes its principal; duplicates are not removed.
        return routerDao.findEnabledByMachineAndState(machineCode, state).stream()
            .map(StepRouterEntity::getPrincipal)
            .toList();
    }

    /** {@inheritDoc} */
    @Override
    public void saveRoute(StepRouterEntity route) {
        // The current user is handed to the DAO with each save, update or remove.
        routerDao.save(route, securityService.getCurrentUser());
    }

    /** {@inheritDoc} */
    @Override
    public void updateRoute(StepRouterEntity route) {
        routerDao.update(route, securityService.getCurrentUser());
    }

    /** {@inheritDoc} */
    @Override
    public void removeRoute(StepRouterEntity route) {
        routerDao.remove(route, securityService.getCurrentUser());
    }
}
