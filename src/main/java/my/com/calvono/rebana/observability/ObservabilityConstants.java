/*
 * Shared string names for observability: span names under the "rebana." prefix, tag keys, and
 * resource attribute keys. Interface fields are implicitly public static final, so implementing
 * classes and callers read them as constants.
 */
package my.com.calvono.rebana.observability;

/**
 * Canonical Rebana observability names.
 */
public interface ObservabilityConstants {

    // ---- Observation (span) names ----
    String OBS_REPORT = "rebana.report";
    String OBS_AUTH_TOKEN = "rebana.auth.token";
    String OBS_BACKUP = "rebana.backup";
    String OBS_SUBSCRIPTION = "rebana.subscription";
    String OBS_DISCOVERY_HANDSHAKE = "rebana.discovery.handshake";
    String OBS_DISCOVERY_BEACON = "rebana.discovery.beacon";

    // ---- Tag keys ----
    String TAG_REPORT = "report";
    /**
     * Tag keys carry no prefix, unlike the span names above.
     */
    String TAG_TYPE = "type";
    String TAG_GRANT_TYPE = "grant_type";
    String TAG_EXPORT = "export";
    String TAG_OUTCOME = "outcome";
    String TAG_FEATURE = "feature";
    String TAG_PLAN = "plan";
    String TAG_PEER = "peer";
    String TAG_DIRECTION = "direction";
    String TAG_EVENT = "event";
    String TAG_REASON = "reason";

    // ---- Resource attributes ----
    String ATTR_BUILD_NUMBER = "rebana.build.number";
    String ATTR_STARTER_VERSION = "rebana.starter.version";
}
