package my.com.calvono.rebana.step.domain;

import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Filter for a work-queue source ({@link StepTaskSource}): the ordinal states to pool, plus optional
 * subject-id include/exclude sets. The two id sets default to {@code null}.
 */
@Getter
@Setter
public class StepTaskFilter {

    private List<Integer> states;
    private Collection<Long> excludeSubjectIds;
    private Collection<Long> onlySubjectIds;

    /** A filter over the given ordinal states with no subject-id constraints. */
    public static StepTaskFilter of(List<Integer> states) {
        // Both subject-id sets stay null here, meaning no include or exclude constraint.
        StepTaskFilter f = new StepTaskFilter();
        f.setStates(states);
        return f;
    }

    /** Excludes the given subjects. */
    public StepTaskFilter excluding(Collection<Long> subjectIds) {
        // Replaces any earlier exclusion set instead of merging with it.
        this.excludeSubjectIds = subjectIds;
        return this;
    }

    /** Restricts to the given subjects. */
    public StepTaskFilter only(Collection<Long> subjectIds) {
        // Replaces any earlier restriction set; passing null removes the restriction.
        this.onlySubjectIds = subjectIds;
        return this;
    }
}
