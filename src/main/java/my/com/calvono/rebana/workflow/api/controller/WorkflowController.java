/*
 * Exposes REST endpoints under /api/workflow to list, read, create, update and delete flow routers
 * and the candidates nested under each router, and is marked with the workflow feature
 * requirement. Reads go straight to the two DAOs, writes go through the router service, and each
 * result is turned into value objects by the transformer. An unknown router id answers 404. A
 * candidate that exists but belongs to a different router than the path id also answers 404.
 */
package my.com.calvono.rebana.workflow.api.controller;

import java.util.List;

import my.com.calvono.rebana.subscription.domain.RequiresFeature;
import my.com.calvono.rebana.workflow.api.vo.FlowRouterCandidateVo;
import my.com.calvono.rebana.workflow.api.vo.FlowRouterVo;
import my.com.calvono.rebana.workflow.business.service.FlowRouterService;
import my.com.calvono.rebana.workflow.domain.dao.FlowRouterCandidateDao;
import my.com.calvono.rebana.workflow.domain.dao.FlowRouterDao;
import my.com.calvono.rebana.workflow.domain.model.FlowRouterCandidateEntity;
import my.com.calvono.rebana.workflow.domain.model.FlowRouterEntity;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/workflow")
@RequiresFeature("workflow")
public class WorkflowController {

  private final FlowRouterDao routerDao;
  private final FlowRouterCandidateDao routerCandidateDao;
  private final FlowRouterService routerService;
  private final WorkflowTransformer workflowTransformer;

  public WorkflowController(
      FlowRouterDao routerDao,
      FlowRouterCandidateDao routerCandidateDao,
      FlowRouterService routerService,
      WorkflowTransformer workflowTransformer) {
    this.routerDao = routerDao;
    this.routerCandidateDao = routerCandidateDao;
    this.routerService = routerService;
    this.workflowTransformer = workflowTransformer;
  }

  @GetMapping("/routers")
  public List<FlowRouterVo> listRouters(
      @RequestParam(required = false) String flowObjectClass) {
    // Example: ?flowObjectClass=X returns only routers stored for X; without the parameter every
    // router is returned.
    if (flowObjectClass != null) {
      return workflowTransformer.toFlowRouterVos(routerDao.findByFlowObjectClass(flowObjectClass));
    }
    return workflowTransformer.toFlowRouterVos(routerDao.findAll());
  }

  @GetMapping("/routers/{id}")
  public ResponseEntity<FlowRouterVo> getRouter(@PathVariable Long id) {
    // findById returns null for an unknown id here, which becomes a 404 instead of an error.
    FlowRouterEntity router = routerDao.findById(id);
    return router != null
        ? ResponseEntity.ok(workflowTransformer.toFlowRouterVo(router))
        : ResponseEntity.notFound().build();
  }

  @PostMapping("/routers")
  public FlowRouterVo createRouter(@RequestBody FlowRouterEntity router) {
    // Sets each candidate's back-reference before saving. The response is built from the passed
    // entity rather than reloaded.
    linkCandidates(router);
    routerService.saveRouter(router);
    return workflowTransformer.toFlowRouterVo(router);
  }

  @PutMapping("/routers/{id}")
  public ResponseEntity<FlowRouterVo> updateRouter(@PathVariable Long id, @RequestBody FlowRouterEntity router) {
    // An unknown id yields 404, as for get and delete.
    if (routerDao.findById(id) == null) {
      return ResponseEntity.notFound().build();
    }
    // The path id replaces any id in the body, so the update targets the router whose existence
    // was just checked.
    router.setId(id);
    linkCandidates(router);
    routerService.updateRouter(router);
    // Reloads after the update so the response reflects stored state.
    return ResponseEntity.ok(workflowTransformer.toFlowRouterVo(routerDao.findById(id)));
  }

