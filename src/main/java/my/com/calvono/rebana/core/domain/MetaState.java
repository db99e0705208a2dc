/*
 * Domain activity flag for metadata, mirrored in the API by MetaStateVe.
 */
package my.com.calvono.rebana.core.domain;

public enum MetaState {
	INACTIVE, ACTIVE
}
