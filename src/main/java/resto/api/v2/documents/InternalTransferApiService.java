/*
 * Exposes internal transfer documents over a JSON REST API, for reading them and for saving one.
 * Read requests run in a read-only Hibernate session, load InternalTransfer entities, and convert
 * each into an InternalTransferDto with per-item costs attached. A save goes through a transaction
 * and a store session, checks the DTO, and either returns the collected errors or builds and saves
 * a new InternalTransfer. The DTO it returns is then converted from that saved document.
 */
package resto.api.v2.documents;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ErrorCodesDto;
import resto.api.DisplayableApiException;
import resto.api.util.ApiHelper;
import resto.api.v1.document.DocumentsConverter;
import resto.api.v1.helper.EntityResolverHelper;
import resto.api.v2.closedSessions.dto.ErrorDto;
import resto.api.v2.documents.dto.DocumentStatusDto;
import resto.api.v2.documents.dto.InternalTransferDto;
import resto.api.v2.documents.dto.InternalTransferItemDto;
import resto.api.v2.entities.dto.ResultDto;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.store.InternalTransfer;
import resto.back.store.InternalTransferItem;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.revisions.RevisionDao;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;

/**
 * All endpoints are static methods under one path. Every body is wrapped in a session or
 * transaction helper, so entities are only touched inside that scope.
 */
@Path("v2/documents/internalTransfer")
@Consumes("application/json; charset=UTF-8")
@Produces("application/json; charset=UTF-8")
public class InternalTransferApiService {
    /*
    GET
     */
    @GET
    public static ResultDto<List<InternalTransferDto>> getInternalTransferDocuments(@QueryParam("dateFrom") @NotNull String from,
                                                                                    @QueryParam("dateTo") @NotNull String to,
                                                                                    @QueryParam("status") @Nullable DocumentStatusDto statusDto,
                                                                                    @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom) {
        // The date range is parsed from the raw query strings before any session is opened.
        IntervalCriteria<Date> dateInterval = ApiHelper.createIntervalCriteria(from, to);
        return HibernateSession.execReadonly(() -> {
            // The maximum exportable revision is read in the same read-only session as the
            // documents and returned beside them in the ResultDto.
            Integer revision = RestoServiceLocator.get(RevisionDao.class).getMaxExportableRevision();
            List<InternalTransferDto> result = RestoServiceLocator.get(DocumentsDao.class)
                    .getDocumentsReadOnly(InternalTransfer.class, dateInterval)
                    .stream()
                    .filter(d -> d.getRevision() > revisionFrom)
                    .filter(d -> statusDto == null || d.getStatus() == statusDto.getDocumentStatus())
                    .map(InternalTransferApiService::convert)
                    .collect(Collectors.toList());
            return ResultDto.of(result, revision);
        });
    }

    @GET
    @Path("byId")
    public static InternalTransferDto getInternalTransferDocumentById(@QueryParam("id") @NotNull UUID id) {
        return HibernateSession.execReadonly(() -> convert(EntityResolverHelper.resolveDocumentById(InternalTransfer.class, id)));
    }

    @GET
    @Path("byNumber")
    public static Collection<InternalTransferDto> getInternalTransferDocumentByNumber(@QueryParam("documentNumber") @NotNull String number) {
        // A number is not treated as unique: every matching document is returned. The cast relies
        // on the lookup being restricted to DocumentType.INTERNAL_TRANSFER.
        return HibernateSession.execReadonly(() -> RestoServiceLocator.get(DocumentsDao.class)
                .getDocumentByNumber(DocumentType.INTERNAL_TRANSFER, number)
                .stream()
                .map(doc -> (InternalTransfer) doc)
                .map(InternalTransferApiService::convert)
                .collect(Collectors.toList()));
    }

    private static InternalTransferDto convert(@NotNull InternalTransfer document) {
        // Costs are fetched for this one document and keyed by item id. An item missing from the
        // map gets a null cost.
        Map<Guid, BigDecimal> documentItemCosts = DocumentService.getDocumentsItemsCosts(Collections.singletonList(document.getId()));
        InternalTransferDto result = new InternalTransferDto(document);

        List<InternalTransferItemDto> items = document.getItems().stream()
                .map(item -> convert(item, documentItemCosts.get(item.getId())))
                .collect(Collectors.toList());
        result.setItems(items);
        return result;
    }

    private static InternalTransferItemDto convert(@NotNull InternalTransferItem documentItem, @Nullable BigDecimal documentItemCost) {
        InternalTransferItemDto result = new InternalTransferItemDto(documentItem);
        result.setCost(documentItemCost);
        return result;
    }
    /*
    POST
     */
    @POST
    public static ResultDto<InternalTransferDto> saveInternalTransfer(InternalTransferDto dto) {
        // Validation and saving both run inside the transaction and the store session template.
        // Any exception thrown during validation therefore ends the whole call.
        return RestoServiceLocator.get(EntityManager.class).callTransacted(() ->
                StoreSessionTemplate.create().exec(() -> validateAndSave(dto)));
    }

