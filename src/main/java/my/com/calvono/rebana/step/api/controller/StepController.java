/*
 * Exposes the step module's REST endpoints under /api/step, in two groups. Task-pool reads and the
 * claim and release actions delegate straight to the query and claim services. A
 * StepClaimConflictException raised inside this controller is turned into a 409 answer by the
 * local exception handler. Route management lists routes for any caller, while create, update and
 * delete require the ADMINISTRATOR role. Create and update first resolve the principal, then copy
 * the body onto an entity through apply, persist it, and return it converted by the transformer.
 */
package my.com.calvono.rebana.step.api.controller;

import java.util.List;
import java.util.Map;

import my.com.calvono.rebana.identity.domain.dao.PrincipalDao;
import my.com.calvono.rebana.identity.domain.model.PrincipalEntity;
import my.com.calvono.rebana.step.api.vo.StepClaimForm;
import my.com.calvono.rebana.step.api.vo.StepRouterVo;
import my.com.calvono.rebana.step.business.service.StepClaimConflictException;
import my.com.calvono.rebana.step.business.service.StepRouterService;
import my.com.calvono.rebana.step.business.service.StepTaskClaimService;
import my.com.calvono.rebana.step.business.service.StepTaskQueryService;
import my.com.calvono.rebana.step.domain.StepRouterEntity;
import my.com.calvono.rebana.step.domain.StepTaskClaimEntity;
import my.com.calvono.rebana.step.domain.StepTaskSummaryVo;
import my.com.calvono.rebana.step.domain.StepTaskView;
import my.com.calvono.rebana.step.domain.StepTaskVo;
import my.com.calvono.rebana.step.domain.dao.StepRouterDao;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/step")
public class StepController {

  private final StepTaskQueryService taskQueryService;
  private final StepTaskClaimService taskClaimService;
  private final StepRouterService routerService;
  private final StepRouterDao routerDao;
  private final PrincipalDao principalDao;
  /**
   * Converts router entities into the VOs returned by the route endpoints.
   */
  private final StepTransformer transformer;

  public StepController(StepTaskQueryService taskQueryService, StepTaskClaimService taskClaimService,
                        StepRouterService routerService, StepRouterDao routerDao,
                        PrincipalDao principalDao, StepTransformer transformer) {
    this.taskQueryService = taskQueryService;
    this.taskClaimService = taskClaimService;
    this.routerService = routerService;
    this.routerDao = routerDao;
    this.principalDao = principalDao;
    this.transformer = transformer;
  }

  // ---------- task pool ----------

  /** Summary of the caller's tasks. */
  @GetMapping("/tasks/summary")
  public List<StepTaskSummaryVo> taskSummary() {
    return taskQueryService.myTaskSummary();
  }

  /** Tasks for one machine/state, filtered by the given view and paged by offset/limit. */
  @GetMapping("/tasks")
  public List<StepTaskVo> tasks(@RequestParam String machineCode, @RequestParam Integer state,
                                @RequestParam(defaultValue = "POOLED") StepTaskView view,
                                @RequestParam(defaultValue = "0") Integer offset,
                                @RequestParam(defaultValue = "50") Integer limit) {
    // Filtering and paging happen entirely in the query service; the values are passed through
    // unchanged, so any range rules on offset and limit live there.
    return taskQueryService.myTasks(machineCode, state, view, offset, limit);
  }

  /** Number of tasks for the same machine, state and view as /tasks. */
  @GetMapping("/tasks/count")
  public long countTasks(@RequestParam String machineCode, @RequestParam Integer state,
                         @RequestParam(defaultValue = "POOLED") StepTaskView view) {
    // The defaults match /tasks, so a client can use this total to page that endpoint. For
    // example, a count of 120 with limit 50 gives offsets 0, 50 and 100.
    return taskQueryService.countMyTasks(machineCode, state, view);
  }

  /** Claim a card. A conflicting claim answers 409 with the current claimer. */
  @PostMapping("/tasks/claim")
  public Map<String, Object> claim(@RequestBody StepClaimForm form) {
    // If the service throws StepClaimConflictException, this body is skipped and onClaimConflict
    // answers 409 instead.
    StepTaskClaimEntity claim = taskClaimService.claim(form.getMachineCode(), form.getSubjectId(), form.getState());
    // Map.of rejects null values, so a claim with any null field, claimDate included, fails with
    // NullPointerException rather than returning a partial body.
    return Map.of("machineCode", claim.getMachineCode(), "subjectId", claim.getSubjectId(),
        "state", claim.getState(), "claimDate", claim.getClaimDate());
  }

