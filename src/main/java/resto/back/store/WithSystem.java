/*
 * An entity that may be a system one (created by the server, not to be edited or deleted by users).
 */
package resto.back.store;

public interface WithSystem {

    boolean isSystem();
}
