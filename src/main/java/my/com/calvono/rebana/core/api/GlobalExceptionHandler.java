/*
 * Turns exceptions thrown from controllers into ApplicationError bodies carrying a status name and
 * a message. Spring picks the handler whose declared type is nearest the thrown exception.
 * IllegalArgumentException and IllegalStateException therefore get 409,
 * DataIntegrityViolationException gets 400, and the catch-all takes the rest. Extending
 * ResponseEntityExceptionHandler keeps Spring MVC's own handling of its standard exceptions, which
 * matches more closely than Exception.
 */
package my.com.calvono.rebana.core.api;

import jakarta.validation.ConstraintViolationException;

import my.com.calvono.rebana.core.api.vo.ApplicationError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@RestControllerAdvice
public class GlobalExceptionHandler extends ResponseEntityExceptionHandler {

    private static final Logger LOG = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * Passes the exception's own message to the client with 409. It routes through the base
     * class's handleExceptionInternal so the response is built the same way as for Spring MVC's
     * standard exceptions.
     */
    @ExceptionHandler(value = {IllegalArgumentException.class, IllegalStateException.class})
    protected ResponseEntity<Object> handleConflict(
            RuntimeException ex, WebRequest request) {
        var error = new ApplicationError();
        error.setMessage(ex.getMessage());
        error.setStatus(HttpStatus.CONFLICT.name());
        return handleExceptionInternal(ex, error,
                new HttpHeaders(), HttpStatus.CONFLICT, request);
    }

    @ExceptionHandler(DataIntegrityViolationException.class)
    public final ResponseEntity<?> handleDataIntegrityViolation(DataIntegrityViolationException ex) {
        // The full exception goes only to the log; the client gets a fixed message naming no
        // column or value.
        LOG.error("data integrity violation", ex);
        var error = new ApplicationError();
        error.setMessage("Operasi tidak dapat diteruskan kerana data yang dihantar bercanggah dengan rekod sedia ada.");
        error.setStatus(HttpStatus.BAD_REQUEST.name());
        return new ResponseEntity<>(error, HttpStatus.BAD_REQUEST);
    }

    /**
     * Every other exception is an internal fault: 500 with a fixed message, its own message only
     * logged. Two are the client's: a bean validation failure of the data written gets 400, and an
     * access denial goes on to Spring Security, which answers 403.
     */
    @ExceptionHandler(Exception.class)
    public final ResponseEntity<?> handleAllException(Exception ex) {
        // Without this rethrow the catch-all would turn a denial into a 500; thrown from here it
        // leaves Spring MVC and reaches the security filter chain.
        if (ex instanceof AccessDeniedException denied) {
            throw denied;
        }
        LOG.error("unhandled exception", ex);
        var error = new ApplicationError();
        // Checks the deepest cause, so a ConstraintViolationException wrapped by a persistence or
        // transaction exception still yields 400.
        if (NestedExceptionUtils.getMostSpecificCause(ex) instanceof ConstraintViolationException) {
            error.setMessage("Data yang dihantar tidak sah.");
            error.setStatus(HttpStatus.BAD_REQUEST.name());
            return new ResponseEntity<>(error, HttpStatus.BAD_REQUEST);
        }
        error.setMessage("Permintaan tidak dapat diproses kerana ralat dalaman.");
        error.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.name());
        return new ResponseEntity<>(error, HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
