/*
 * Ties AbstractPriceBuilder to a single store. The department is taken from the store itself, and
 * the store set always holds exactly that one store.
 */
package resto.back.pricing;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;

/**
 * Построитель цен для конкретного заведения.
 * 
 */
class SingleStorePriceBuilder extends AbstractPriceBuilder {

    /**
     * Заведение, для цен которого предназначен построитель
     */
    @NotNull
    private final Store store;

    /**
     * 
     * @param store
     *            заведение, для которого предназначен этот построитель
     * @param pricingParams
     *            параметры ценообразования
     */
    SingleStorePriceBuilder(@NotNull Store store, @NotNull PricingParameters pricingParams) {
        super(pricingParams);
        this.store = store;
    }

    @Override
    @NotNull
    protected DepartmentEntity getDepartment() {
        // The department is not kept as a field; it is read from the store on each call.
        return store.getDepartment();
    }

    @Override
    @NotNull
    protected Set<Store> getStores() {
        // Collections.singleton returns an immutable one-element set, so callers cannot add or
        // remove stores here, unlike the HashSet that the department builder returns.
        return Collections.singleton(store);
    }
}