  @DeleteMapping("/routers/{id}")
  public ResponseEntity<Void> deleteRouter(@PathVariable Long id) {
    // The stored entity, not a client-supplied one, is handed to the service for removal.
    FlowRouterEntity router = routerDao.findById(id);
    if (router == null) {
      return ResponseEntity.notFound().build();
    }
    routerService.removeRouter(router);
    return ResponseEntity.noContent().build();
  }

  /**
   * Candidates sent with a router belong to it; the body does not say so itself.
   */
  private void linkCandidates(FlowRouterEntity router) {
    // A null candidate list is skipped; an empty one changes nothing.
    if (router.getCandidates() != null) {
      router.getCandidates().forEach(candidate -> candidate.setRouter(router));
    }
  }

  // Router candidates

  @GetMapping("/routers/{id}/router-candidates")
  public ResponseEntity<List<FlowRouterCandidateVo>> listCandidates(@PathVariable Long id) {
    // Checking the router first makes an unknown router a 404 rather than an empty list.
    FlowRouterEntity router = routerDao.findById(id);
    if (router == null) {
      return ResponseEntity.notFound().build();
    }
    return ResponseEntity.ok(
        workflowTransformer.toFlowRouterCandidateVos(routerCandidateDao.findByRouter(router)));
  }

  @GetMapping("/routers/{id}/router-candidates/{candidateId}")
  public ResponseEntity<FlowRouterCandidateVo> getCandidate(
      @PathVariable Long id, @PathVariable Long candidateId) {
    FlowRouterCandidateEntity candidate = routerCandidateDao.findById(candidateId);
    // Example: candidate 7 stored under router 3 but requested as /routers/5/router-candidates/7
    // gets 404, the same answer as a candidate that does not exist.
    if (candidate == null || !candidate.getRouter().getId().equals(id)) {
      return ResponseEntity.notFound().build();
    }
    return ResponseEntity.ok(workflowTransformer.toFlowRouterCandidateVo(candidate));
  }

  @PostMapping("/routers/{id}/router-candidates")
  public ResponseEntity<FlowRouterCandidateVo> addCandidate(
      @PathVariable Long id, @RequestBody FlowRouterCandidateEntity candidate) {
    FlowRouterEntity router = routerDao.findById(id);
    if (router == null) {
      return ResponseEntity.notFound().build();
    }
    // The router comes from the store, overriding any router sent in the body.
    candidate.setRouter(router);
    routerService.saveCandidate(candidate);
    return ResponseEntity.ok(workflowTransformer.toFlowRouterCandidateVo(candidate));
  }

  @PutMapping("/routers/{id}/router-candidates/{candidateId}")
  public ResponseEntity<FlowRouterCandidateVo> updateCandidate(
      @PathVariable Long id,
      @PathVariable Long candidateId,
      @RequestBody FlowRouterCandidateEntity candidate) {
    FlowRouterCandidateEntity existing = routerCandidateDao.findById(candidateId);
    if (existing == null || !existing.getRouter().getId().equals(id)) {
      return ResponseEntity.notFound().build();
    }
    // The id comes from the path and the router from the stored candidate, so the body cannot move
    // a candidate to another router.
    candidate.setId(candidateId);
    candidate.setRouter(existing.getRouter());
    routerService.updateCandidate(candidate);
    // Reloads after the update so the response shows stored state, matching updateRouter.
    return ResponseEntity.ok(
        workflowTransformer.toFlowRouterCandidateVo(routerCandidateDao.findById(candidateId)));
  }

  @DeleteMapping("/routers/{id}/router-candidates/{candidateId}")
  public ResponseEntity<Void> deleteCandidate(
      @PathVariable Long id, @PathVariable Long candidateId) {
    FlowRouterCandidateEntity candidate = routerCandidateDao.findById(candidateId);
    if (candidate == null || !candidate.getRouter().getId().equals(id)) {
      return ResponseEntity.notFound().build();
    }
    // Reached only after the ownership check, so a candidate cannot be deleted through another
    // router's path.
    routerService.removeCandidate(candidate);
    return ResponseEntity.noContent().build();
  }
}
