package my.com.calvono.rebana.example;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * An endpoint of the host's own, kept to administrators by the starter's method security.
 */
@RestController
public class ExampleSecurityController {

    @PreAuthorize("hasRole('ADMINISTRATOR')")
    @GetMapping("/api/example/administration")
    public String administration() {
        return "administration";
    }
}
