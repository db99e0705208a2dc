package my.com.calvono.rebana.step.domain;

/**
 * Which slice of the work-queue is asked for: {@link #POOLED}, {@link #MINE} or {@link #ALL}.
 */
public enum StepTaskView {
    /**
     * The constants are only named here; what each slice selects is decided where the view is
     * consumed.
     */
    POOLED,
    MINE,
    ALL
}
