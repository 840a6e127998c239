/*
 * Reads transfer-module data from the database through Hibernate criteria: mapping elements,
 * invoices matched by number, closed cash sessions with their events, and short headers of stored
 * documents. Most methods build one fresh query, narrow it only by the arguments that are given,
 * and return the listed rows as they are. getDocumentHeaders is the involved path: it collects
 * grouped column projections for each requested document type, runs one query per document class,
 * and turns every result row into an external document. Profit takings take a separate route
 * through a helper that wraps closing-session events.
 */
package resto.transfer.dao;

import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.IncomingInvoice;
import resto.back.store.OutgoingInvoice;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.core.RestoContexts;
import resto.core.RestoServiceLocator;
import resto.core.ServiceContext;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.event.RestoEvent;
import resto.event.UserActionEvent;
import resto.front.User;
import resto.transfer.MappingElement;
import resto.transfer.documents.ExternalDocument;
import resto.transfer.documents.ExternalDocumentType;
import resto.transfer.documents.ExternalInvoice;
import resto.transfer.documents.ExternalOutgoingInvoice;
import resto.transfer.documents.ExternalProfitTaking;
import resto.utils.DateUtils;

@ServiceContext(value = RestoContexts.NOT_AEM)
public class DbTransferDao implements TransferDao {

    @Override
    public @NotNull Collection<MappingElement> getMappingElements() {
        // Every mapping element is returned, with no filter at all.
        final List<MappingElement> result = TypedCriteria.forClass(MappingElement.class).list();
        return result;
    }

    @Override
    public @NotNull <T extends AbstractInvoiceDocument<?>> Collection<T> getInvoiceDocuments(@NotNull final Class<T> cls, @NotNull final String documentNumber, @Nullable final LocalDate documentDate, @Nullable final User supplier, @Nullable final Store store) {
        // The document number is the one required filter. Date, supplier and store are added only
        // when non-null, so a null argument widens the match instead of matching empty values.
        final TypedCriteria<T> criteria = TypedCriteria.forClass(cls)
                .add(AbstractDocument.DOCUMENT_NUMBER.isEqualTo(documentNumber));
        if (documentDate != null) {
            // The same date is passed as both bounds, so the match covers the business-day range
            // that DateUtils builds for that single date.
            criteria.add(AbstractInvoiceDocument.DATE_INCOMING.satisfies(DateUtils.getBizDaysCriteria(documentDate, documentDate)));
        }
        if (supplier != null) {
            criteria.add(AbstractInvoiceDocument.SUPPLIER.isEqualTo(supplier));
        }
        if (store != null) {
            criteria.add(AbstractInvoiceDocument.DEFAULT_STORE.isEqualTo(store));
        }

        final List<T> result = criteria.list();
        return result;
    }

    @Override
    public @NotNull Collection<MappingElement> getMappingElements(@NotNull final String transferType, @Nullable final List<String> elementTypes, @Nullable final Collection<Conception> conceptions) {
        // split2 gets both filter collections, the conception getter and a callback. Each callback
        // call runs one query that always requires the transfer type and matches the element types
        // and conceptions it is handed with isIn. Whatever split2 returns is passed back
        // unchanged.
        final Collection<MappingElement> result = PropertyUtil.split2(elementTypes, conceptions, MappingElement::getConception, (elementTypesPart, conceptionsPart) -> TypedCriteria.forClass(MappingElement.class)
                .add(MappingElement.TRANSFER_TYPE.isEqualTo(transferType))
                .add(MappingElement.ELEMENT_TYPE.isIn(elementTypesPart))
                .add(MappingElement.CONCEPTION.isIn(conceptionsPart)).list());
        return result;
    }

