/*
 * Lists the three states a license can be in: valid, grace or expired.
 */
package my.com.calvono.rebana.subscription.domain;

public enum LicenseStatus {
    VALID,
    GRACE,
    EXPIRED
}