  /** Release a claimed card. */
  @PostMapping("/tasks/release")
  public ResponseEntity<Void> release(@RequestBody StepClaimForm form) {
    // Only machineCode and subjectId identify the claim to release; the form's state is not read
    // here.
    taskClaimService.release(form.getMachineCode(), form.getSubjectId());
    return ResponseEntity.noContent().build();
  }

  /**
   * Handles the conflict only for this controller's endpoints. Because Map.of rejects nulls, the
   * exception must carry both a message and a claimedBy value.
   */
  @ExceptionHandler(StepClaimConflictException.class)
  public ResponseEntity<Map<String, String>> onClaimConflict(StepClaimConflictException e) {
    return ResponseEntity.status(HttpStatus.CONFLICT)
        .body(Map.of("message", e.getMessage(), "claimedBy", e.getClaimedBy()));
  }

  // ---------- router management ----------

  /** List all routes, or the routes under one machine when machineCode is given. */
  @GetMapping("/routers")
  public List<StepRouterVo> listRoutes(@RequestParam(required = false) String machineCode) {
    // Only an absent parameter selects the unfiltered lookup; any value that is supplied goes to
    // the per-machine lookup.
    return transformer.toRouterVos(machineCode != null
        ? routerService.findRoutes(machineCode)
        : routerService.findRoutes());
  }

  /**
   * Method security is checked before the body runs; hasRole prefixes the name with ROLE_ by
   * default.
   */
  @PreAuthorize("hasRole('ADMINISTRATOR')")
  @PostMapping("/routers")
  public ResponseEntity<StepRouterVo> createRoute(@RequestBody StepRouterVo vo) {
    // A principal id that resolves to no principal yields 400 before any entity is built or saved.
    PrincipalEntity principal = principalDao.findById(vo.getPrincipalId());
    if (principal == null) {
      return ResponseEntity.badRequest().build();
    }

    // The response is built from this same in-memory object after saveRoute, so whatever the save
    // sets on it shows in the body.
    StepRouterEntity route = new StepRouterEntity();
    apply(route, vo, principal);
    routerService.saveRoute(route);
    return ResponseEntity.ok(transformer.toRouterVo(route));
  }

  @PreAuthorize("hasRole('ADMINISTRATOR')")
  @PutMapping("/routers/{id}")
  public ResponseEntity<StepRouterVo> updateRoute(@PathVariable Long id, @RequestBody StepRouterVo vo) {
    // A missing route answers 404 before the body is looked at.
    StepRouterEntity route = routerDao.findById(id);
    if (route == null) {
      return ResponseEntity.notFound().build();
    }

    // Omitting principalId keeps the route's current principal. Supplying one replaces it, and an
    // id that resolves to nothing gives 400.
    PrincipalEntity principal = vo.getPrincipalId() != null
        ? principalDao.findById(vo.getPrincipalId()) : route.getPrincipal();
    if (principal == null) {
      return ResponseEntity.badRequest().build();
    }

    // apply overwrites every copied field, so this is a full replacement apart from the principal.
    // Omitted machineCode, state or stateLabel become null, enabled falls back to the VO default
    // true, and ordinal to 0.
    apply(route, vo, principal);
    routerService.updateRoute(route);
    // The route is read again by id for the response instead of reusing the object that was just
    // updated.
    return ResponseEntity.ok(transformer.toRouterVo(routerDao.findById(id)));
  }

  @PreAuthorize("hasRole('ADMINISTRATOR')")
  @DeleteMapping("/routers/{id}")
  public ResponseEntity<Void> deleteRoute(@PathVariable Long id) {
    StepRouterEntity route = routerDao.findById(id);
    if (route == null) {
      return ResponseEntity.notFound().build();
    }
    // An existing route is removed and answered with 204; a missing id has already returned 404.
    routerService.removeRoute(route);
    return ResponseEntity.noContent().build();
  }

  /**
   * Shared by create and update, and it leaves id and metadata untouched. A null ordinal is stored
   * as 0, so null gives 0 while 3 stays 3.
   */
  private void apply(StepRouterEntity route, StepRouterVo vo, PrincipalEntity principal) {
    route.setMachineCode(vo.getMachineCode());
    route.setState(vo.getState());
    route.setStateLabel(vo.getStateLabel());
    route.setPrincipal(principal);
    route.setEnabled(vo.isEnabled());
    route.setOrdinal(vo.getOrdinal() != null ? vo.getOrdinal() : 0);
  }
}
