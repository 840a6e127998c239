/*
 * Picks AEM whenever the executor reports it is inside either its regular or its read-only
 * context, and NOT_AEM otherwise.
 */
package resto.core;

/**
 * Реализация {@link ServiceContextSelector} заведения.
 */
public class RestoServiceContextSelector implements ServiceContextSelector {
    private final RestoExecutor restoExecutor;

    public RestoServiceContextSelector(final RestoExecutor restoExecutor) {
        this.restoExecutor = restoExecutor;
    }

    @Override
    public RestoContexts getContextName() {
        return restoExecutor.isInsideContext() || restoExecutor.isInsideReadonlyContext()
               ? RestoContexts.AEM
               : RestoContexts.NOT_AEM;
    }
}
