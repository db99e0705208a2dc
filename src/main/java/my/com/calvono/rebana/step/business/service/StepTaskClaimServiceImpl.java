/*
 * Creates and closes worklist claims on machine subjects. claim runs its checks in a fixed order:
 * the user must be routed to the state, and the machine's StepTaskSource must still count the
 * subject in that state. No active claim may exist; then the claim is saved and flushed so a
 * competing insert fails inside this call. release closes an active claim for its claimant or for
 * an administrator by setting its released date.
 */
package my.com.calvono.rebana.step.business.service;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import my.com.calvono.rebana.identity.domain.model.RoleType;
import my.com.calvono.rebana.identity.domain.model.UserEntity;
import my.com.calvono.rebana.security.business.service.SecurityService;
import my.com.calvono.rebana.step.domain.StepTaskClaimEntity;
import my.com.calvono.rebana.step.domain.StepTaskFilter;
import my.com.calvono.rebana.step.domain.StepTaskSource;
import my.com.calvono.rebana.step.domain.dao.StepTaskClaimDao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.transaction.annotation.Transactional;

/**
 * Default {@link StepTaskClaimService} — a failure when flushing a new claim is reported as a claim
 * conflict.
 */
@Transactional
public class StepTaskClaimServiceImpl implements StepTaskClaimService {

    private static final Logger LOG = LoggerFactory.getLogger(StepTaskClaimServiceImpl.class);

    private final SecurityService securityService;
    private final StepRouterService routerService;
    private final StepTaskClaimDao claimDao;
    private final Map<String, StepTaskSource> sources;

    /**
     * Constructs the service.
     *
     * @param securityService the security service (resolves the acting user)
     * @param routerService   resolves the routed states of a user
     * @param claimDao        the worklist-claim data access object
     * @param sources         the per-machine worklist sources (indexed by machine code)
     */
    public StepTaskClaimServiceImpl(SecurityService securityService, StepRouterService routerService, StepTaskClaimDao claimDao,
        List<StepTaskSource> sources) {
        this.securityService = securityService;
        this.routerService = routerService;
        this.claimDao = claimDao;
        // Collectors.toMap throws IllegalStateException on a repeated machine code, so two sources
        // sharing a code stop construction.
        this.sources = sources.stream().collect(Collectors.toMap(StepTaskSource::machineCode, Function.identity()));
    }

    /** {@inheritDoc} */
    @Override
    public StepTaskClaimEntity claim(String machineCode, Long subjectId, Integer state) {
        UserEntity user = securityService.getCurrentUser();

        // The routing check runs before any subject lookup, so an unrouted user gets
        // AccessDeniedException even when the subject has already left the state.
        if (!routerService.resolveRoutedStates(machineCode, user).contains(state)) {
            throw new AccessDeniedException("State " + state + " of " + machineCode + " is not routed to " + user.getName());
        }

        StepTaskSource source = sources.get(machineCode);
        if (source == null) {
            throw new IllegalStateException("No StepTaskSource registered for machine " + machineCode);
        }
        // The filter asks for exactly one state and one subject id; a count of zero means the
        // subject is gone or in another state.
        if (source.countTasks(StepTaskFilter.of(List.of(state)).only(List.of(subjectId))) == 0) {
            throw new IllegalStateException(machineCode + " subject " + subjectId + " is no longer in state " + state);
        }

        // A claim found here reports the holder's name; a concurrent claim slipping in after this
        // check is caught at the flush.
        StepTaskClaimEntity existing = claimDao.findActive(machineCode, subjectId);
        if (existing != null) {
            throw new StepClaimConflictException(claimantName(existing));
        }

        StepTaskClaimEntity claim = new StepTaskClaimEntity();
        claim.setMachineCode(machineCode);
        claim.setSubjectId(subjectId);
        claim.setState(state);
        claim.setClaimant(user);
        claim.setClaimDate(new Date());
        // The current user is passed to the DAO as the acting user.
        claimDao.save(claim, user);
        // flush so a concurrent claim surfaces here as a conflict
        try {
            // The flush forces the insert now instead of at commit, so a competing insert fails
            // inside this try block.
            claimDao.flush();
        } catch (RuntimeException e) {
            // The failed insert leaves this transaction unusable, so the winner cannot be looked
            // up here, hence the generic name.
            throw new StepClaimConflictException("another user");
        }

        LOG.info("{} {} state {} claimed by {}", machineCode, subjectId, state, user.getName());
        return claim;
    }

    /** {@inheritDoc} */
    @Override
    public void release(String machineCode, Long subjectId) {
        UserEntity user = securityService.getCurrentUser();

        StepTaskClaimEntity claim = claimDao.findActive(machineCode, subjectId);
        if (claim == null) {
            throw new IllegalStateException("No active claim on " + machineCode + " subject " + subjectId);
        }

        // Ownership compares claimant and user ids; a claim without a claimant can only be
        // released by an administrator.
        boolean own = claim.getClaimant() != null && claim.getClaimant().getId().equals(user.getId());
        if (!own && !isAdministrator(user)) {
            throw new AccessDeniedException("Claim on " + machineCode + " subject " + subjectId + " belongs to " + claimantName(claim));
        }

        claim.setReleasedDate(new Date());
        claimDao.update(claim, user);
        LOG.info("{} {} claim released by {}", machineCode, subjectId, user.getName());
    }

    private boolean isAdministrator(UserEntity user) {
        // A user with null roles is not an administrator.
        return user.getRoles() != null
            && user.getRoles().stream().anyMatch(r -> r.getRole() == RoleType.ROLE_ADMINISTRATOR);
    }

    private String claimantName(StepTaskClaimEntity claim) {
        UserEntity claimant = claim.getClaimant();
        if (claimant == null) {
            return "another user";
        }
        // The real name is preferred, falling back to the login name.
        return claimant.getRealName() != null ? claimant.getRealName() : claimant.getName();
    }
}
