/*
 * Builds and runs a database query for EGAIS documents of one class. Results are limited to an
 * incoming-date range, optional departments, optional RAR ids and, if asked, non-deleted rows.
 * Callers create it through buildCriteria and then call loadDocuments. That method hands the
 * department ids and RAR ids to PropertyUtil.split2, whose callback builds one TypedCriteria per
 * call from part1 and part2. Besides the base class settings, this class adds whether documents
 * with no incoming date are included.
 */
package resto.external.egais.dao;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.db.Guid;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.external.AbstractExternalDocument;
import resto.external.AbstractExternalDocumentItem;
import resto.external.dao.AbstractExternalDocumentCriteria;
import resto.external.egais.model.EgaisAbstractDocument;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoice;

/**
 * Document-level criteria for any EgaisAbstractDocument subclass. It filters on the incoming date,
 * with an option to include documents that have no date.
 */
public class EgaisDocumentsCriteria<TDocumentItem extends AbstractExternalDocumentItem, TDocument extends EgaisAbstractDocument<TDocumentItem>> extends AbstractExternalDocumentCriteria<TDocumentItem,TDocument> {
    /**
     * Флаг, включать ли документы, для которых не задана дата приёмки
     */
    private boolean includeNullDate;

    /**
     * RAR ids matched against the sender id for outgoing invoices and against the source id for
     * every other class.
     */
    @Nullable
    private Collection<String> fsRarIds;

    protected EgaisDocumentsCriteria(@NotNull Class<TDocument> documentClass, @NotNull Date dateFrom, @NotNull Date dateTo, boolean includeNullDate, boolean includeDeleted, @Nullable Collection<DepartmentEntity> departments, @Nullable Collection<String> fsRarIds) {
        super(documentClass, dateFrom, dateTo, includeDeleted, departments);
        this.includeNullDate = includeNullDate;
        this.fsRarIds = fsRarIds;
    }

    /**
     * Static entry point that lets the item and document types be inferred from documentClass.
     */
    public static <TDocumentItem extends AbstractExternalDocumentItem, TDocument extends EgaisAbstractDocument<TDocumentItem>> EgaisDocumentsCriteria<TDocumentItem, TDocument> buildCriteria(@NotNull Class<TDocument> documentClass, @NotNull Date dateFrom, @NotNull Date dateTo, boolean includeNullDate, boolean includeDeleted, @Nullable Collection<DepartmentEntity> departments, @Nullable Collection<String> fsRarIds) {
        return new EgaisDocumentsCriteria<>(documentClass, dateFrom, dateTo, includeNullDate, includeDeleted, departments, fsRarIds);
    }

    /**
     * Поиск документов, удовлетворяющих набору критериев
     * @return   список документов
     */
    @NotNull
    public List<TDocument> loadDocuments() {
        // null среди подразделений - документы без подразделения
        Set<Guid> departmentIds;
        // Null departments are passed on as null rather than turned into an empty set.
        if (getDepartments() == null) {
            departmentIds = null;
        } else {
            // Copies the ids into a HashSet so that the extra null can be added and duplicate ids
            // collapse.
            departmentIds = new HashSet<>(EntityUtil.getEntitiesIds(getDepartments()));
            departmentIds.add(null);
        }
        return PropertyUtil.split2(
                departmentIds,

                getFsRarIds(),

                EgaisAbstractDocument::getSourceRarId,                // выборка из БД производится

                (part1, part2) -> {                               // на основе критериев и указанных
                    TypedCriteria<TDocument> invoiceCriteria =    // значений departments и fsRarId

                            TypedCriteria.forClass(getDocumentClass())
                                    .add(EgaisAbstractDocument.DEPARTMENT_ID.isIn(part1));

                    // With the flag set, a document without an incoming date passes whatever the
                    // range is. Otherwise only dates in the range match, and the lower bound is
                    // included.
                    if (isIncludeNullDate()) {
                        invoiceCriteria.add(Restrictions.or(
                                AbstractExternalDocument.DATE_INCOMING.betweenIncludingLower(
                                        getDateFrom(), getDateTo()),
                                AbstractExternalDocument.DATE_INCOMING.isNull()
                        ));
                    } else {
                        invoiceCriteria.add(
                                AbstractExternalDocument.DATE_INCOMING.betweenIncludingLower(
                                        getDateFrom(), getDateTo())
                        );
                    }

                    // без удалённых документов
                    if (!isIncludeDeleted()) {
                        invoiceCriteria.add(AbstractExternalDocument.DELETED_PROPERTY.isEqualTo(false));
                    }

                    // isAssignableFrom also sends subclasses of EgaisOutgoingInvoice to the
                    // sender-id filter.
                    if (EgaisOutgoingInvoice.class.isAssignableFrom(getDocumentClass())) {
                        invoiceCriteria.add(EgaisAbstractDocument.SENDER_RAR_ID.isIn(part2));
                    } else {
                        invoiceCriteria.add(EgaisAbstractDocument.SOURCE_RAR_ID.isIn(part2));
                    }

                    // Each callback call runs its own query over its part1 and part2 values.
                    return invoiceCriteria.list();
                }
        );
    }

    public boolean isIncludeNullDate() {
        return includeNullDate;
    }

    @Nullable
    public Collection<String> getFsRarIds() { return fsRarIds; }

    @Override
    public String toString() {
        return "EgaisInvoicesCriteria{" +
                "connections=" + fsRarIds +
                super.toString() +
                '}';
    }
}
