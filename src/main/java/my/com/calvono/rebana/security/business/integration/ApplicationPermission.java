/*
 * Defines the application's ACL permissions as single-bit masks with one-letter codes, built on
 * Spring Security's BasePermission.
 */
package my.com.calvono.rebana.security.business.integration;

import org.springframework.security.acls.domain.BasePermission;

/**
 * Permission bits:
 * 0 V : View
 * 1 C : Create
 * 2 U : Update
 * 3 D : Delete
 * 4 K : Cancel
 * 5 P : Print
 * 6 A : Administration
 */
public class ApplicationPermission extends BasePermission {

	/**
	 * Masks are powers of two so they combine by bitwise OR: VIEW with UPDATE gives 1 | 4 = 5, and
	 * the letter codes show in the permission's printed pattern.
	 */
	public static final ApplicationPermission VIEW = new ApplicationPermission(1 << 0, 'V');
	public static final ApplicationPermission CREATE = new ApplicationPermission(1 << 1, 'C');
	public static final ApplicationPermission UPDATE = new ApplicationPermission(1 << 2, 'U');
	public static final ApplicationPermission DELETE = new ApplicationPermission(1 << 3, 'D');
	public static final ApplicationPermission CANCEL = new ApplicationPermission(1 << 4, 'K');
	public static final ApplicationPermission PRINT = new ApplicationPermission(1 << 5, 'P');
	public static final ApplicationPermission ADMIN = new ApplicationPermission(1 << 6, 'A');

	private static final long serialVersionUID = 1L;

	protected ApplicationPermission(int mask, char code) {
		super(mask, code);
	}

	/**
	 * Without a code, the set bit is shown with the default '*' character.
	 */
	protected ApplicationPermission(int mask) {
		super(mask);
	}
}
