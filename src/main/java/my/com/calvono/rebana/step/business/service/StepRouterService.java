package my.com.calvono.rebana.step.business.service;

import java.util.List;

import my.com.calvono.rebana.identity.domain.model.PrincipalEntity;
import my.com.calvono.rebana.step.domain.StepRouterEntity;

/**
 * Manages the step router — the registry that maps (machineCode, state) pairs to principals — and
 * resolves which states are routed to a given principal.
 */
public interface StepRouterService {

    /**
     * Returns all routes, ordered.
     *
     * @return the routes
     */
    List<StepRouterEntity> findRoutes();

    /**
     * Returns the routes of a single machine.
     *
     * @param machineCode the machine type
     * @return the routes
     */
    List<StepRouterEntity> findRoutes(String machineCode);

    /**
     * Returns the enabled routes whose principal name is one of the given principal's sids.
     *
     * @param principal the acting principal
     * @return the candidate routes
     */
    List<StepRouterEntity> findRoutesFor(PrincipalEntity principal);

    /**
     * Resolves the states of a machine that are routed to the given principal — the access filter for
     * claim checks.
     *
     * @param machineCode the machine type
     * @param principal   the acting principal
     * @return the distinct routed states
     */
    List<Integer> resolveRoutedStates(String machineCode, PrincipalEntity principal);

    /**
     * Returns the principals of the enabled routes for a machine state.
     *
     * @param machineCode the machine type
     * @param state       the routed state
     * @return the candidate principals
     */
    List<PrincipalEntity> findCandidates(String machineCode, Integer state);

    /**
     * Saves a new route.
     *
     * @param route the route to save
     */
    void saveRoute(StepRouterEntity route);

    /**
     * Updates an existing route.
     *
     * @param route the route to update
     */
    void updateRoute(StepRouterEntity route);

    /**
     * Removes a route.
     *
     * @param route the route to remove
     */
    void removeRoute(StepRouterEntity route);
}
