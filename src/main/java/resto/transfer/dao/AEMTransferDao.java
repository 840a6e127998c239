/*
 * Answers transfer queries by linear scans over the in-memory entity cache. Each method pulls
 * every cached instance of one or more entity classes from the injected manager, filters them
 * against the given criteria, and returns a newly built list that callers may modify. Nullable
 * parameters act as wildcards that skip their filter, except in session lookup, where conception
 * is always compared. No method writes to the cache. Document headers also depend on the period
 * start date from the service-located entity manager.
 */
package resto.transfer.dao;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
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
import resto.db.AbstractMemoryEntityManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.event.RestoEvent;
import resto.event.UserActionEvent;
import resto.front.User;
import resto.transfer.MappingElement;
import resto.transfer.documents.ExternalDocument;
import resto.transfer.documents.ExternalDocumentType;
import resto.transfer.documents.ExternalInvoice;
import resto.transfer.documents.ExternalOutgoingInvoice;
import resto.transfer.documents.ExternalProfitTaking;

@ServiceContext(RestoContexts.AEM)
public class AEMTransferDao implements TransferDao {

    /**
     * Source of every query; all methods read only its cached entities, so results reflect
     * whatever has been loaded into memory.
     */
    private final AbstractMemoryEntityManager entityManager;

