/*
 * Metadata state exposed to the API, convertible from an ordinal.
 */
package my.com.calvono.rebana.core.api.vo;

public enum MetaStateVe {
	INACTIVE, ACTIVE;
	
	/**
	 * get(1) returns ACTIVE; an index outside 0–1 throws ArrayIndexOutOfBoundsException.
	 */
	public static MetaStateVe get(int index) {
		return MetaStateVe.values()[index];
	}
}
