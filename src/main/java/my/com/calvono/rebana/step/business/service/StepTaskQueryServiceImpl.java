package my.com.calvono.rebana.step.business.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import my.com.calvono.rebana.identity.domain.model.RoleType;
import my.com.calvono.rebana.identity.domain.model.UserEntity;
import my.com.calvono.rebana.security.business.service.SecurityService;
import my.com.calvono.rebana.step.domain.StepRouterEntity;
import my.com.calvono.rebana.step.domain.StepTaskClaimEntity;
import my.com.calvono.rebana.step.domain.StepTaskFilter;
import my.com.calvono.rebana.step.domain.StepTaskSource;
import my.com.calvono.rebana.step.domain.StepTaskSummaryVo;
import my.com.calvono.rebana.step.domain.StepTaskView;
import my.com.calvono.rebana.step.domain.StepTaskVo;
import my.com.calvono.rebana.step.domain.dao.StepTaskClaimDao;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.transaction.annotation.Transactional;

/**
 * Default {@link StepTaskQueryService}. See that interface for the per-pile behaviour and the
 * lens contract; the {@link StepTaskView} lenses are resolved by {@code lens}.
 */
@Transactional(readOnly = true)
public class StepTaskQueryServiceImpl implements StepTaskQueryService {

    private final SecurityService securityService;
    private final StepRouterService routerService;
    private final StepTaskClaimDao claimDao;
    private final Map<String, StepTaskSource> sources;

    public StepTaskQueryServiceImpl(SecurityService securityService, StepRouterService routerService,
                                    StepTaskClaimDao claimDao, List<StepTaskSource> sources) {
        this.securityService = securityService;
        this.routerService = routerService;
        this.claimDao = claimDao;
        // Collectors.toMap throws IllegalStateException if two sources report the same
        // machineCode, so each machine may register only one source.
        this.sources = sources.stream().collect(Collectors.toMap(StepTaskSource::machineCode, Function.identity()));
    }

    @Override
    public List<StepTaskSummaryVo> myTaskSummary() {
        UserEntity user = securityService.getCurrentUser();

        // One bucket per distinct (machine, router-state) among the user's routes. Keyed so
        // routes differing only in state split into separate buckets.
        Map<String, StepRouterEntity> buckets = new LinkedHashMap<>();
        for (StepRouterEntity route : routerService.findRoutesFor(user)) {
            if (!sources.containsKey(route.getMachineCode())) {
                continue; // no source registered for this machine -> ignored
            }
            // putIfAbsent keeps the first route seen for a bucket, so its state label is the one
            // shown; later duplicate routes add nothing.
            buckets.putIfAbsent(route.getMachineCode() + "#" + route.getState(), route);
        }

        List<StepTaskSummaryVo> summary = new ArrayList<>();
        for (StepRouterEntity route : buckets.values()) {
            StepTaskSource source = sources.get(route.getMachineCode());
            // Claims are loaded once per bucket and reused for both the pooled exclusion and the
            // mine count.
            List<StepTaskClaimEntity> claims = claimDao.findActiveByBucket(route.getMachineCode(), route.getState());
            List<Long> othersIds = claimedBy(claims, user, false);

            StepTaskSummaryVo vo = new StepTaskSummaryVo();
            vo.setMachineCode(route.getMachineCode());
            vo.setState(route.getState());
            vo.setStateLabel(route.getStateLabel());
            // The pooled count leaves out tasks claimed by others but keeps the user's own claims,
            // so a task claimed by the user is counted in both pooledCount and mineCount.
            vo.setPooledCount(source.countTasks(StepTaskFilter.of(List.of(route.getState())).excluding(othersIds)));
            vo.setMineCount(claimedBy(claims, user, true).size());
            summary.add(vo);
        }
        return summary;
    }

