package my.com.calvono.rebana.step.business.service;

import my.com.calvono.rebana.step.domain.StepTaskClaimEntity;

/**
 * Claims and releases step worklist tasks.
 */
public interface StepTaskClaimService {

    /**
     * Claims a task for the login user. Requires the login user to be routed to the state, and the subject
     * to have no active claim. A concurrent claim that fails on flush is reported as a conflict.
     *
     * @param machineCode the machine type
     * @param subjectId   id of the subject
     * @param state       the state being claimed
     * @return the saved claim
     * @throws org.springframework.security.access.AccessDeniedException when the user is not routed to
     *                                                                   the state
     * @throws StepClaimConflictException                                when another user holds the claim
     * @throws IllegalStateException                                     when the subject has already left
     *                                                                   the state
     */
    StepTaskClaimEntity claim(String machineCode, Long subjectId, Integer state);

    /**
     * Releases a claim without completing the task. Only the claimant or an ADMINISTRATOR may release.
     *
     * @param machineCode the machine type
     * @param subjectId   id of the subject
     * @throws IllegalStateException                                     when no active claim exists
     * @throws org.springframework.security.access.AccessDeniedException when a non-admin other user holds
     *                                                                   the claim
     */
    void release(String machineCode, Long subjectId);
}