    private static ResultDto<InternalTransferDto> validateAndSave(InternalTransferDto dto) {
        // Status and document number are checked before any store, conception or item validation.
        DocumentValidationHelper.checkStatusAndDocumentNumber(dto, DocumentType.INTERNAL_TRANSFER);
        List<ErrorDto> errors = validateAndUpdateDto(dto);
        // On validation errors nothing is saved. The same DTO is returned with the errors,
        // including the item numbers that validation assigned to it.
        if (!errors.isEmpty()) {
            return new ResultDto<>(errors, dto);
        }
        InternalTransfer document = create(dto);
        DocumentService.saveOrUpdateDocument(document, null);
        // The response is converted from the saved entity, not echoed from the input, so it
        // carries item costs like the GET endpoints.
        return new ResultDto<>(convert(document));
    }

    private static List<ErrorDto> validateAndUpdateDto(InternalTransferDto dto) {
        // Identical store ids, or stores in different departments, throw at once instead of being
        // collected as ErrorDto entries. The comparison happens before either store is resolved.
        if (dto.getStoreFromId().equals(dto.getStoreToId())) {
            throw new DisplayableApiException("Store 'from' and store 'to' are the same.");
        }
        Store storeFrom = EntityResolverHelper.resolveStore(dto.getStoreFromId(), null);
        Store storeTo = EntityResolverHelper.resolveStore(dto.getStoreToId(), null);
        if (!storeFrom.getDepartment().equals(storeTo.getDepartment())) {
            throw new DisplayableApiException("Store 'from' and store 'to' are in different departments.");
        }
        List<ErrorDto> errors = new ArrayList<>();
        // The conception is optional and only checked when an id is given. An unknown id becomes a
        // collected error, not an exception.
        if (dto.getConceptionId() != null) {
            Conception conception = EntityResolverHelper.resolveConception(dto.getConceptionId(), null);
            if (conception == null) {
                errors.add(new ErrorDto(
                        String.format("Cannot find conception by id '%s'", dto.getConceptionId()),
                        ErrorCodesDto.CONCEPTION_NOT_FOUND));
            }
        }

        // An empty item list yields a single error, and no per-item or processing checks run.
        if (dto.getItems().isEmpty()) {
            errors.add(new ErrorDto("Items is not specified.", ErrorCodesDto.DOCUMENT_ITEMS_IS_NOT_SPECIFIED));
        } else {
            for (int i = 0; i < dto.getItems().size(); i++) {
                InternalTransferItemDto itemDto = dto.getItems().get(i);
                // Item numbers are overwritten with their 1-based list position, so the third item
                // gets num 3 whatever the client sent. These numbers appear in error messages and
                // become the saved item numbers in create.
                itemDto.setNum(i + 1);
                errors.addAll(validateDocumentItemDto(itemDto));
            }
            // Only documents requested as PROCESSED get the extra check over the whole item list,
            // added after all per-item errors.
            if (dto.getStatus() == DocumentStatusDto.PROCESSED) {
                errors.addAll(DocumentValidationHelper.mayProcessDocument(dto.getItems()));
            }
        }
        return errors;
    }

    private static List<ErrorDto> validateDocumentItemDto(InternalTransferItemDto dto) {
        List<ErrorDto> errors = new ArrayList<>();
        // An unknown product id yields PRODUCT_MISSED for that position. Product type and
        // container checks run only when the product exists.
        Product product = EntityResolverHelper.getEntityById(Product.class, dto.getProductId());
        if (product == null) {
            errors.add(new ErrorDto(
                    String.format("Product is not specified in position %d.", dto.getNum()),
                    ErrorCodesDto.PRODUCT_MISSED));
        } else {
            errors.addAll(DocumentValidationHelper.validateProductType(product, dto.getNum()));
            errors.addAll(DocumentValidationHelper.validateContainer(product, dto.getContainerId(), dto.getNum()));
        }
        return errors;
    }

    private static InternalTransfer create(InternalTransferDto dto) {
        // Called only after validation found no errors. Both stores are resolved again here rather
        // than reused from validation.
        Date dateIncoming = DateUtils.toDate(dto.getDateIncoming());
        Store storeFrom = EntityResolverHelper.resolveStore(dto.getStoreFromId(), null);
        Store storeTo = EntityResolverHelper.resolveStore(dto.getStoreToId(), null);
        InternalTransfer result = new InternalTransfer(dateIncoming, dto.getDocumentNumber(), storeFrom, storeTo);
        DocumentsConverter.fillAbstractDocument(result, dto);
        // Items are added in DTO order, carrying the numbers assigned during validation.
        dto.getItems().forEach(item -> result.addItem(create(item, result)));
        return result;
    }

    private static InternalTransferItem create(InternalTransferItemDto dto, InternalTransfer document) {
        Product product = EntityResolverHelper.resolveProduct(dto.getProductId(), null, false);
        // The amount is always recorded in the product's main unit.
        MeasureUnit amountUnit = product.getMainUnit();
        // A missing container id stays null; otherwise the UUID is converted to a Guid.
        Guid containerId = dto.getContainerId() == null ? null : Guid.fromUUID(dto.getContainerId());
        return new InternalTransferItem(document, dto.getNum(), product, dto.getAmount(), amountUnit, containerId);
    }
}
