/*
 * The contexts a service may be bound to: AEM inside the in-memory entity manager's executor,
 * NOT_AEM outside of it (direct database access).
 */
package resto.core;

public enum RestoContexts {
    AEM,
    NOT_AEM
}
