/*
 * Restricts replicated store documents to given departments through the stores they reference in
 * the header, in items, or both. The constructor wraps the store properties once.
 * getDepartmentsCriterion loads the departments' stores and ORs header IN lists with correlated
 * EXISTS subqueries over items. getDepartments serves the in-memory check. When too many
 * parameters would be needed, it degrades to a header-only or match-all criterion.
 */
package resto.replication.processor;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.documents.WithDepartmentCriterion;
import resto.back.store.AbstractStoreDocument;
import resto.back.store.ProductDocumentItem;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyValuesAllowedRaw;
import resto.db.hibernate.RestrictionUtils;
import resto.utils.Functions;
import resto.utils.log4j.RestoLogger;

/**
 * Department filter for documents referencing stores in the document header and/or in its items.
 */
public class StoreDocumentFilter<
        TDocument extends AbstractStoreDocument<TItem>,
        TItem extends Entity & ProductDocumentItem>
        implements WithDepartmentCriterion<TDocument> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final Class<TDocument> documentClass;
    /**
     * May be null only when no item store properties are given, which assertItemClass enforces in
     * the constructor.
     */
    @Nullable
    private final Class<TItem> itemClass;

    @NotNull
    private final List<? extends PropertyValuesAllowedRaw<? super Store>> documentStoreProperties;

    @NotNull
    private final List<? extends PropertyValuesAllowedRaw<? super Store>> itemStoreProperties;

    public StoreDocumentFilter(@NotNull Class<TDocument> documentClass,
                               @Nullable Class<TItem> itemClass,
                               @NotNull List<? extends Property<? super Store>> documentStoreProperties,
                               @NotNull List<? extends Property<? super Store>> itemStoreProperties) {
        this.documentClass = documentClass;
        this.itemClass = itemClass;
        this.documentStoreProperties = documentStoreProperties
                .stream()
                .<PropertyValuesAllowedRaw<? super Store>>map(PropertyValuesAllowedRaw::ofOptionalProperty)
                .collect(Collectors.toList());
        this.itemStoreProperties = itemStoreProperties
                .stream()
                .<PropertyValuesAllowedRaw<? super Store>>map(PropertyValuesAllowedRaw::ofOptionalProperty)
                .collect(Collectors.toList());
        assertItemClass();
    }

    private void assertItemClass() {
        // Item properties need an item class to build subqueries, so this mismatch is rejected at
        // construction rather than later in getItemClassStrict.
        if (itemClass == null && !itemStoreProperties.isEmpty()) {
            throw RestoException.format(
                    "Document item class not set for following properties of %s: %s",
                    documentClass, itemStoreProperties);
        }
    }

    @Nullable
    @Override
    public Criterion getDepartmentsCriterion(
            @NotNull Class<?> replicatedClass,
            @Nullable Collection<DepartmentEntity> departments) {

        if (!RestoServiceLocator.get(RestoProperties.class).isDbDepartmentCriterionEnabled()) {
            return null;
        }

        if (documentStoreProperties.isEmpty() && itemStoreProperties.isEmpty()) {
            return null;
        }

        Collection<Store> stores = getStores(departments);
        // getStores returns null only for null departments, so both checks mean no database
        // restriction.
        if (departments == null || stores == null) {
            return null;
        }

        if (stores.isEmpty()) {
            // Departments that own no stores can match no document.
            return RestrictionUtils.FALSE_CRITERION;
        }

        // With a limit of 2100 the budget is 2090, so 300 stores with 7 header properties need
        // 2100 parameters and a match-all criterion is returned.
        int maxParamsCount = RestoServiceLocator.get(RestoProperties.class).getSqlServerMaxQueryParamsCount() - 10;
        String details = String.format(
                "Document: '%s', departments: %d, properties: %d + %d, stores: %d, threshold: %d",
                replicatedClass.getSimpleName(),
                departments.size(),
                documentStoreProperties.size(),
                itemStoreProperties.size(),
                stores.size(),
                maxParamsCount);

        if (stores.size() * documentStoreProperties.size() > maxParamsCount) {
            LOG.debug.format("Too many stores to check document headers. Falling back to in-memory filtration. %s",
                    details);
            return RestrictionUtils.TRUE_CRITERION;
        }

        List<Criterion> criterionsOr = Lists.newArrayList();
        List<Criterion> documentStoreIsNullCriterions = Lists.newArrayList();
        for (PropertyValuesAllowedRaw<? super Store> documentStoreProperty : documentStoreProperties) {
            criterionsOr.add(documentStoreProperty.isIn(stores));
            // A document whose header store is null can still match, through the item checks built
            // below.
            documentStoreIsNullCriterions.add(documentStoreProperty.isNull());
        }
        // The estimate here multiplies the store count by all properties. Over budget, only
        // headers are checked in the database, and documents with a null header store are kept.
        if (stores.size() * documentStoreProperties.size()
                + stores.size() * itemStoreProperties.size() > maxParamsCount) {
            // check document headers only, the rest is filtered in memory
            LOG.debug.format("Too many stores to check document items. Adding in-memory filtration. %s",
                    details);
            return HibernateUtil.and(
                    Restrictions.or(
                            HibernateUtil.or(criterionsOr),
                            HibernateUtil.or(documentStoreIsNullCriterions)),
                    RestrictionUtils.OPTION_RECOMPILE_CRITERION
            );
        }

        for (PropertyValuesAllowedRaw<? super Store> itemStoreProperty : itemStoreProperties) {
            // One subquery per item property, aliased "item", yields ids of items whose store is
            // allowed.
            DetachedCriteria criteria = DetachedCriteria.forClass(getItemClassStrict(), "item");
            criteria.add(itemStoreProperty.tableAlias("item").isIn(stores));
            // item.invoice references 'this' (document), making the subquery correlated
            criteria.add(Restrictions.eqProperty("item.invoice.id", "this.id"));
            criteria.setProjection(Projections.id());
            // Without header properties, any matching item is enough. Otherwise items count only
            // when the header store is null, so a filled header store decides alone.
            if (documentStoreIsNullCriterions.isEmpty()) {
                criterionsOr.add(Subqueries.exists(criteria));
            } else {
                criterionsOr.add(Restrictions.and(
                        HibernateUtil.or(documentStoreIsNullCriterions),
                        Subqueries.exists(criteria)));
            }
        }
        return HibernateUtil.and(
                HibernateUtil.or(criterionsOr),
                RestrictionUtils.OPTION_RECOMPILE_CRITERION
        );
    }

    @Nullable
    private static Collection<Store> getStores(@Nullable Collection<DepartmentEntity> departments) {
        if (departments == null) {
            return null;
        }
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // All stores are loaded in one transaction and kept when their department is in the given
        // collection.
        return entityManager.callTransacted(() -> {
            Collection<Store> allStores = RestoServiceLocator.get(EntityManager.class).getAll(Store.class);
            return Functions.filter(allStores, store -> departments.contains(store.getDepartment()));
        });
    }

    @Nullable
    @Override
    public Collection<? extends DepartmentEntity> getDepartments(TDocument entity) {
        return entity.getDepartments();
    }

    @NotNull
    public Class<TItem> getItemClassStrict() {
        // Throws instead of returning null, for callers that cannot proceed without an item class.
        if (itemClass == null) {
            throw RestoException.format("Document item class expected for %s", documentClass);
        }
        return itemClass;
    }

    @Nullable
    public Class<TItem> getItemClass() {
        return itemClass;
    }

    @NotNull
    public List<? extends Property<? super Store>> getDocumentStoreProperties() {
        // Returns the wrapped values built in the constructor, typed as Property.
        return documentStoreProperties;
    }

    @NotNull
    public List<? extends Property<? super Store>> getItemStoreProperties() {
        return itemStoreProperties;
    }

}
