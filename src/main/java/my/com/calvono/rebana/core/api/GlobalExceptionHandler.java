package my.com.calvono.rebana.core.api;

import my.com.calvono.rebana.core.api.vo.ApplicationError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

/**
 * Spring picks the most specific matching handler, so the two narrower handlers take precedence
 * over the catch-all Exception handler.
 */
@RestControllerAdvice
public class GlobalExceptionHandler extends ResponseEntityExceptionHandler {

    private static final Logger LOG = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * Both exception types map to 409 and expose their own message to the client.
     */
    @ExceptionHandler(value = {IllegalArgumentException.class, IllegalStateException.class})
    protected ResponseEntity<Object> handleConflict(
            RuntimeException ex, WebRequest request) {
        var error = new ApplicationError();
        error.setMessage(ex.getMessage());
        error.setStatus(HttpStatus.CONFLICT.name());
        // Routed through handleExceptionInternal so the base class hooks apply, unlike the other
        // handlers that build the response directly.
        return handleExceptionInternal(ex, error,
                new HttpHeaders(), HttpStatus.CONFLICT, request);
    }

    @ExceptionHandler(DataIntegrityViolationException.class)
    public final ResponseEntity<?> handleDataIntegrityViolation(DataIntegrityViolationException ex) {
        LOG.error("data integrity violation", ex);
        var error = new ApplicationError();
        // A fixed message replaces the database detail so constraint information is not sent back;
        // the full exception is still logged.
        error.setMessage("Operasi tidak dapat diteruskan kerana data yang dihantar bercanggah dengan rekod sedia ada.");
        error.setStatus(HttpStatus.BAD_REQUEST.name());
        return new ResponseEntity<>(error, HttpStatus.BAD_REQUEST);
    }

    /**
     * Every other exception becomes 400 with its raw message, which may be null.
     */
    @ExceptionHandler(Exception.class)
    public final ResponseEntity<?> handleAllException(Exception ex) {
        LOG.error("unhandled exception", ex);
        var error = new ApplicationError();
        error.setMessage(ex.getMessage());
        error.setStatus(HttpStatus.BAD_REQUEST.name());
        return new ResponseEntity<>(error, HttpStatus.BAD_REQUEST);
    }
}
