package my.com.calvono.rebana.example;

/**
 * The events of the example step machine.
 */
public enum ExampleStepEvent {
    /**
     * The only events; each drives exactly one transition in the machine config.
     */
    SUBMIT, APPROVE, REJECT
}
