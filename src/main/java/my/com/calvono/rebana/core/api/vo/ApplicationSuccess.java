/*
 * Success body holding a message and a status. Four factories each return a fresh instance for
 * add, update, remove or delete, pairing a fixed message with an upper-case status.
 */
package my.com.calvono.rebana.core.api.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body returned by write endpoints: a short message and the operation's status.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApplicationSuccess {

    private String message;
    private String status;

    /**
     * Each call builds a new object, so a caller may change the returned body without affecting
     * later calls.
     */
    public static ApplicationSuccess added() {
        return new ApplicationSuccess("Record added", "ADDED");
    }

    public static ApplicationSuccess updated() {
        return new ApplicationSuccess("Record updated", "UPDATED");
    }

    public static ApplicationSuccess removed() {
        return new ApplicationSuccess("Record removed", "REMOVED");
    }

    public static ApplicationSuccess deleted() {
        return new ApplicationSuccess("Record deleted", "DELETED");
    }
}