    public AEMTransferDao(AbstractMemoryEntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @NotNull
    @Override
    public Collection<MappingElement> getMappingElements() {
        return entityManager.getAllCached(MappingElement.class);
    }

    @NotNull
    @Override
    public <T extends AbstractInvoiceDocument<?>> Collection<T> getInvoiceDocuments(
            @NotNull Class<T> cls,
            @NotNull String documentNumber,
            @Nullable LocalDate documentDate,
            @Nullable User supplier,
            @Nullable Store store
    ) {
        Collection<T> result = Lists.newArrayList();
        
        for (final AbstractInvoiceDocument<?> document : entityManager.getAllCached(cls)) {
            final T d = (T) document;
            
            // The document number filter always applies and uses equals, so a number differing in
            // case or surrounding whitespace excludes the document.
            if (!documentNumber.equals(d.getDocumentNumber())) {
                continue;
            }
            // A null date, supplier or store puts no restriction on that field; for example,
            // number "15" with only a store given returns every "15" document for that store on
            // any day and from any supplier.
            if (documentDate != null && !documentDate.equals(d.getBizDay())) {
                continue;
            }
            if (supplier != null && !supplier.equals(d.getSupplier())) {
                continue;
            }
            if (store != null && !store.equals(d.getDefaultStore())) {
                continue;
            }

            result.add(d);
        }
        return result;
    }

    @NotNull
    @Override
    public Collection<MappingElement> getMappingElements(
            @NotNull String transferType,
            @Nullable List<String> elementTypes,
            @Nullable Collection<Conception> conceptions
    ) {
        List<MappingElement> result = Lists.newArrayList();
        
        for (MappingElement mappingElement : entityManager.getAllCached(MappingElement.class)) {
            if (!transferType.equals(mappingElement.getTransferType())) {
                continue;
            }
            // A null elementTypes or conceptions matches any value, while an empty collection
            // matches nothing because contains is always false.
            if (elementTypes != null && !elementTypes.contains(mappingElement.getElementType())) {
                continue;
            }
            if (conceptions != null && !conceptions.contains(mappingElement.getConception())) 
                continue;
            result.add(mappingElement);
        }
        return result;
    }

    @NotNull
    @Override
    public Collection<CloseSessionEvent> findSessions(
            // no null fields
            int sessionNumber, int cashRegNumber,
            // nullable fields
            @Nullable DepartmentEntity department,
            @Nullable Conception conception) {

        List<CloseSessionEvent> result = Lists.newArrayList();

        for (CloseSessionEvent session : entityManager.getAllCached(CloseSessionEvent.class)) {
            if (session.getSessionNumber() != sessionNumber) {
                continue;
            }
            if (session.getCashRegNumber() != cashRegNumber) {
                continue;
            }
            // Unlike the other nullable arguments, conception is not a wildcard: Objects.equal
            // makes a null argument match only sessions that have no conception.
            if (!Objects.equal(conception, session.getConception())) {
                continue;
            }
            // Department is compared only in a chain edition; otherwise sessions from any
            // department match and the department argument is ignored.
            if (EditionManager.INSTANCE.current().isChain() && !Objects.equal(session.getDepartment(), department)) {
                continue;
            }

            result.add(session);
        }
        return result;
    }

    @NotNull
    @Override
    public Collection<RestoEvent> getSessionEvents(@NotNull Guid sessionId) {
        // Results are grouped by event type in the order user actions, payments, item sales, not
        // sorted by time; within each group the order is the cache iteration order.
        List<RestoEvent> result = Lists.newArrayList();

        for (UserActionEvent evt : entityManager.getAllCached(UserActionEvent.class)) {
            if (sessionId.equals(evt.getSessionId())) {
                result.add(evt);
            }
        }

        for (OrderPaymentEvent evt : entityManager.getAllCached(OrderPaymentEvent.class)) {
            if (sessionId.equals(evt.getSessionId())) {
                result.add(evt);
            }
        }

        for (ItemSaleEvent evt : entityManager.getAllCached(ItemSaleEvent.class)) {
            if (sessionId.equals(evt.getSessionId())) {
                result.add(evt);
            }
        }

        return result;
    }

    @Override
    public Collection<ExternalDocument> getDocumentHeaders(@NotNull Set<ExternalDocumentType> types,
                                                           boolean inOpenedPeriod) {
        // Read once per call from the service-located EntityManager rather than the injected one,
        // and used only for profit-taking documents when inOpenedPeriod is true.
        Date globalSessionsStartDate = RestoServiceLocator.get(EntityManager.class).getPeriodStartDate();
        List<ExternalDocument> documents = Lists.newArrayList();
        // Output order follows the iteration order of the given set, with each type's documents
        // appended as one block.
        for (ExternalDocumentType type : types) {
            switch (type) {
                case PROFIT_TAKING_DOCUMENT:
                    Collection<CloseSessionEvent> sessions = entityManager.getAllCached(CloseSessionEvent.class);
                    for (CloseSessionEvent session : sessions) {
                        // Only sessions dated strictly before the period start are skipped, so a
                        // session dated exactly at the start is kept. Sessions are not filtered by
                        // any status.
                        if (inOpenedPeriod && session.getDate().before(globalSessionsStartDate)) {
                            continue;
                        }
                        documents.add(new ExternalProfitTaking(session));
                    }
                    break;
                case INCOMING_INVOICE:
                    Collection<IncomingInvoice> incomingInvoices = entityManager.getAllCached(IncomingInvoice.class);
                    for (IncomingInvoice invoice : incomingInvoices) {
                        // Deleted invoices are always skipped; the open-period check here uses the
                        // invoice's own isInOpenPeriod instead of the start date used for
                        // sessions.
                        if (invoice.getStatus() == DocumentStatus.DELETED ||
                                (inOpenedPeriod && !invoice.isInOpenPeriod())) {
                            continue;
                        }
                        ExternalInvoice externalInvoice = new ExternalInvoice(new ExternalDocument.Header(invoice));
                        externalInvoice.initializeHeader(invoice);
                        documents.add(externalInvoice);
                    }
                    break;
                case OUTGOING_INVOICE:
                    Collection<OutgoingInvoice> outgoingInvoices = entityManager.getAllCached(OutgoingInvoice.class);
                    for (OutgoingInvoice invoice : outgoingInvoices) {
                        // Same filtering as for incoming invoices, applied to outgoing ones.
                        if (invoice.getStatus() == DocumentStatus.DELETED ||
                                (inOpenedPeriod && !invoice.isInOpenPeriod())) {
                            continue;
                        }

                        ExternalOutgoingInvoice externalInvoice = new ExternalOutgoingInvoice(new ExternalDocument.Header(invoice));
                        externalInvoice.initializeHeader(invoice);
                        documents.add(externalInvoice);
                    }
                    break;
                default:
                    // Any other type aborts the whole call with an exception, discarding documents
                    // already collected for earlier types in the set.
                    throw RestoException.format("Unexpected type of document: %s", type);
            }
        }
        return documents;
    }
}
