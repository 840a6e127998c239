/*
 * Converts one ingredient line of an assembly chart between AssemblyChartItem and a flat form with
 * three weights and an optional department restriction. toInternal resolves the product and each
 * department id through the ImportResolvingStrategy and turns the storeSpecification id plus
 * department list into a StoreSpecification over a SetPredicate. toExternal reads the predicate's
 * inverse flag and set back into that id and list. Both are called item by item from
 * ExternalAssemblyChart's conversions.
 */
package resto.transfer.menu;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotNull;

import resto.DisplayableException;
import resto.back.store.AssemblyChartItem;
import resto.back.store.Product;
import resto.back.store.ProductSizeConstants;
import resto.back.store.SetPredicate;
import resto.back.store.StoreSpecification;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.transfer.ImportResolvingStrategy;
import resto.transfer.MappingConst;
import resto.transfer.mappings.GuidIdentifier;
import resto.transfer.mappings.MappingArgs;
import resto.transfer.mappings.ProductArticleIdentifier;

@DataClass
public class ExternalAssemblyChartItem {

    @DefaultNull
    private Guid productGuid;

    private String productArticle;

    /**
     * The three weights are exported from the item's amountIn, amountMiddle and amountOut, and
     * passed in that order to the AssemblyChartItem constructor on import.
     */
    private BigDecimal grossWeight;

    private BigDecimal netWeight;

    private BigDecimal outWeight;

    /**
     * Null means the item has no store specification, and the departments list is then ignored on
     * import; otherwise it must be the INCLUDE or EXCEPT id from MappingConst.
     */
    @DefaultNull
    private Integer storeSpecification;

    /**
     * Department ids as strings, each resolved to a Department on import; empty by default so the
     * loop in toInternal never meets null.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<String> departments = Lists.newArrayList();

    @org.jetbrains.annotations.NotNull
    public static AssemblyChartItem toInternal(@org.jetbrains.annotations.NotNull ExternalAssemblyChartItem external,
               @org.jetbrains.annotations.NotNull ImportResolvingStrategy resolvingStrategy) {

        Product product = resolvingStrategy.getEntity(Product.class,
                MappingArgs.create(ProductArticleIdentifier.add(external.productArticle)).add(
                        GuidIdentifier.<Product>add(external.productGuid)));

        // A missing output weight falls back to the net weight, and the fallback is written into
        // the external object itself, so a later getOutWeight on it returns that value. Example:
        // gross 1.2, net 1.0, out null gives an item with out 1.0.
        if(external.outWeight == null) {
            external.outWeight = external.netWeight;
        }

        AssemblyChartItem item = new AssemblyChartItem(Guid.next(), product, ProductSizeConstants.DEFAULT_PRODUCT_SIZE,
                external.grossWeight, external.netWeight, external.outWeight, 0, BigDecimal.ZERO, null);

        if(external.storeSpecification != null) {
            // Collected into a set, so two ids that resolve to equal entities count once. All ids
            // are resolved before the storeSpecification value is checked.
            Set<DepartmentEntity> departments = Sets.newHashSet();

            for(String id : external.departments) {
                departments.add(resolvingStrategy.getEntity(Department.class, id));
            }

            // INCLUDE builds a non-inverse predicate and EXCEPT an inverse one; toExternal reads
            // isInverse to pick the id back, so these branches and those in toExternal must stay
            // paired.
            if(external.storeSpecification == MappingConst.STORE_SPECIFICATION_INCLUDE.getId()) {
                item.setStoreSpecification(new StoreSpecification(
                        SetPredicate.newInstance(departments, false)));
            } else if(external.storeSpecification == MappingConst.STORE_SPECIFICATION_EXCEPT.getId()) {
                item.setStoreSpecification(new StoreSpecification(
                        SetPredicate.newInstance(departments, true)));
            } else {
                // Any value that is neither id stops the import with a DisplayableException whose
                // message carries that value.
                throw new DisplayableException("Unknown storeSpecification: " + external.storeSpecification);
            }
        }

        return item;
    }

    @org.jetbrains.annotations.NotNull
    public static ExternalAssemblyChartItem toExternal(@org.jetbrains.annotations.NotNull AssemblyChartItem item) {
        ExternalAssemblyChartItem external = new ExternalAssemblyChartItem();

        external.productArticle = item.getProduct().getNum();
        external.productGuid = item.getProduct().getId();
        external.grossWeight = item.getAmountIn();
        external.netWeight = item.getAmountMiddle();
        external.outWeight = item.getAmountOut();

        StoreSpecification specification = item.getStoreSpecification();

        // Without a specification, storeSpecification stays null and departments stays empty,
        // which toInternal reads as no restriction.
        if(specification != null) {
            SetPredicate<DepartmentEntity> predicate = specification.getPredicate();

            if(predicate.isInverse()) {
                external.storeSpecification = MappingConst.STORE_SPECIFICATION_EXCEPT.getId();
            } else {
                external.storeSpecification = MappingConst.STORE_SPECIFICATION_INCLUDE.getId();
            }

            // Each entity is exported through getDepartmentId, the string that toInternal later
            // resolves through the strategy.
            for(DepartmentEntity department : predicate.getSet()) {
                external.departments.add(department.getDepartmentId());
            }
        }

        return external;
    }

    public Guid getProductGuid() {
        return productGuid;
    }

    public void setProductGuid(Guid productGuid) {
        this.productGuid = productGuid;
    }

    public String getProductArticle() {
        return productArticle;
    }

    public void setProductArticle(String productArticle) {
        this.productArticle = productArticle;
    }

    public BigDecimal getGrossWeight() {
        return grossWeight;
    }

    public void setGrossWeight(BigDecimal grossWeight) {
        this.grossWeight = grossWeight;
    }

    public BigDecimal getNetWeight() {
        return netWeight;
    }

    public void setNetWeight(BigDecimal netWeight) {
        this.netWeight = netWeight;
    }

    public BigDecimal getOutWeight() {
        return outWeight;
    }

    public void setOutWeight(BigDecimal outWeight) {
        this.outWeight = outWeight;
    }

    public Integer getStoreSpecification() {
        return storeSpecification;
    }

    public void setStoreSpecification(Integer storeSpecification) {
        this.storeSpecification = storeSpecification;
    }

    @org.jetbrains.annotations.NotNull
    public List<String> getDepartments() {
        return departments;
    }

    /**
     * Keeps the given list reference; toExternal adds to the field's list directly.
     */
    public void setDepartments(@org.jetbrains.annotations.NotNull List<String> departments) {
        this.departments = departments;
    }
}