    @Override
    public @NotNull Collection<CloseSessionEvent> findSessions(final int sessionNumber, final int cashRegNumber, @Nullable final DepartmentEntity department, @Nullable final Conception conception) {
        // The conception filter is added even when conception is null, unlike the department
        // filter below.
        final TypedCriteria<CloseSessionEvent> criteria = TypedCriteria.forClass(CloseSessionEvent.class)
                .add(CloseSessionEvent.CASHREGISTER_NUMBER.isEqualTo(cashRegNumber))
                .add(UserActionEvent.SESSION_NUMBER.isEqualTo(sessionNumber))
                .add(CloseSessionEvent.CONCEPTION.isEqualTo(conception));
        // Outside a chain edition the department argument is ignored, so sessions from any
        // department with the same numbers can match.
        if (EditionManager.INSTANCE.current().isChain()) {
            criteria.add(CloseSessionEvent.DEPARTMENT.isEqualTo(department));
        }

        final List<CloseSessionEvent> result = criteria.list();
        return result;
    }

    @Override
    public @NotNull Collection<RestoEvent> getSessionEvents(@NotNull final Guid sessionId) {
        // Three separate queries are run for the same session id and appended in a fixed order:
        // user actions, then payments, then item sales. The result is not sorted or deduplicated.
        final List<RestoEvent> result = Lists.newArrayList();
        result.addAll(TypedCriteria.forClass(UserActionEvent.class).add(UserActionEvent.SESSION_ID.isEqualTo(sessionId)).list());
        result.addAll(TypedCriteria.forClass(OrderPaymentEvent.class).add(OrderPaymentEvent.SESSION_ID.isEqualTo(sessionId)).list());
        result.addAll(TypedCriteria.forClass(ItemSaleEvent.class).add(ItemSaleEvent.SESSION_ID.isEqualTo(sessionId)).list());
        return result;
    }

