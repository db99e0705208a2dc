package my.com.calvono.rebana.step.domain;

import java.util.Date;

import my.com.calvono.rebana.identity.domain.model.UserEntity;

import org.springframework.statemachine.StateContext;

/**
 * Typed access to the message headers carried by a workflow state-machine transition event. A
 * state-machine action reads the bound {@code subject}, the {@code actor}, the {@code now} date and the
 * {@code remarks}/{@code reason} strings through these helpers.
 *
 * <p>A missing header reads as {@code null}.
 */
public final class StepHeaders {

    /** The workflow subject the event concerns. */
    public static final String SUBJECT = "stepSubject";
    /** The user whose action originated the transition. */
    public static final String ACTOR = "stepActor";
    /** The timestamp of the transition. */
    public static final String NOW = "stepNow";
    /** Optional free-text remarks accompanying an action. */
    public static final String REMARKS = "remarks";
    /** Optional free-text reason accompanying an action. */
    public static final String REASON = "reason";
    /** The error of a failed step. */
    public static final String ERROR = "stepError";

    private StepHeaders() {
    }

    /** The bound workflow subject (cast to the concrete type by the caller). */
    @SuppressWarnings("unchecked")
    public static <T> T subject(StateContext<?, ?> context) {
        // The cast is unchecked, so a wrong target type fails only where the caller assigns the
        // result, not here; a missing header returns null.
        return (T) context.getMessageHeader(SUBJECT);
    }

    /** The acting user, or {@code null} if absent. */
    public static UserEntity actor(StateContext<?, ?> context) {
        // A header value of another type throws ClassCastException here rather than reading as
        // null.
        return (UserEntity) context.getMessageHeader(ACTOR);
    }

    /** The transition time. */
    public static Date now(StateContext<?, ?> context) {
        return (Date) context.getMessageHeader(NOW);
    }

    /** A header as a string, or {@code null}. */
    public static String string(StateContext<?, ?> context, String key) {
        Object v = context.getMessageHeader(key);
        // Any non-null value is converted through toString, so a non-string header still reads as
        // text.
        return v != null ? v.toString() : null;
    }

    /** A raw header value (the typed counterpart of {@link #string}), or {@code null}. */
    @SuppressWarnings("unchecked")
    public static <V> V header(StateContext<?, ?> context, String key) {
        // As with subject, the unchecked cast defers any type mismatch to the caller's assignment.
        return (V) context.getMessageHeader(key);
    }
}
