package my.com.calvono.rebana.example;

/**
 * The states of the example step machine, stored by ordinal: DRAFT must stay first.
 */
public enum ExampleStepState {
    /**
     * Append new states at the end; inserting one shifts the ordinals of stored rows.
     */
    DRAFT, SUBMITTED, APPROVED, REJECTED
}
