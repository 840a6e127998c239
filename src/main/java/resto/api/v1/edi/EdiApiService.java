/*
 * Exposes REST endpoints under edi/{senderId}, where the path GUID picks the EDI system whose
 * order documents are listed, created, updated, registered, unregistered, sent and acknowledged,
 * and which receives order responses and invoices against existing orders. Each endpoint resolves
 * the EDI system or the target documents, checks document and EDI statuses, makes its changes
 * inside EntityManager.runTransacted, and turns the results into DTOs through
 * EdiApiOrderAssembler. Lookups by order number and date go through findEdiOrderDocuments, which
 * loads every order in the business-day range the identifiers span and then filters in memory.
 * Register moves documents to PROCESSED, unregister moves them back to NEW, and send needs EDI
 * status PROCESSED.
 */
package resto.api.v1.edi;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.api.DisplayableApiException;
import resto.api.v1.document.DocumentsApiHelper;
import resto.api.v1.edi.assemble.EdiApiOrderAssembler;
import resto.api.v1.edi.assemble.EdiOrderDocumentAssembler;
import resto.api.v1.edi.dto.ContractorDto;
import resto.api.v1.edi.dto.DocumentIdentifierDto;
import resto.api.v1.edi.dto.EdiMessageDto;
import resto.api.v1.edi.dto.InvoiceDto;
import resto.api.v1.edi.dto.OrderCreationOrUpdateResultDto;
import resto.api.v1.edi.dto.OrderDto;
import resto.api.v1.edi.dto.OrderResponseDto;
import resto.api.v1.edi.dto.OrderStatusDto;
import resto.api.v1.edi.dto.WarningsDto;
import resto.api.v1.edi.process.EdiApiDtoParsersHelper;
import resto.api.v1.edi.process.EdiApiInvoiceProcessor;
import resto.api.v1.edi.process.EdiApiOrderProcessor;
import resto.api.v1.edi.process.EdiApiOrderResponseProcessor;
import resto.api.v1.helper.EntityResolverHelper;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentsDao;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.edi.documents.EdiDocumentEventsHelper;
import resto.edi.documents.EdiDocumentIdentifier;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.EdiOrderItem;
import resto.edi.documents.EdiOrderStatus;
import resto.edi.documents.dao.EdiDocumentsDao;
import resto.edi.service.EdiApiProcessing;
import resto.edi.service.EdiService;
import resto.edi.systems.EdiSystem;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Every resource method is static, and the class keeps no state besides the logger, so each
 * request is handled independently of the others.
 */
@SuppressWarnings("unused")
@Path("edi/{senderId}")
public class EdiApiService {

