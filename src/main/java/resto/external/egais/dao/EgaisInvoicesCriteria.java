/*
 * Builds and runs a database query for EGAIS invoices of one class. Invoices are filtered by
 * waybill date range, optional departments, optional RAR ids, an optional status group and, if
 * asked, non-deleted rows. Callers create it through buildCriteria and then call loadDocuments.
 * That method hands department ids and RAR ids to PropertyUtil.split2, and its callback builds one
 * TypedCriteria per call from part1 and part2. Unlike the document criteria, it always filters on
 * the waybill date and never admits undated rows.
 */
package resto.external.egais.dao;

import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.db.Guid;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.external.AbstractExternalDocument;
import resto.external.dao.AbstractExternalDocumentCriteria;
import resto.external.egais.model.EgaisAbstractDocument;
import resto.external.egais.model.EgaisAbstractInvoice;
import resto.external.egais.model.EgaisAbstractInvoiceItem;
import resto.external.egais.model.incoming.EgaisIncomingInvoice;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceStatus;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoice;

/**
 * Invoice criteria, limited to EgaisAbstractInvoice types, whose items are
 * EgaisAbstractInvoiceItem.
 */
public class EgaisInvoicesCriteria<TDocumentItem extends EgaisAbstractInvoiceItem, TDocument extends EgaisAbstractInvoice<TDocumentItem>> extends AbstractExternalDocumentCriteria<TDocumentItem, TDocument> {
    /**
     * Фильтрация накладных по группе статусов; если не указана, статус не учитывается
     */
    @Nullable
    private final EgaisIncomingInvoiceStatus.Editable statusGroup;

    /**
     * RAR ids matched against the sender id for outgoing invoices and against the source id for
     * every other class.
     */
    @Nullable
    private final Collection<String> fsRarIds;

    /**
     * The editable argument becomes statusGroup; null turns status filtering off.
     */
    protected EgaisInvoicesCriteria(@NotNull Class<TDocument> documentClass, @NotNull Date dateFrom, @NotNull Date dateTo,
                                    boolean includeDeleted,
                                    @Nullable EgaisIncomingInvoiceStatus.Editable editable,
                                    @Nullable Collection<DepartmentEntity> departments,
                                    @Nullable Collection<String> fsRarIds) {
        super(documentClass, dateFrom, dateTo, includeDeleted, departments);
        this.statusGroup = editable;
        this.fsRarIds = fsRarIds;
    }

    /**
     * Static entry point that lets the item and document types be inferred from documentClass.
     */
    public static <TDocumentItem extends EgaisAbstractInvoiceItem, TDocument extends EgaisAbstractInvoice<TDocumentItem>> EgaisInvoicesCriteria<TDocumentItem, TDocument>
        buildCriteria(@NotNull Class<TDocument> documentClass, @NotNull Date dateFrom, @NotNull Date dateTo,
                      boolean includeDeleted,
                      @Nullable EgaisIncomingInvoiceStatus.Editable editable, @Nullable Collection<DepartmentEntity> departments,
                      @Nullable Collection<String> fsRarIds) {

        return new EgaisInvoicesCriteria<>(documentClass, dateFrom, dateTo, includeDeleted, editable, departments, fsRarIds);
    }

    /**
     * Поиск накладных, удовлетворяющих набору критериев
     * @return   список накладных
     */
    @NotNull
    public List<TDocument> loadDocuments() {
        // null среди подразделений - накладные без подразделения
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
                    // The waybill date filter is always applied, with the lower bound included, so
                    // invoices without a waybill date never match.
                    TypedCriteria<TDocument> invoiceCriteria =    // значений departments и fsRarId

                            TypedCriteria.forClass(getDocumentClass())
                                    .add(EgaisAbstractInvoice.WB_DATE_PROPERTY.betweenIncludingLower(getDateFrom(), getDateTo()))
                                    .add(EgaisAbstractDocument.DEPARTMENT_ID.isIn(part1));

                    // без удалённых накладных
                    if (!isIncludeDeleted()) {
                        invoiceCriteria.add(AbstractExternalDocument.DELETED_PROPERTY.isEqualTo(false));
                    }

                    // A group is expanded into every EgaisIncomingInvoiceStatus constant whose
                    // getStatusGroup equals it. The status set is rebuilt on each callback call.
                    if (getStatusGroup() != null) {
                        Set<EgaisIncomingInvoiceStatus> statuses = EnumSet.allOf(EgaisIncomingInvoiceStatus.class)
                                .stream()
                                .filter(status -> status.getStatusGroup() == getStatusGroup())
                                .collect(Collectors.toSet());

                        invoiceCriteria.add(EgaisIncomingInvoice.INVOICE_STATUS.isIn(statuses));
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

    @Nullable
    public EgaisIncomingInvoiceStatus.Editable getStatusGroup() {
        return statusGroup;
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
