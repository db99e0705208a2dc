/*
 * Feature keys for subscriptions; interface fields are implicitly public, static and final.
 */
package my.com.calvono.rebana.subscription;

public interface SubscriptionConstants {

    String FEATURE_WORKFLOW = "workflow";
    String FEATURE_REPORT_ADVANCED = "report.advanced";
    String FEATURE_BACKUP = "backup";
}