    /**
     * Used only by getOrdersBySeller, to record orders that failed to assemble.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Returns the outgoing order messages for one seller, built from the optional gln, inn, kpp
     * and name query parameters. All parameters may be absent, and each is passed on as it
     * arrives. Orders are assembled one by one inside a single transaction, so the response can be
     * partial or empty.
     */
    @GET
    @Produces({"application/xml", "application/json"})
    @Path("orders/bySeller")
    public static List<EdiMessageDto> getOrdersBySeller(@PathParam("senderId") final @NotNull Guid ediSystemId,
                                                        @QueryParam("gln") final @Nullable String sellerGln,
                                                        @QueryParam("inn") final @Nullable String sellerInn,
                                                        @QueryParam("kpp") final @Nullable String sellerKpp,
                                                        @QueryParam("name") final @Nullable String sellerName) {
        final EdiDocumentsDao ediDocumentsDao = RestoServiceLocator.get(EdiDocumentsDao.class);
        final EdiSystem ediSystem = EntityResolverHelper.resolveEdiSystem(ediSystemId);
        final ContractorDto seller = new ContractorDto();
        seller.setGln(sellerGln);
        seller.setInn(sellerInn);
        seller.setKpp(sellerKpp);
        seller.setName(sellerName);
        // The four seller fields become a User here, outside the transaction, so a conversion
        // failure ends the request before any document is read.
        final User sellerUser = EdiApiDtoParsersHelper.toUser("seller", seller);
        // The list is declared outside the lambda and filled inside it, because the lambda can
        // capture only effectively final references.
        final List<EdiMessageDto> messagesToSend = Lists.newArrayList();
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            List<EdiOrderDocument> orders = ediDocumentsDao.getOrdersToSend(ediSystem, sellerUser);
            for (EdiOrderDocument order : orders) {
                try {
                    messagesToSend.add(EdiApiOrderAssembler.assembleOrderMessage(order));
                }
                catch (Exception e) {
                    // A failure to assemble one order is logged and skipped, so the other orders
                    // are still returned.
                    LOG.warn.format(e, "Failed to assemble edi order: %s", order);
                    // Besides the log entry, an error event is fired against the order itself,
                    // with the exception message, so the failure is recorded on that document.
                    EdiDocumentEventsHelper.fireEdiDocumentError(order, e.getMessage());
                }
            }
        });
        return messagesToSend;
    }

    /**
     * Lists orders of this EDI system whose business day falls in the optional from..to range.
     * Orders must also have a revision greater than revisionFrom and a status other than DELETED.
     * With the default revisionFrom of -1, any document with revision 0 or more passes that
     * filter.
     */
    @GET
    @Produces({"application/xml", "application/json"})
    @Path("orders/list")
    public static List<OrderDto> getAllOrders(@PathParam("senderId") final @NotNull Guid ediSystemId,
                                              @QueryParam("from") final @Nullable String from,
                                              @QueryParam("to") final @Nullable String to,
                                              @DefaultValue("-1") @QueryParam("revisionFrom") final int revisionFrom) {
        // A missing bound widens the range to DateUtils.MIN_DATE or MAX_DATE, so omitting both
        // selects every business day.
        final Date dateFrom = from == null ? DateUtils.MIN_DATE : DateUtils.parseXsDate(from);
        final Date dateTo = to == null ? DateUtils.MAX_DATE : DateUtils.parseXsDate(to);
        // Turns the two calendar dates into a criterion over business days, which is what the
        // documents DAO filters by.
        final IntervalCriteria<Date> dateCriteria = DateUtils.getBizDaysCriteria(dateFrom, dateTo);
        final DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
        // Loads read-only documents of every EDI system for the range; the system, revision and
        // status filters below run in memory.
        final Collection<EdiOrderDocument> documents = HibernateSession.exec(() -> documentsDao.getDocumentsReadOnly(EdiOrderDocument.class, dateCriteria));
        return documents.stream()
                .filter(doc -> doc.getRevision() > revisionFrom)
                .filter(doc -> doc.getStatus() != DocumentStatus.DELETED) // FIXME: почему, собственно? как тогда удалять заказы?
                .filter(doc -> doc.getEdiSystem().getId().equals(ediSystemId))
                .map(EdiApiOrderAssembler::assembleOrder)
                .collect(Collectors.toList());
    }

    /**
     * Creates a new order from the DTO and returns the stored order together with any warnings
     * collected while assembling it.
     */
    @POST
    @Path("orders/create")
    @Consumes({"application/xml", "application/json"})
    @Produces({"application/xml", "application/json"})
    public static OrderCreationOrUpdateResultDto createNewOrder(@PathParam("senderId") final @NotNull Guid ediSystemId,
                                                                final @NotNull OrderDto order) {
        final WarningsDto warningsDto = new WarningsDto();
        // Warnings found while turning the DTO into a document go into warningsDto and are
        // returned to the caller instead of causing a failure.
        final EdiOrderDocument orderDocument = EdiOrderDocumentAssembler.assembleEdiOrderDocument(order, ediSystemId, warningsDto);
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        entityManager.runTransacted(() -> {
            // Saving with status NEW, fixing the number and assigning the EDI id happen in one
            // transaction, so they are committed together.
            DocumentsApiHelper.saveAndFixDocumentNumber(orderDocument, DocumentStatus.NEW);
            EdiApiProcessing.newEdiId(orderDocument);
        });
        // Reloads the document by id after the transaction so the returned DTO reflects what was
        // persisted.
        final EdiOrderDocument ediOrderDocument = entityManager.getStrict(EdiOrderDocument.class, orderDocument.getId());
        // A result is returned if the document is an EDI document, or if its EDI status is CREATED
        // or PROCESSED; in any other case a displayable exception is thrown.
        if (ediOrderDocument.isEdiDocument() || ediOrderDocument.getEdiStatus() == EdiOrderStatus.CREATED ||
                ediOrderDocument.getEdiStatus() == EdiOrderStatus.PROCESSED) {
            final OrderDto savedOrderDto = EdiApiOrderAssembler.assembleOrder(ediOrderDocument);
            final OrderCreationOrUpdateResultDto resultDto = new OrderCreationOrUpdateResultDto();
            resultDto.setWarnings(warningsDto);
            resultDto.setOrder(savedOrderDto);
            return resultDto;
        }
        throw new DisplayableApiException(
                String.format("Order must be ediDocument to assemble order: %s", order));
    }

    /**
     * Replaces the delivery date, comment and items of one existing order, found by the number and
     * date in the DTO, and returns the saved order with the assembly warnings.
     */
    @PUT
    @Path("orders/update")
    @Consumes({"application/xml", "application/json"})
    @Produces({"application/xml", "application/json"})
    public static OrderCreationOrUpdateResultDto updateOrder(@PathParam("senderId") final @NotNull Guid ediSystemId,
                                                             final @NotNull OrderDto order) {
        // Find the document corresponding to the order.
        final Collection<EdiOrderDocument> ediOrderDocuments = findEdiOrderDocuments(ediSystemId, Arrays.asList(order));
        // Both zero and several matches are rejected. Several can occur because matching uses the
        // number plus a day window across all document statuses.
        if (ediOrderDocuments.size() != 1)
            throw RestoException.format("Expected to find one and only one EDI order document, however %d actually found for order %s", ediOrderDocuments.size(), order);
        final EdiOrderDocument targetEdiOrderDocument = ediOrderDocuments.iterator().next();
        // Only orders whose EDI status is CREATED or PROCESSED may be changed. The check runs
        // before the DTO is assembled, so a rejected order produces no warnings.
        if (targetEdiOrderDocument.getEdiStatus() != EdiOrderStatus.CREATED && targetEdiOrderDocument.getEdiStatus() != EdiOrderStatus.PROCESSED)
            throw RestoException.format("Unable to update an order having %s EDI status", targetEdiOrderDocument.getEdiStatus());

        // Assemble the modifications document.
        final WarningsDto warningsDto = new WarningsDto();
        // This document is never saved itself; it only serves as the source of the delivery date,
        // comment and items copied below.
        final EdiOrderDocument sourceEdiOrderDocument = EdiOrderDocumentAssembler.assembleEdiOrderDocument(order, ediSystemId, warningsDto);

        // Save modifications in the scope of a transaction.
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // Works as a mutable holder so the document reloaded inside the transaction lambda can be
        // read after it.
        final AtomicReference<EdiOrderDocument> savedEdiOrderDocument = new AtomicReference<>();
        entityManager.runTransacted(() -> {
            // updating() is called on the target before any of its fields are changed.
            targetEdiOrderDocument.updating();
            targetEdiOrderDocument.setDeliveryDate(sourceEdiOrderDocument.getDeliveryDate());
            targetEdiOrderDocument.setComment(sourceEdiOrderDocument.getComment());
            // All existing items are removed before the new ones are added, so items missing from
            // the DTO are dropped rather than kept.
            targetEdiOrderDocument.clearItems();
            for (final EdiOrderItem sourceItem : sourceEdiOrderDocument.getItems()) {
                // Each item is re-pointed to the target before adding, so it no longer refers to
                // the unsaved source document.
                sourceItem.setEdiOrder(targetEdiOrderDocument);
                targetEdiOrderDocument.addItem(sourceItem);
            }
            // Saves the modified target; the second argument is passed as null.
            DocumentService.saveOrUpdateDocument(targetEdiOrderDocument, null);
            // Reloaded inside the same transaction, so the result built below reflects the saved
            // state.
            savedEdiOrderDocument.set(entityManager.get(EdiOrderDocument.class, targetEdiOrderDocument.getId()));
        });

        // Assemble the result.
        final OrderDto savedOrderDto = EdiApiOrderAssembler.assembleOrder(savedEdiOrderDocument.get());
        final OrderCreationOrUpdateResultDto resultDto = new OrderCreationOrUpdateResultDto();
        resultDto.setWarnings(warningsDto);
        resultDto.setOrder(savedOrderDto);
        return resultDto;
    }

    /**
     * Registers the identified orders by setting their document status to PROCESSED, and returns
     * the orders as saved.
     */
    @PUT
    @Consumes({"application/xml", "application/json"})
    @Produces({"application/xml", "application/json"})
    @Path("orders/register")
    public static List<OrderDto> processEdiOrders(@PathParam("senderId") final @NotNull Guid ediSystemId,
                                                  final @NotNull List<DocumentIdentifierDto> documentIdentifiers) {

        // Find the queried documents.
        final Collection<EdiOrderDocument> ediOrderDocuments = findEdiOrderDocuments(ediSystemId, documentIdentifiers, DocumentStatus.NEW, DocumentStatus.PROCESSED);
        // When nothing matches, an empty list is returned without error and nothing is saved.
        if (ediOrderDocuments.isEmpty())
            return Collections.emptyList();

        // Ensure that the documents are acceptable for registering.
        final Set<DocumentStatus> docStatuses = Sets.newHashSet(DocumentStatus.NEW, DocumentStatus.PROCESSED);
        // Every matched document needs one of these document statuses and one of these EDI
        // statuses. For example, a NEW document with EDI status CREATED passes, while one whose
        // EDI status is outside the set is listed in the error.
        final Set<EdiOrderStatus> ediOrderStatuses = Sets.newHashSet(EdiOrderStatus.CREATED, EdiOrderStatus.PROCESSED);
        final List<EdiOrderDocument> docsThatCantBeUnprocessed = ediOrderDocuments.stream()
                .filter(doc -> !docStatuses.contains(doc.getStatus()) || !ediOrderStatuses.contains(doc.getEdiStatus()))
                .collect(Collectors.toList());
        // The batch is all-or-nothing: one unacceptable document aborts the request before any
        // status changes. Each rejected document is reported as its number, incoming date and EDI
        // status, and the reports are joined by ", ".
        if (!docsThatCantBeUnprocessed.isEmpty())
            throw new DisplayableApiException(String.format("Unable to register the following documents: %s",
                    StringUtils.join(docsThatCantBeUnprocessed.stream()
                            .map(doc -> String.format("%s %s %s", doc.getDocumentNumber(), doc.getDateIncoming(), doc.getEdiStatus()))
                            .collect(Collectors.toList()), ", ")));

        // Register the documents.
        return saveDocumentsWithStatus(ediOrderDocuments, DocumentStatus.PROCESSED);
    }

    /**
     * Undoes registration by setting the identified orders back to document status NEW, and
     * returns them as saved.
     */
    @PUT
    @Consumes({"application/xml", "application/json"})
    @Produces({"application/xml", "application/json"})
    @Path("orders/unregister")
    public static List<OrderDto> undoProcessOrders(@PathParam("senderId") final @NotNull Guid ediSystemId,
                                                   final @NotNull List<DocumentIdentifierDto> documentIdentifiers) {

        // Find the queried documents.
        final Collection<EdiOrderDocument> ediOrderDocuments = findEdiOrderDocuments(ediSystemId, documentIdentifiers);
        // When no identifiers match, an empty list is returned and nothing is changed.
        if (ediOrderDocuments.isEmpty())
            return Collections.emptyList();

        // Ensure that the documents are acceptable for undoing processing.
        final List<EdiOrderDocument> docsThatCantBeUnprocessed = ediOrderDocuments.stream()
                .filter(doc -> doc.getStatus() != DocumentStatus.PROCESSED || doc.getEdiStatus() != EdiOrderStatus.PROCESSED)
                .collect(Collectors.toList());
        // Both the document status and the EDI status must be PROCESSED. Any other combination
        // aborts the whole batch before anything is saved.
        if (!docsThatCantBeUnprocessed.isEmpty())
            throw new DisplayableApiException(String.format("Unable to unregister the following documents: %s",
                    StringUtils.join(docsThatCantBeUnprocessed.stream()
                            .map(doc -> String.format("%s %s %s", doc.getDocumentNumber(), doc.getDateIncoming(), doc.getEdiStatus()))
                            .collect(Collectors.toList()), ", ")));

        // Undo processing of the documents.
        return saveDocumentsWithStatus(ediOrderDocuments, DocumentStatus.NEW);
    }

    /**
     * Sends the identified orders through EdiService and returns them as assembled after sending.
     */
    @PUT
    @Consumes({"application/xml", "application/json"})
    @Produces({"application/xml", "application/json"})
    @Path("orders/send")
    public static List<OrderDto> sendEdiOrders(@PathParam("senderId") final @NotNull Guid ediSystemId,
                                               final @NotNull List<DocumentIdentifierDto> documentIdentifiers) {

        // Find the queried documents.
        final Collection<EdiOrderDocument> ediOrderDocuments = findEdiOrderDocuments(ediSystemId, documentIdentifiers);

        // Ensure the documents are acceptable for sending.
        final List<EdiOrderDocument> docsThatCantBeSent = ediOrderDocuments.stream()
                .filter(doc -> doc.getEdiStatus() != EdiOrderStatus.PROCESSED)
                .collect(Collectors.toList());
        // Every matched document must have EDI status PROCESSED, whatever its document status; one
        // exception blocks the whole batch.
        if (!docsThatCantBeSent.isEmpty())
            throw new DisplayableApiException(String.format("Unable to send the following documents: %s",
                    StringUtils.join(docsThatCantBeSent.stream()
                            .map(doc -> String.format("%s %s %s", doc.getDocumentNumber(), doc.getDateIncoming(), doc.getEdiStatus()))
                            .collect(Collectors.toList()), ", ")));

        // Send the documents in the scope of a single transaction.
        final List<OrderDto> sentOrderDtos = new ArrayList<>(ediOrderDocuments.size());
        // Each DTO is assembled after sendOrders, inside the same transaction, so it reflects the
        // state the send left behind.
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            EdiService.sendOrders(ediOrderDocuments);
            for (EdiOrderDocument doc : ediOrderDocuments) {
                sentOrderDtos.add(EdiApiOrderAssembler.assembleOrder(doc));
            }
        });
        return sentOrderDtos;
    }

    /**
     * Applies an acknowledgement to one order found by its number and xs date. The status
     * parameter defaults to "original", and only the original and canceled statuses are handled.
     */
    @PUT
    @Path("orders/ack")
    public static void ackEdiOrder(@PathParam("senderId") final @NotNull Guid ediSystemId,
                                   @QueryParam("number") final @NotNull String documentNumber,
                                   @QueryParam("date") final @NotNull String documentDate,
                                   @DefaultValue("original") @QueryParam("status") final @NotNull String orderStatusDtoValue) {
        final EdiDocumentsDao ediDocumentsDao = RestoServiceLocator.get(EdiDocumentsDao.class);
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final EdiSystem ediSystem = EntityResolverHelper.resolveEdiSystem(ediSystemId);

        // The annotations do not stop a missing query parameter from arriving as null;
        // StringUtils.isEmpty rejects both null and "".
        if (StringUtils.isEmpty(documentNumber)) {
            throw new DisplayableApiException("Order number must specified");
        }
        if (StringUtils.isEmpty(documentDate)) {
            throw new DisplayableApiException("Document date must specified");
        }
        final EdiDocumentIdentifier orderIdentifier = new EdiDocumentIdentifier(documentNumber, DateUtils.parseXsDate(documentDate));
        // The lookup uses the EDI system and the number and date identifier, and it runs outside
        // the transaction below.
        final EdiOrderDocument order = ediDocumentsDao.getEdiOrder(ediSystem, orderIdentifier);
        // An unknown order is reported through a displayable exception, before any transaction is
        // opened.
        if (order == null) {
            throw new DisplayableApiException(String.format("No such order: %s", orderIdentifier.format()));
        }

        entityManager.runTransacted(() -> {
            // The status string is parsed inside the transaction, so an unsupported value is only
            // detected after the order has been found.
            final OrderStatusDto orderStatusDto = OrderStatusDto.fromValue(orderStatusDtoValue);
            // ORIGINAL and CANCELED each go to their own processor; any other parsed value throws.
            switch (orderStatusDto) {
                case ORIGINAL:
                    EdiApiOrderProcessor.processOrderOriginalAck(order);
                    return;
                case CANCELED:
                    EdiApiOrderProcessor.processOrderCancelAck(order);
                    return;
                default:
                    throw RestoException.format("Order status not implemented: %s", orderStatusDto);
            }
        });
    }

    /**
     * Applies an incoming order response to the order it names in ordersp.originOrder.
     */
    @PUT
    @Path("response")
    @Consumes({"application/xml", "application/json"})
    public static void processOrderResponse(@PathParam("senderId") final @NotNull Guid ediSystemId,
                                            final @NotNull EdiMessageDto orderMessageDto) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final EdiDocumentsDao ediDocumentsDao = RestoServiceLocator.get(EdiDocumentsDao.class);
        final EdiSystem ediSystem = EntityResolverHelper.resolveEdiSystem(ediSystemId);
        // checkNotNull is given the field path, so the error it raises can name the missing part
        // of the message.
        final OrderResponseDto orderResponseDto = EdiApiDtoParsersHelper.checkNotNull("ordersp", orderMessageDto.getOrdersp());
        final String orderIdentifierField = "ordersp.originOrder";
        final DocumentIdentifierDto orderIdentifierDto = EdiApiDtoParsersHelper.checkNotNull(orderIdentifierField, orderResponseDto.getOriginOrder());
        // The same field path is passed again so that a failure to convert the identifier also
        // names the field.
        final EdiDocumentIdentifier orderIdentifier = EdiApiDtoParsersHelper.toEdiDocumentIdentifier(orderIdentifierField, orderIdentifierDto);
        final EdiOrderDocument order = ediDocumentsDao.getEdiOrder(ediSystem, orderIdentifier);
        // An unknown order is rejected before any transaction is opened.
        if (order == null) {
            throw new DisplayableApiException(String.format("Failed to find order: %s", orderIdentifier.format()));
        }
        // Processing the response is the only step that runs in a transaction; everything before
        // it only reads.
        entityManager.runTransacted(() -> EdiApiOrderResponseProcessor.processOrderResponse(order, orderResponseDto));
    }

    /**
     * Applies an incoming invoice to the order it names in invoice.originOrder, following the same
     * steps as processOrderResponse.
     */
    @PUT
    @Path("invoice")
    @Consumes({"application/xml", "application/json"})
    public static void processInvoice(@PathParam("senderId") final @NotNull Guid ediSystemId,
                                      final @NotNull EdiMessageDto invoiceMessageDto) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final EdiDocumentsDao ediDocumentsDao = RestoServiceLocator.get(EdiDocumentsDao.class);
        final EdiSystem ediSystem = EntityResolverHelper.resolveEdiSystem(ediSystemId);
        // The invoice part of the message is required; its absence is reported under the field
        // name "invoice".
        final InvoiceDto invoiceDto = EdiApiDtoParsersHelper.checkNotNull("invoice", invoiceMessageDto.getInvoice());
        final String orderIdentifierField = "invoice.originOrder";
        final DocumentIdentifierDto orderIdentifierDto = EdiApiDtoParsersHelper.checkNotNull(orderIdentifierField, invoiceDto.getOriginOrder());
        final EdiDocumentIdentifier orderIdentifier = EdiApiDtoParsersHelper.toEdiDocumentIdentifier(orderIdentifierField, orderIdentifierDto);
        final EdiOrderDocument order = ediDocumentsDao.getEdiOrder(ediSystem, orderIdentifier);
        if (order == null) {
            throw new DisplayableApiException(String.format("Failed to find order: %s", orderIdentifier.format()));
        }
        // The invoice is processed for the found order inside a single transaction.
        entityManager.runTransacted(() -> EdiApiInvoiceProcessor.processInvoice(order, invoiceDto));
    }

    /**
     * Finds this EDI system's order documents that match the given number and date identifiers,
     * optionally limited to the given document statuses. For example, identifiers dated on days D1
     * and D3 load every order from D1 to D3 and then keep those whose number matches an identifier
     * and whose incoming date falls on that identifier's day.
     */
    @NotNull
    public static Collection<EdiOrderDocument> findEdiOrderDocuments(@NotNull Guid ediSystemId,
                                                                     @NotNull List<DocumentIdentifierDto> documentIdentifiers,
                                                                     @NotNull DocumentStatus... documentStatuses) {
        // Compute the temporal interval spanned by the documents.
        final AtomicReference<Date> minDate = new AtomicReference<>(DateUtils.MAX_DATE);
        final AtomicReference<Date> maxDate = new AtomicReference<>(DateUtils.MIN_DATE);
        documentIdentifiers.stream()
                .map(DocumentIdentifierDto::getDate)
                .forEach(date -> {
                    // A single pass over the identifier dates narrows both bounds.
                    if (date.before(minDate.get()))
                        minDate.set(date);
                    if (date.after(maxDate.get()))
                        maxDate.set(date);
                });
        // This can only hold when no identifiers were given, because each date widens both bounds;
        // an empty list of identifiers therefore yields an empty result.
        if (maxDate.get().before(minDate.get())) {
            return Collections.emptyList();
        }

        // Get the documents created in the computed date interval.
        final IntervalCriteria<Date> dateCriteria = DateUtils.getBizDaysCriteria(minDate.get(), maxDate.get());
        final DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
        // Loads document copies rather than read-only ones; callers such as updateOrder and
        // saveDocumentsWithStatus change and save what is returned.
        Collection<EdiOrderDocument> documents = HibernateSession.exec(() -> documentsDao.getDocumentsCopy(EdiOrderDocument.class, dateCriteria));

        // Filter the obtained set of documents down to the requested ones.
        final Set<DocumentStatus> documentStatusesSet = Sets.newHashSet(documentStatuses);
        // A document matches an identifier when the numbers are equal, through the null-tolerant
        // Objects.equals, and its incoming date lies between the start of that day, inclusive, and
        // the start of the next day, exclusive. The result is collected into a Set, so it has no
        // defined order.
        documents = documents.stream()
                .filter(doc -> documentStatuses.length == 0 || documentStatusesSet.contains(doc.getStatus()))
                .filter(doc -> doc.getEdiSystem().getId().equals(ediSystemId))
                .filter(doc -> documentIdentifiers.stream().anyMatch(
                        docId -> Objects.equals(docId.getNumber(), doc.getDocumentNumber()) &&
                                DateUtils.isAfterOrEqual(doc.getDateIncoming(), DateUtils.toStartOfTheDay(docId.getDate())) &&
                                doc.getDateIncoming().before(DateUtils.toStartOfTheNextDay(docId.getDate()))))
                .collect(Collectors.toSet());
        return documents;
    }

    /**
     * Turns each order's number and date into an identifier and delegates with no status filter,
     * so every document status matches.
     */
    @NotNull
    private static Collection<EdiOrderDocument> findEdiOrderDocuments(@NotNull Guid ediSystemId, @NotNull List<OrderDto> orders) {
        return findEdiOrderDocuments(ediSystemId, orders.stream().map(
                order -> {
                    final DocumentIdentifierDto docId = new DocumentIdentifierDto();
                    docId.setNumber(order.getNumber());
                    docId.setDate(order.getDate());
                    return docId;
                }).collect(Collectors.toList()));
    }

    /**
     * Sets the given status on each document and assembles its DTO, all inside one transaction.
     */
    private static List<OrderDto> saveDocumentsWithStatus(@NotNull Collection<EdiOrderDocument> ediOrderDocuments,
                                                          @NotNull DocumentStatus status) {
        // The result follows the iteration order of the input collection, which has no defined
        // order when the input comes from findEdiOrderDocuments.
        final List<OrderDto> result = Lists.newArrayListWithCapacity(ediOrderDocuments.size());
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            for (EdiOrderDocument doc : ediOrderDocuments) {
                DocumentService.saveDocumentWithStatus(doc, status);
                // Each DTO is assembled right after its document is saved, so it carries the new
                // status.
                result.add(EdiApiOrderAssembler.assembleOrder(doc));
            }
        });
        return result;
    }
}
