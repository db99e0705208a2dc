package my.com.calvono.rebana.helper;

import jakarta.persistence.NonUniqueResultException;
import jakarta.persistence.Query;

import java.util.List;

/**
 * Static helpers only.
 */
public final class JpaResultHelper {

    private JpaResultHelper() {
    }

    /**
     * Returns the single row, or null when there is none; more than one row throws
     * NonUniqueResultException.
     */
    public static Object getSingleResultOrNull(Query query) {
        // Two rows are enough to tell one row from many. This replaces any max-results limit
        // already set on the query.
        List<?> results = query.setMaxResults(2).getResultList();
        if (results.size() > 1) {
            throw new NonUniqueResultException("Expected at most one result but got " + results.size());
        }
        return results.isEmpty() ? null : results.get(0);
    }
}
