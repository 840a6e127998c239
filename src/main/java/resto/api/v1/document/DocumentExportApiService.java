/*
 * Serves read-only HTTP GET endpoints that export store documents as XML or JSON DTOs. The range
 * endpoints load incoming or outgoing invoices for a date interval inside a read-only Hibernate
 * session. They keep documents whose revision is above revisionFrom and whose supplier is in the
 * requested set, then convert each one together with its items and linked invoice. The by-number
 * endpoints check their parameters first, then filter matches either by the current year or by a
 * from/to interval. The lastDocuments endpoint dispatches on document type and handles only
 * incoming inventories for a store, optionally narrowed to one product.
 */
package resto.api.v1.document;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.api.DisplayableApiException;
import resto.api.v1.document.dto.DocumentTypeDto;
import resto.api.v1.document.dto.IncomingInventoryDto;
import resto.api.v1.document.dto.IncomingInvoiceDto;
import resto.api.v1.document.dto.IncomingInvoiceItemDto;
import resto.api.v1.document.dto.OutgoingInvoiceDto;
import resto.api.v1.document.dto.OutgoingInvoiceItemDto;
import resto.api.v1.helper.EntityResolverHelper;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.DocumentHelper;
import resto.back.store.IncomingInventory;
import resto.back.store.IncomingInvoice;
import resto.back.store.OutgoingInvoice;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.dao.LoadedStoreEvents;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static resto.localization.generated.RestoServerErrors.Document_number_must_not_be_empty;
import static resto.localization.generated.RestoServerErrors.Error_empty_parameter;
import static resto.localization.generated.RestoServerErrors.Error_parameter_must_be_empty;

