/*
 * Lists actor kinds; get returns the constant at that position, so 1 gives CUSTOMER.
 */
package my.com.calvono.rebana.identity.api.vo;

public enum ActorTypeVe {
    STAFF,
    CUSTOMER;

    public static ActorTypeVe get(int i) {
        return ActorTypeVe.values()[i];
    }
}
