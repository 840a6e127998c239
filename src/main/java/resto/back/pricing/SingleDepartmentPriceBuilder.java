/*
 * Ties the shared price-building logic of AbstractPriceBuilder to one department. The constructor
 * passes the pricing parameters up and keeps the department. The two overrides then supply that
 * department and the stores that CorporationService lists for it.
 */
package resto.back.pricing;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Store;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;

/**
 * Построитель цен для конкретного подразделения.
 * 
 */
class SingleDepartmentPriceBuilder extends AbstractPriceBuilder {

    /**
     * Подразделение, для цен которого предназначен построитель
     */
    @NotNull
    private final DepartmentEntity department;

    /**
     * 
     * @param department
     *            подразделение, для которого предназначен этот построитель
     * @param pricingParams
     *            параметры ценообразования
     */
    public SingleDepartmentPriceBuilder(@NotNull DepartmentEntity department, @NotNull PricingParameters pricingParams) {
        super(pricingParams);
        this.department = department;
    }

    @Override
    @NotNull
    protected DepartmentEntity getDepartment() {
        return department;
    }

    @Override
    @NotNull
    protected Set<Store> getStores() {
        // The store list is looked up again on every call rather than cached, and the lookup runs
        // as a task handed to RestoExecutor.execNow. The result is copied into a new HashSet, so
        // each caller gets its own mutable set.
        return RestoServiceLocator.get(RestoExecutor.class).execNow(
                () -> Sets.newHashSet(CorporationService.getStores(department)));
    }
}