@Path("documents/export")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class DocumentExportApiService {
    @GET
    @Path("incomingInvoice")
    public Collection<IncomingInvoiceDto> getIncomingInvoices(@QueryParam("from") String from, @QueryParam("to") String to,
                                                              @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom, @QueryParam("supplierId") List<UUID> ids) {
        // An empty supplierId list becomes null, which isRelatesTo treats as no supplier filter.
        // An empty set would instead match no invoice at all, because contains on it is always
        // false.
        final Set<Guid> supplierGuids = ids.isEmpty() ? null : ids.stream().map(Guid::fromUUID).collect(Collectors.toSet());
        // The interval is built before the session opens, so any exception from building it is
        // thrown before the database is touched.
        final IntervalCriteria<Date> dateInterval = DocumentsApiHelper.validateAndBuildInterval(from, to);

        // Conversion runs inside the session lambda, so item lists and linked invoices are read
        // while the session is still open.
        Collection<IncomingInvoiceDto> invoiceDtos = HibernateSession.execReadonly(() -> {
            Collection<IncomingInvoice> invoices = RestoServiceLocator.get(DocumentsDao.class).getDocumentsReadOnly(
                    IncomingInvoice.class, dateInterval);
            return invoices
                    .stream()
                    .filter(document -> document.getRevision() > revisionFrom)
                    .filter(isRelatesTo(supplierGuids))
                    .map(DocumentExportApiService::convertToIncomingInvoiceDto)
                    .collect(Collectors.toList());

        });
        return invoiceDtos;
    }

    @GET
    @Path("outgoingInvoice")
    public Collection<OutgoingInvoiceDto> getOutgoingInvoices(@QueryParam("from") String from, @QueryParam("to") String to,
                                                              @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom, @QueryParam("supplierId") List<UUID> ids) {
        // Outgoing invoices are filtered by the same supplierId parameter and predicate, since
        // isRelatesTo accepts any AbstractInvoiceDocument.
        final Set<Guid> supplierGuids = ids.isEmpty() ? null : ids.stream().map(Guid::fromUUID).collect(Collectors.toSet());
        final IntervalCriteria<Date> dateInterval = DocumentsApiHelper.validateAndBuildInterval(from, to);

        Collection<OutgoingInvoiceDto> invoiceDtos = HibernateSession.execReadonly(() -> {
            Collection<OutgoingInvoice> invoices = RestoServiceLocator.get(DocumentsDao.class).getDocumentsReadOnly(
                    OutgoingInvoice.class, dateInterval);
            return invoices
                    .stream()
                    .filter(document -> document.getRevision() > revisionFrom)
                    .filter(isRelatesTo(supplierGuids))
                    .map(DocumentExportApiService::convertToOutgoingInvoiceDto)
                    .collect(Collectors.toList());

        });
        return invoiceDtos;
    }

    @GET
    @Path("incomingInvoice/byNumber")
    public Collection<IncomingInvoiceDto> getIncomingInvoiceByNumber(@QueryParam("number") String number,
                                                                     @QueryParam("from") @Nullable String from, @QueryParam("to") @Nullable String to,
                                                                     @QueryParam("currentYear") @Nullable Boolean isCurrentYear) {
        // The checks run in a fixed order: number must be non-blank, then currentYear must be
        // present, then from and to must both be absent when currentYear is true. When currentYear
        // is false, from and to are left for isInPeriodOrInThisYear to interpret.
        if (isBlank(number)) {
            throw DisplayableException.error(Document_number_must_not_be_empty);
        }
        if(isCurrentYear == null){
            throw DisplayableException.error(Error_empty_parameter, "currentYear");
        }
        if(isCurrentYear) {
            if (from != null) {
                throw DisplayableException.error(Error_parameter_must_be_empty, "from");
            }
            if (to != null) {
                throw DisplayableException.error(Error_parameter_must_be_empty, "to");
            }
        }

        // The DAO is queried by type and number, and the instanceof filter guards the cast that
        // follows, so any result of another class is dropped rather than failing the cast.
        return HibernateSession.exec(() ->
                RestoServiceLocator.get(DocumentsDao.class).getDocumentByNumber(DocumentType.INCOMING_INVOICE, number)
                        .stream()
                        .filter(doc -> doc instanceof IncomingInvoice)
                        .filter(isInPeriodOrInThisYear(from, to, isCurrentYear))
                        .map(doc -> (IncomingInvoice) doc)
                        .map(DocumentExportApiService::convertToIncomingInvoiceDto)
                        .collect(Collectors.toList()));
    }

    @GET
    @Path("outgoingInvoice/byNumber")
    public Collection<OutgoingInvoiceDto> getOutgoingInvoiceByNumber(@QueryParam("number") String number,
                                                                     @QueryParam("from") @Nullable String from, @QueryParam("to") @Nullable String to,
                                                                     @QueryParam("currentYear") @Nullable Boolean isCurrentYear) {
        if (isBlank(number)) {
            throw DisplayableException.error(Document_number_must_not_be_empty);
        }
        if(isCurrentYear == null){
            throw DisplayableException.error(Error_empty_parameter, "currentYear");
        }
        if(isCurrentYear) {
            if (from != null) {
                throw DisplayableException.error(Error_parameter_must_be_empty, "from");
            }
            if (to != null) {
                throw DisplayableException.error(Error_parameter_must_be_empty, "to");
            }
        }

        // Mirrors the incoming lookup: documents of type OUTGOING_INVOICE are fetched, narrowed to
        // OutgoingInvoice instances, filtered by period, then converted.
        return HibernateSession.exec(() ->
                RestoServiceLocator.get(DocumentsDao.class).getDocumentByNumber(DocumentType.OUTGOING_INVOICE, number)
                        .stream()
                        .filter(doc -> doc instanceof OutgoingInvoice)
                        .filter(isInPeriodOrInThisYear(from, to, isCurrentYear))
                        .map(doc -> (OutgoingInvoice) doc)
                        .map(DocumentExportApiService::convertToOutgoingInvoiceDto)
                        .collect(Collectors.toList()));
    }

    @GET
    @Path("lastDocuments")
    public Collection<?> getLastDocuments(
            @QueryParam("requestedCount") int requestedCount,
            @QueryParam("storeId") @Nullable UUID storeId,
            @QueryParam("productId") @Nullable UUID productId,
            @QueryParam("documentType") @NotNull DocumentTypeDto documentType
    ) {
        return getLastDocumentsInternal(requestedCount, storeId, productId, documentType);
    }

    // Dispatches on the requested type. Only INCOMING_INVENTORY is handled, and every other value
    // throws a DisplayableApiException whose message names the type.
    private static Collection<?> getLastDocumentsInternal(int count, @Nullable UUID storeId, @Nullable UUID productId, @NotNull DocumentTypeDto documentType) {
        switch (documentType) {
            case INCOMING_INVENTORY: {
                // The store is always resolved, while the product is resolved only when productId
                // is given. A null product later selects the store-wide inventory query.
                final Store store = EntityResolverHelper.resolveStore(storeId, null);
                final Product product = productId == null ? null : EntityResolverHelper.resolveProduct(productId, null, false);
                return getLastInventories(count, store, product);
            }
            default: throw new DisplayableApiException(String.format("Document type from request does not supported: %s", documentType.name()));
        }
    }

    private static Collection<IncomingInventoryDto> getLastInventories(int requestedCount, @NotNull Store store, @Nullable Product product) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // callTransacted only obtains the LoadedStoreEvents instance, and getLastInventories is
        // then called on the returned object. requestedCount is passed through unchanged to either
        // overload.
        final Collection<IncomingInventory> inventories = product == null
                ? em.callTransacted(() -> RestoServiceLocator.get(LoadedStoreEvents.class)).getLastInventories(store, requestedCount)
                : em.callTransacted(() -> RestoServiceLocator.get(LoadedStoreEvents.class)).getLastInventories(store, product, requestedCount);

        // Each inventory maps one-to-one to an IncomingInventoryDto, so the result has as many
        // entries as the query returned.
        return inventories.stream().map(IncomingInventoryDto::new).collect(Collectors.toList());
    }

    // Items are converted one-to-one in their collection order, and the linked invoice found by
    // DocumentHelper is passed to the DTO beside them.
    private static IncomingInvoiceDto convertToIncomingInvoiceDto(IncomingInvoice invoice) {
        List<IncomingInvoiceItemDto> items = invoice.getItems()
                .stream()
                .map(IncomingInvoiceItemDto::new)
                .collect(Collectors.toList());
        return new IncomingInvoiceDto(invoice, DocumentHelper.findLinkedInvoice(invoice), items);
    }

    // Same shape as the incoming conversion, using the outgoing item DTO type.
    private static OutgoingInvoiceDto convertToOutgoingInvoiceDto(OutgoingInvoice invoice) {
        List<OutgoingInvoiceItemDto> items = invoice.getItems()
                .stream()
                .map(OutgoingInvoiceItemDto::new)
                .collect(Collectors.toList());
        return new OutgoingInvoiceDto(invoice, DocumentHelper.findLinkedInvoice(invoice), items);
    }

    /** A null set of supplier ids means no filtering by supplier. */
    public static Predicate<AbstractInvoiceDocument> isRelatesTo(@Nullable Set<Guid> guids) {
        // The rule is: a null set accepts every invoice, an invoice with no supplier is rejected
        // whenever a set is given, and otherwise the supplier id must be in the set. For example,
        // with the set {A}, an invoice from supplier B gives false and one from A gives true.
        return invoice -> {
            if (guids == null) return true;
            if (invoice.getSupplier() == null) return false;
            return guids.contains(invoice.getSupplier().getId());
        };
    }

    public static Predicate<AbstractDocument> isInPeriodOrInThisYear(@Nullable String from, @Nullable String to, boolean isCurrentYear) {
        // The two modes compare different fields. currentYear checks the year of the business day,
        // while the interval mode checks the incoming date.
        return doc -> {
            if (isCurrentYear) {
                // A document counts as current only when its bizDay year equals
                // DateUtils.currentYear().
                return DateUtils.currentYear() == doc.getBizDay().getYear();
            } else {
                // The interval is rebuilt from from and to for every document tested, so invalid
                // values surface when the first document is evaluated. If the lookup finds no
                // documents, no interval is ever built.
                IntervalCriteria<Date> interval = DocumentsApiHelper.validateAndBuildInterval(from, to);
                // The lower bound is inclusive, as the DateUtils method name states, so a document
                // dated exactly at from passes.
                return DateUtils.isBetweenIncludingLower(doc.getDateIncoming(), interval.getFrom(), interval.getTo());
            }
        };
    }
}
