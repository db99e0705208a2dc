/*
 * Lists principal kinds; get returns the constant at an index, so 0 gives USER, and throws for
 * indexes outside 0 to 1.
 */
package my.com.calvono.rebana.identity.api.vo;

public enum PrincipalTypeVe {
    USER,
    GROUP;

    public static PrincipalTypeVe get(int index) {
        return PrincipalTypeVe.values()[index];
    }

}
