/*
 * Node of the product tree that groups products and child groups, carrying a group type, a report
 * flag, a chain-root flag and an optional department visibility filter. Parent changes go through
 * setParent, which rejects self references and cycles; validate reruns the same cycle walk on the
 * current parent and reports rather than throws. Flag setters wrap each assignment in updating()
 * and update(). Child groups and products are fetched from ProductsDao through RestoServiceLocator
 * on each call.
 */
package resto.back.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.store.dao.ProductsDao;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentFilter;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.ChoiceBinding;
import resto.localization.generated.RestoServerErrors;
import resto.validate.ValidationInfo;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields({
        "choices", "isCharacteristicGroup", "includedInMenu", "choiceGroup",
        "groups", "products", "dateCreated", "dateModified"
        ,"sections"
})

@XmlRootElement
public class ProductGroup extends ProductTreeEntity {

    @Updatable
    @NotNull
    @XmlElement
    @org.jetbrains.annotations.NotNull
    private ProductGroupType type;

    @DefaultBool(true)
    @Updatable
    @XmlElement
    private boolean includeInReport;

    @DefaultBool(false)
    @Updatable
    @XmlElement
    private boolean isChainRoot;

    @DefaultNull
    @Updatable
    @Nullable
    private DepartmentFilter visibilityFilter;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ProductGroup() {
        // Leaves type null; both public constructors set it to PRODUCTS.
        type = null;
    }

    public ProductGroup(@Nullable ProductGroup parent, String name, @Nullable String num, boolean save) {
        super(name);
        type = ProductGroupType.PRODUCTS;

        // The parent is assigned directly, not through setParent, so no self-reference or cycle
        // check runs here.
        this.parent = parent;
        this.num = num;

        // With save false the group is built but not persisted, leaving saving to the caller.
        if (save) {
            save();
        }
    }

    public ProductGroup(Guid id, String name, @Nullable ProductGroup parent) {
        super(id, name);
        type = ProductGroupType.PRODUCTS;

        // Also assigns the parent directly without a cycle check, and does not save.
        this.parent = parent;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        super.validate(info);
        // Checks the parent already set, so a cycle present in existing data is recorded as a
        // validation error instead of throwing.
        List<ProductGroup> cycle = getCycleOrNull(getParent());
        if (cycle != null) {
            info.error(String.format("Cycle detected: %s (from child to parent)", cycle));
        }

    }

    @Override
    public void setParent(@Nullable ProductGroup newParent) {
        // A self reference gets its own error before the general cycle walk runs.
        if (Objects.equals(this, newParent)) {
            throw DisplayableException.error(RestoServerErrors.ProductGroup_self_reference_detected);
        }
        List<ProductGroup> cycle = getCycleOrNull(newParent);
        if (cycle != null) {
            // The user message lists group names joined by " -> ", for example "A -> B -> C -> A".
            throw DisplayableException.message(RestoServerErrors.ProductGroup_cyclic_reference_detected,
                    cycle.stream()
                            .map(ProductGroup::getName)
                            .collect(Collectors.joining(" -> ")))
                    .format("Cannot set parent of %s to %s. Cycle detected: %s (from child to parent)",
                            this, newParent, cycle);
        }
        super.setParent(newParent);
    }

    @Nullable
    private List<ProductGroup> getCycleOrNull(@Nullable ProductGroup newParent) {
        // Insertion order is kept, so the returned list reads from this group up through its
        // ancestors.
        LinkedHashSet<ProductGroup> cycleDetectionSet = new LinkedHashSet<>();

        cycleDetectionSet.add(this);

        ProductGroup currentParent = newParent;
        while (currentParent != null) {
            // A failed add means a node is seen twice; with this=A and parents B, then C, then A,
            // the set holds A, B, C and the list becomes [A, B, C, A]. A loop above this group,
            // such as B to C to B, also ends the walk, giving [A, B, C, B].
            if (!cycleDetectionSet.add(currentParent)) {
                List<ProductGroup> cycle = new ArrayList<>(cycleDetectionSet);
                cycle.add(currentParent);
                return cycle;
            }

            currentParent = currentParent.getParent();
        }

        // Reaching a group with no parent means the chain is acyclic.
        return null;
    }

    @org.jetbrains.annotations.NotNull
    public ProductGroupType getType() {
        return type;
    }

    public void setType(@org.jetbrains.annotations.NotNull ProductGroupType type) {
        // Each flag setter brackets the assignment with updating() before and update() after.
        updating();
        this.type = type;
        update();
    }

    public boolean isIncludeInReport() {
        return includeInReport;
    }

    public void setIncludeInReport(boolean includeInReport) {
        updating();
        this.includeInReport = includeInReport;
        update();
    }

    public boolean isChainRoot() {
        return isChainRoot;
    }

    public void setChainRoot(boolean chainRoot) {
        updating();
        isChainRoot = chainRoot;
        update();
    }

    public Collection<ProductGroup> getChildGroups() {
        // The DAO is looked up on every call and its result is returned as-is, with nothing cached
        // on the group.
        ProductsDao productsDao = RestoServiceLocator.get(ProductsDao.class);
        return productsDao.getChildGroups(this);
    }

    public Collection<Product> getChildProducts() {
        ProductsDao productsDao = RestoServiceLocator.get(ProductsDao.class);
        return productsDao.getChildProducts(this);
    }

    @Override
    public List<ChoiceBinding> getModifiers() {
        // Groups carry no modifiers; a new empty list is returned each time.
        return new ArrayList<>();
    }

    @Nullable
    public DepartmentFilter getVisibilityFilter() {
        return visibilityFilter;
    }

    public void setVisibilityFilter(@Nullable DepartmentFilter visibilityFilter) {
        this.visibilityFilter = visibilityFilter;
    }

    @Override
    public boolean isVisibleFor(DepartmentEntity department) {
        // Only a root group consults its own visibilityFilter, and a null filter means every
        // department sees it; a group with a parent follows the superclass rule and ignores its
        // own filter.
        if (getParent() != null) {
            return super.isVisibleFor(department);
        }
        return (visibilityFilter == null) || visibilityFilter.apply(department);
    }

    @Override
    protected String toStringOverride() {
        // Produces text such as "Drinks (PRODUCTS)".
        return getName() + " (" + type.name() + ")";
    }
}