    @Override
    public Collection<ExternalDocument> getDocumentHeaders(@NotNull final Set<ExternalDocumentType> types, final boolean inOpenedPeriod) {
        final List<ExternalDocument> result = Lists.newArrayList();
        for (final ExternalDocumentType documentType : types) {
            // Each type gets a builder of its own with the five common columns, so one type's extra
            // columns never reach another type's query. Each result row is later read back with the
            // same typed group values that built it.
            final ProjectionBuilder builder = new ProjectionBuilder();
            builder.append(AbstractDocument.DOCUMENT_NUMBER.typedGroupValue());
            builder.append(AbstractDocument.DATE_INCOMING.typedGroupValue());
            builder.append(AbstractDocument.STATUS.typedGroupValue());
            builder.append(AbstractDocument.ID.typedGroupValue());
            builder.append(AbstractDocument.CONCEPTION.typedGroupValue());
            switch (documentType) {
                // Profit takings are added directly and skip the projection and query steps below.
                case PROFIT_TAKING_DOCUMENT:
                    // profit takings are built from closed cash sessions, not from stored documents
                    result.addAll(getAllProfitTakingHeaders(inOpenedPeriod));
                    continue;
                case INCOMING_INVOICE:
                    // Incoming invoices need the supplier's own number and date, the invoice
                    // reference, the supplier, the employee field and the store to fill
                    // ExternalInvoice.initializeHeader.
                    builder.append(IncomingInvoice.INCOMING_DATE.typedGroupValue());
                    builder.append(IncomingInvoice.INCOMING_DOCUMENT_NUMBER.typedGroupValue());
                    builder.append(IncomingInvoice.INVOICE.typedGroupValue());
                    builder.append(IncomingInvoice.SUPPLIER.typedGroupValue());
                    builder.append(IncomingInvoice.EMPLOYEE_PASS_TO_ACCOUNT.typedGroupValue());
                    builder.append(IncomingInvoice.DEFAULT_STORE.typedGroupValue());
                    break;
                case OUTGOING_INVOICE:
                    // Outgoing invoices need the revenue and expense accounts, the supplier and
                    // the store to fill ExternalOutgoingInvoice.initializeHeader.
                    builder.append(OutgoingInvoice.REVENUE_ACCOUNT.typedGroupValue());
                    builder.append(OutgoingInvoice.EXPENSE_ACCOUNT.typedGroupValue());
                    builder.append(OutgoingInvoice.SUPPLIER.typedGroupValue());
                    builder.append(OutgoingInvoice.DEFAULT_STORE.typedGroupValue());
                    break;
                // Any other type stops the whole call before a query runs, and the headers
                // collected so far are discarded.
                default:
                    throw RestoException.format("Unexpected type of document: %s", documentType);
            }
            // A type without a native document class contributes no headers. Its projections have
            // still been appended to the builder.
            if (documentType.getNativeType().getDocumentClass() == null) {
                continue;
            }
            final Criteria criteria = HibernateSession.get().createCriteria(documentType.getNativeType().getDocumentClass());
            // Deleted documents are always excluded by the query.
            criteria.add(AbstractDocument.STATUS.isNotEqualTo(DocumentStatus.DELETED));
            // With inOpenedPeriod set, only documents dated on or after the period start from
            // EntityManager are read.
            if (inOpenedPeriod) {
                criteria.add(AbstractDocument.DATE_INCOMING.greaterOrEquals(RestoServiceLocator.get(EntityManager.class)
                        .getPeriodStartDate()));
            }
            // buildAndList runs the grouped projection query, so each row is one distinct
            // combination of the appended columns, not a full entity.
            for (final CriteriaResult row : builder.buildAndList(criteria)) {
                // The status read from the row sets the deleted and processed flags of the header.
                // For example, a PROCESSED row gives false and true.
                final DocumentStatus documentStatus = row.get(AbstractDocument.STATUS.typedGroupValue());
                final ExternalDocument.Header header = new ExternalDocument.Header(row.get(AbstractDocument.DATE_INCOMING.typedGroupValue()),
                        row.get(AbstractDocument.DOCUMENT_NUMBER.typedGroupValue()),
                        documentStatus == DocumentStatus.DELETED,
                        documentStatus == DocumentStatus.PROCESSED,
                        row.get(AbstractDocument.ID.typedGroupValue()),
                        row.get(AbstractDocument.CONCEPTION.typedGroupValue()));
                ExternalDocument document = null;
                // Only the two invoice types can reach this point, because profit takings continue
                // earlier and other types throw in the first switch.
                switch (documentType) {
                    case INCOMING_INVOICE:
                        document = new ExternalInvoice(header);
                        ((ExternalInvoice) document).initializeHeader(row.get(IncomingInvoice.INCOMING_DOCUMENT_NUMBER.typedGroupValue()),
                                row.get(IncomingInvoice.INCOMING_DATE.typedGroupValue()),
                                row.get(IncomingInvoice.INVOICE.typedGroupValue()),
                                row.get(IncomingInvoice.SUPPLIER.typedGroupValue()),
                                row.get(IncomingInvoice.EMPLOYEE_PASS_TO_ACCOUNT.typedGroupValue()),
                                row.get(IncomingInvoice.DEFAULT_STORE.typedGroupValue()));
                        break;
                    case OUTGOING_INVOICE:
                        document = new ExternalOutgoingInvoice(header);
                        ((ExternalOutgoingInvoice) document).initializeHeader(row.get(OutgoingInvoice.REVENUE_ACCOUNT.typedGroupValue()),
                                row.get(OutgoingInvoice.EXPENSE_ACCOUNT.typedGroupValue()),
                                row.get(OutgoingInvoice.SUPPLIER.typedGroupValue()),
                                row.get(OutgoingInvoice.DEFAULT_STORE.typedGroupValue()));
                        break;
                }
                // This is a second guard that keeps a null document out of the result if this
                // inner switch falls through.
                if (document == null) {
                    throw RestoException.format("Unexpected type of document: %s", documentType);
                }
                result.add(document);
            }
        }

        return result;
    }

    /**
     * Every closing-session event becomes one ExternalProfitTaking. When inOpenedPeriod is false,
     * sessions from all periods are loaded.
     */
    private static @NotNull Collection<ExternalDocument> getAllProfitTakingHeaders(final boolean inOpenedPeriod) {
        final List<ExternalDocument> result = Lists.newArrayList();
        final TypedCriteria<CloseSessionEvent> criteria = TypedCriteria.forClass(CloseSessionEvent.class);
        if (inOpenedPeriod) {
            // The event date is compared with the same period start used for stored documents.
            criteria.add(CloseSessionEvent.DATE.greaterOrEquals(RestoServiceLocator.get(EntityManager.class).getPeriodStartDate()));
        }
        for (final CloseSessionEvent item : criteria.list()) {
            result.add(new ExternalProfitTaking(item));
        }
        return result;
    }
}
