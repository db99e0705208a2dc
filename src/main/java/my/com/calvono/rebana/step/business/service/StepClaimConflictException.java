package my.com.calvono.rebana.step.business.service;

/**
 * Thrown when a task is already claimed by another user — the exception path of {@link
 * my.com.calvono.rebana.step.business.service.StepTaskClaimService#claim(String, Long, Integer)}, carrying
 * the current claimant's display name.
 */
public class StepClaimConflictException extends IllegalStateException {

    private final String claimedBy;

    public StepClaimConflictException(String claimedBy) {
        // The message embeds the same display name the getter returns, so callers can show either
        // without rebuilding it.
        super("Already claimed by " + claimedBy);
        this.claimedBy = claimedBy;
    }

    /**
     * @return the display name of the user who holds the claim
     */
    public String getClaimedBy() {
        return claimedBy;
    }
}