    @Override
    public List<StepTaskVo> myTasks(String machineCode, Integer state, StepTaskView view, int offset, int limit) {
        UserEntity user = securityService.getCurrentUser();
        StepTaskSource source = sources.get(machineCode);
        // A caller sees nothing for a state the router does not give them; an empty list is
        // returned instead of an error, so unrouted and unknown machines look the same.
        if (source == null || !routerService.resolveRoutedStates(machineCode, user).contains(state)) {
            return List.of(); // unknown machine, or not its state for this caller
        }
        List<StepTaskClaimEntity> claims = claimDao.findActiveByBucket(machineCode, state);
        // The lens may throw AccessDeniedException for ALL; that propagates, unlike the empty
        // results above.
        StepTaskFilter filter = lens(machineCode, state, view, user, claims);
        if (filter == null) {
            return List.of(); // MINE with nothing claimed in this pile
        }
        List<StepTaskVo> tasks = source.findTasks(filter, offset, limit);
        // Claimant names are stamped after paging, so only the returned page is touched.
        populateClaimedBy(tasks, claims);
        return tasks;
    }

    @Override
    public long countMyTasks(String machineCode, Integer state, StepTaskView view) {
        UserEntity user = securityService.getCurrentUser();
        StepTaskSource source = sources.get(machineCode);
        if (source == null || !routerService.resolveRoutedStates(machineCode, user).contains(state)) {
            return 0;
        }
        List<StepTaskClaimEntity> claims = claimDao.findActiveByBucket(machineCode, state);
        StepTaskFilter filter = lens(machineCode, state, view, user, claims);
        // Same guards as myTasks, so the count always matches the rows that myTasks could page
        // through.
        return filter == null ? 0 : source.countTasks(filter);
    }

    /**
     * Builds the {@link StepTaskFilter} for a lens, or {@code null} when the lens cannot return a
     * row (MINE with nothing claimed) -- a signal to short-circuit to empty rather than a filter.
     */
    private StepTaskFilter lens(String machineCode, Integer state, StepTaskView view, UserEntity user,
                                List<StepTaskClaimEntity> claims) {
        StepTaskFilter filter = StepTaskFilter.of(List.of(state));
        // A null view is treated as POOLED.
        switch (view == null ? StepTaskView.POOLED : view) {
            // POOLED hides only tasks claimed by someone else; the caller's own claims stay
            // visible.
            case POOLED -> filter.excluding(claimedBy(claims, user, false));
            case MINE -> {
                List<Long> mine = claimedBy(claims, user, true);
                // Returning null here lets callers skip the source query; an only() filter with an
                // empty id list is never built.
                if (mine.isEmpty()) {
                    return null;
                }
                filter.only(mine);
            }
            case ALL -> {
                // ALL is checked after routing, so an administrator still needs a route to the
                // state.
                if (!isAdministrator(user)) {
                    throw new AccessDeniedException("The ALL task view requires ROLE_ADMINISTRATOR");
                }
                // no restriction -- show every task in the bucket
            }
        }
        return filter;
    }

    /** The subject-ids claimed in this pile by the user ({@code own == true}) or someone else. */
    private List<Long> claimedBy(List<StepTaskClaimEntity> claims, UserEntity user, boolean own) {
        // Claims with no claimant are never in either list, so those subjects stay pooled for
        // everyone and never count as mine.
        return claims.stream()
                .filter(c -> c.getClaimant() != null && Objects.equals(c.getClaimant().getId(), user.getId()) == own)
                .map(StepTaskClaimEntity::getSubjectId)
                .toList();
    }

    /** Stamps each task with the name of whoever claimed it in this bucket, where it is still so. */
    private void populateClaimedBy(List<StepTaskVo> tasks, List<StepTaskClaimEntity> claims) {
        if (tasks.isEmpty() || claims.isEmpty()) {
            return;
        }
        Map<Long, StepTaskClaimEntity> bySubject = claims.stream()
                .collect(Collectors.toMap(StepTaskClaimEntity::getSubjectId, Function.identity(), (a, b) -> a));
        for (StepTaskVo task : tasks) {
            StepTaskClaimEntity claim = bySubject.get(task.getSubjectId());
            // The claim's state must match the task's current state; a claim left over from an
            // earlier state is not shown as a claimant.
            if (claim != null && Objects.equals(claim.getState(), task.getState())) {
                UserEntity claimant = claim.getClaimant();
                // Falls back to the login name when no real name is set.
                task.setClaimedBy(claimant.getRealName() != null ? claimant.getRealName() : claimant.getName());
            }
        }
    }

    private boolean isAdministrator(UserEntity user) {
        // A null role collection means not an administrator.
        return user.getRoles() != null
                && user.getRoles().stream().anyMatch(r -> r.getRole() == RoleType.ROLE_ADMINISTRATOR);
    }
}
