/*
 * Holds the criteria for exporting store documents: a date interval, whether unprocessed documents
 * count, optional store and department code lists, and the document types. Code lists are resolved
 * on every call by loading all Store or Department entities from the EntityManager obtained
 * through RestoServiceLocator and keeping those whose code matches, so each call queries current
 * data again. isSatisfiedBy applies the store and status checks to a loaded document, while
 * getDateCriterion turns the date range into a Hibernate Criterion for queries. A null code list
 * means no restriction, whereas an empty list matches nothing.
 */
package resto.transfer.documents;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.store.AbstractStoreDocument;
import resto.back.store.Store;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.hibernate.ComparableProperty;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;

@DataClass
public class DocumentExportFilter {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date dateFrom;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date dateTo;
    /**
     * When false, isSatisfiedBy passes only documents whose status is PROCESSED.
     */
    private boolean includeUnprocessed = false;
    /**
     * Null means no store restriction; entries are compared with Store.getCode().
     */
    @DefaultNull
    private List<String> storeCodesFilter;
    /**
     * Null means no department restriction; entries are compared with
     * Department.getDepartmentId().
     */
    @DefaultNull
    private List<String> departmentCodesFilter;

    @org.jetbrains.annotations.NotNull
    private List<ExternalDocumentType> types;

    @ConstructorWithoutArgs
    protected DocumentExportFilter() {
    	 // The required fields stay null here, so the getters return null until the fields are
    	 // populated.
    	 this.dateFrom = null;
         this.dateTo = null;
         this.types = null;
    }

    public DocumentExportFilter(
    		@org.jetbrains.annotations.NotNull Date dateFrom,
            @org.jetbrains.annotations.NotNull Date dateTo,
            boolean includeUnprocessed,
            boolean useBusinessSettings,
            @org.jetbrains.annotations.NotNull List<ExternalDocumentType> types) {
        this.dateFrom = DateUtils.copyDateNotNull(dateFrom);
        this.dateTo   = DateUtils.copyDateNotNull(dateTo);
        this.includeUnprocessed = includeUnprocessed;
        // The list reference is stored as is, so later changes the caller makes to it show through
        // this filter.
        this.types = types;
    }

    @org.jetbrains.annotations.NotNull
    public Date getDateFrom() {
        return dateFrom;
    }

    @org.jetbrains.annotations.NotNull
    public Date getDateTo() {
        return dateTo;
    }

    public boolean isIncludeUnprocessed() {
        return includeUnprocessed;
    }

    @org.jetbrains.annotations.NotNull
    public List<ExternalDocumentType> getTypes() {
        return types;
    }

    /**
     * Возвращает списки складов для фильтрации или null, если ограничения по складам нет
     *
     * @return фильтр по складам или null
     */
    @Nullable
    public Set<Store> getStoresFilter() {
        if (storeCodesFilter == null) {
            return null;
        }

        // Codes with no matching store are ignored, e.g. codes ["A","Z"] with stores A and B yield
        // {A}.
        Set<Store> filter = Sets.newHashSet();
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (Store store : em.getAll(Store.class)) {
            if (storeCodesFilter.contains(store.getCode())) {
                filter.add(store);
            }
        }
        return filter;
    }

    /**
     * Возвращает список отделов для фильтрации или null, если ограничения по отделам нет
     *
     * @return фильтр по отделам или null
     */
    @Nullable
    private Set<DepartmentEntity> getDepartmentsFilter() {
        if (departmentCodesFilter == null) {
            return null;
        }

        Set<DepartmentEntity> filter = Sets.newHashSet();
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (Department department : em.getAll(Department.class)) {
            // A department without an id can never match a code, so it is skipped.
            if (department.getDepartmentId() == null) {
                continue;
            }
            if (departmentCodesFilter.contains(department.getDepartmentId())) {
                filter.add(department);
            }
        }
        return filter;
    }


    @Nullable
    public Set<DepartmentEntity> getDepartmentsFilterIncludingStores() {
        // Returns null only when both lists are null; otherwise returns the union of matched
        // departments and the departments of matched stores, e.g. departments ["D1"] plus a
        // matched store S1 belonging to D2 gives {D1, D2}.
        if ((departmentCodesFilter == null) && (storeCodesFilter == null)) {
            return null;
        }

        Set<DepartmentEntity> filter = Sets.newHashSet();
        Set<DepartmentEntity> departments = getDepartmentsFilter();
        if (departments != null) {
            filter.addAll(departments);
        }
        Set<Store> stores = getStoresFilter();
        if (stores != null) {
            for (Store store : stores) {
                DepartmentEntity entity = store.getDepartment();
                filter.add(entity);
            }
        }

        return filter;
    }


    public boolean isSatisfiedBy(
            @org.jetbrains.annotations.NotNull DocumentType documentType,
            @org.jetbrains.annotations.NotNull AbstractStoreDocument<?> document) {
        // The store check runs first and short-circuits, so the status is read only for documents
        // that pass it.
        return isStoresFilterSatisfied(documentType, document)
                &&
                (isIncludeUnprocessed() || document.getStatus() == DocumentStatus.PROCESSED);
    }

    private boolean isStoresFilterSatisfied(
            @org.jetbrains.annotations.NotNull DocumentType documentType,
            @org.jetbrains.annotations.NotNull AbstractStoreDocument<?> document) {
        Set<Store> storesFilter = getStoresFilter();
        // Incoming and outgoing service documents always pass the store check, whatever stores are
        // configured.
        if ((storesFilter == null) ||
                (documentType == DocumentType.INCOMING_SERVICE) || (documentType == DocumentType.OUTGOING_SERVICE)) {
            return true;
        }

        // One shared store between the document and the filter is enough; an empty filter set
        // leaves the loop without a match and returns false.
        Set<Store> storesToCheck = document.getAllStores();
        for (Store store : storesFilter) {
            if (storesToCheck.contains(store)) {
                return true;
            }
        }
        return false;
    }

    @org.jetbrains.annotations.NotNull
    public Criterion getDateCriterion(@org.jetbrains.annotations.NotNull ComparableProperty<Date> property) {
        return property.satisfies(getDateInterval());
    }

    private IntervalCriteria<Date> getDateInterval() {
        // The lower bound dateFrom is included in the interval.
        return IntervalCriteria.betweenIncludingLower(getDateFrom(), getDateTo());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("dateFrom", dateFrom)
                .add("dateTo", dateTo)
                .add("includeUnprocessed", includeUnprocessed)
                .add("storeCodesFilter", storeCodesFilter)
                .add("departmentCodesFilter", departmentCodesFilter)
                .add("types", types)
                .toString();
    }
}
