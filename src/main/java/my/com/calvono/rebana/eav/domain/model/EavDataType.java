package my.com.calvono.rebana.eav.domain.model;

/**
 * Supported EAV attribute data types.
 * Ordinal values are stored in the database — do not reorder.
 */
public enum EavDataType {
    /**
     * Each position's ordinal is persisted in DATA_TYPE; append new types only at the end.
     */
    STRING,
    INT,
    DECIMAL,
    BOOLEAN,
    DATE,
    /** Single-value enum. */
    ENUM,
    /** Multi-value enum. */
    MULTI_ENUM
}
