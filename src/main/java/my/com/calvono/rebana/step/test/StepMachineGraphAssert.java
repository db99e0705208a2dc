package my.com.calvono.rebana.step.test;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.springframework.messaging.support.MessageBuilder;
import org.springframework.statemachine.StateMachine;
import org.springframework.statemachine.config.StateMachineFactory;
import org.springframework.statemachine.support.DefaultStateMachineContext;

/**
 * Turns a state/event table into a test contract: declare every legal pair's
 * destination, then {@link #verify()} fires the whole cross-product and fails
 * on anything that strays off the contract.
 */
public final class StepMachineGraphAssert<S extends Enum<S>, E extends Enum<E>> {

    /**
     * Headers are part of the key, so the same (from, event) pair with different headers counts as
     * separate declared edges.
     */
    private record Edge<S extends Enum<S>, E extends Enum<E>>(S from, E event, Map<String, Object> headers) {}

    private final StateMachineFactory<S, E> factory;
    private final Class<S> stateType;
    private final Class<E> eventType;
    private final Map<Edge<S, E>, S> expected = new HashMap<>();

    private StepMachineGraphAssert(StateMachineFactory<S, E> factory, Class<S> stateType, Class<E> eventType) {
        this.factory = factory;
        this.stateType = stateType;
        this.eventType = eventType;
    }

    public static <S extends Enum<S>, E extends Enum<E>> StepMachineGraphAssert<S, E> of(
            StateMachineFactory<S, E> factory, Class<S> stateType, Class<E> eventType) {
        return new StepMachineGraphAssert<>(factory, stateType, eventType);
    }

    public StepMachineGraphAssert<S, E> expect(S from, E event, S to) {
        return expect(from, event, to, Map.of());
    }

    /** Declares an edge whose event is sent with the given message headers. */
    public StepMachineGraphAssert<S, E> expect(S from, E event, S to, Map<String, Object> headers) {
        // Redeclaring the same from, event and headers replaces the earlier destination.
        expected.put(new Edge<>(from, event, headers), to);
        return this;
    }

    /**
     * Fires every declared edge and every undeclared pair in the state/event
     * cross-product. Throws on: a declared edge that does not land where
     * claimed, or any undeclared pair that moves the machine off the source state.
     */
    public void verify() {
        for (var entry : expected.entrySet()) {
            var edge = entry.getKey();
            S got = fire(edge.from(), edge.event(), edge.headers());
            if (got != entry.getValue()) {
                throw new AssertionError("Expected " + edge.from() + " --" + edge.event() + "--> "
                        + entry.getValue() + " but landed on " + got);
            }
        }
        for (S from : EnumSet.allOf(stateType)) {
            for (E event : EnumSet.allOf(eventType)) {
                // A pair counts as declared if any edge has it, whatever its headers, so it is not
                // also fired header-less.
                boolean declared = expected.keySet().stream()
                        .anyMatch(edge -> edge.from() == from && edge.event() == event);
                if (declared) continue;
                // Undeclared pairs must be rejected: the machine has to stay in the source state.
                S got = fire(from, event, Map.of());
                if (got != from) {
                    throw new AssertionError("Undeclared pair (" + from + ", " + event
                            + ") was accepted and moved the machine to " + got);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private S fire(S from, E event, Map<String, Object> headers) {
        // A fresh machine per firing keeps one firing's state from leaking into the next.
        StateMachine<S, E> machine = factory.getStateMachine();
        // Reset before start so the machine begins in the chosen source state rather than its
        // initial one.
        machine.getStateMachineAccessor().doWithAllRegions(access -> access.resetStateMachine(
                new DefaultStateMachineContext<>(from, null, null, null)));
        machine.startReactively().block();
        MessageBuilder<E> message = MessageBuilder.withPayload(event);
        headers.forEach(message::setHeader);
        machine.sendEvent(message.build());
        S got = machine.getState().getId();
        // Stopped after reading the state so no machine is left running between firings.
        machine.stopReactively().block();
        return got;
    }
}
