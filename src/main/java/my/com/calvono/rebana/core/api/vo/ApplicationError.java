package my.com.calvono.rebana.core.api.vo;

import lombok.Data;

/**
 * Body returned by GlobalExceptionHandler: the error message and the HTTP status name.
 */
@Data
public class ApplicationError {

    private String message;
    /**
     * The HttpStatus name, e.g. NOT_FOUND, not the numeric code.
     */
    private String status;
}
