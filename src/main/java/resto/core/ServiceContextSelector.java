/*
 * Tells in which context the current thread runs, to pick the services of that context.
 */
package resto.core;

public interface ServiceContextSelector {

    RestoContexts getContextName();
}
