/*
 * Serves write-off documents over a JSON REST interface: it lists them by date range, revision and
 * status, finds them by id or number, and creates them. Every read runs inside a read-only
 * Hibernate session and goes through convert, which attaches per-item costs to the DTOs. A save
 * runs validateAndSave inside a transaction and a store session. That method collects every
 * validation error first, and only when there are none does it build the entity with create and
 * persist it. Validation numbers the DTO items, and create later reads those numbers, so
 * validation must run before create.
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
import resto.api.util.ApiHelper;
import resto.api.v1.document.DocumentsConverter;
import resto.api.v1.helper.EntityResolverHelper;
import resto.api.v2.closedSessions.dto.ErrorDto;
import resto.api.v2.documents.dto.DocumentStatusDto;
import resto.api.v2.documents.dto.WriteoffDocumentDto;
import resto.api.v2.documents.dto.WriteoffDocumentItemDto;
import resto.api.v2.entities.dto.ResultDto;
import resto.back.accounting.Account;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeConstants;
import resto.back.store.Store;
import resto.back.store.WriteoffDocument;
import resto.back.store.WriteoffDocumentItem;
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
 * All endpoints are static and keep no state between calls. Each read or write opens its own
 * session or transaction.
 */
@Path("v2/documents/writeoff")
@Consumes("application/json; charset=UTF-8")
@Produces("application/json; charset=UTF-8")
public class WriteoffDocumentApiService {
    /**
     * A document passes only if its revision is strictly greater than revisionFrom. For example,
     * revisionFrom 10 drops a document at revision 10 and keeps one at 11. A null status applies
     * no status filter.
     */
    @GET
    public static ResultDto<List<WriteoffDocumentDto>> getWriteoffDocuments(
            @QueryParam("dateFrom") @NotNull String from,
            @QueryParam("dateTo") @NotNull String to,
            @QueryParam("status") @Nullable DocumentStatusDto statusDto,
            @QueryParam("revisionFrom") @DefaultValue("-1") int revisionFrom) {

        IntervalCriteria<Date> dateInterval = ApiHelper.createIntervalCriteria(from, to);
        return HibernateSession.execReadonly(() -> {
            // The revision is read inside the same read-only session as the documents and returned
            // next to the list.
            Integer revision = RestoServiceLocator.get(RevisionDao.class).getMaxExportableRevision();

            List<WriteoffDocumentDto> result =
                    RestoServiceLocator.get(DocumentsDao.class).getDocumentsReadOnly(WriteoffDocument.class, dateInterval)
                            .stream()
                            .filter(d -> d.getRevision() > revisionFrom)
                            .filter(d -> statusDto == null || d.getStatus() == statusDto.getDocumentStatus())
                            .map(WriteoffDocumentApiService::convert)
                            .collect(Collectors.toList());
            return ResultDto.of(result, revision);
        });
    }

    @GET
    @Path("byId")
    public static WriteoffDocumentDto getInternalTransferDocumentById(@QueryParam("id") @NotNull UUID id) {
        return HibernateSession.execReadonly(
                () -> convert(
                        EntityResolverHelper.resolveDocumentById(WriteoffDocument.class, id)
                )

        );
    }

    @GET
    @Path("byNumber")
    public static Collection<WriteoffDocumentDto>
    getInternalTransferDocumentByNumber(@QueryParam("documentNumber") @NotNull String number) {
        return HibernateSession.execReadonly(
                () -> RestoServiceLocator.get(DocumentsDao.class).getDocumentByNumber(DocumentType.WRITEOFF_DOCUMENT, number)
                        .stream().map(doc -> (WriteoffDocument) doc)
                        .map(WriteoffDocumentApiService::convert)
                        .collect(Collectors.toList())
        );
    }

    private static WriteoffDocumentDto convert(@NotNull WriteoffDocument document) {
        // Costs are fetched for this one document's id. An item with no entry in the map gets a
        // null cost in its DTO.
        Map<Guid, BigDecimal> documentItemCosts = DocumentService.getDocumentsItemsCosts(Collections.singletonList(document.getId()));

        WriteoffDocumentDto result = new WriteoffDocumentDto(document);
        List<WriteoffDocumentItemDto> items = document.getItems().stream()
                .map(item -> convert(item, documentItemCosts.get(item.getId())))
                .collect(Collectors.toList());
        result.setItems(items);
        return result;
    }

    private static WriteoffDocumentItemDto convert(@NotNull WriteoffDocumentItem documentItem, @Nullable BigDecimal documentItemCost) {
        WriteoffDocumentItemDto result = new WriteoffDocumentItemDto(documentItem);
        result.setCost(documentItemCost);
        return result;
    }

    /**
     * Validation and save run inside a store session template, and that runs inside a transaction
     * from the entity manager. A validation failure comes back as errors in the result rather than
     * as an exception.
     */
    @POST
    public static ResultDto<WriteoffDocumentDto> saveWriteoffDocument(WriteoffDocumentDto dto) {
        return RestoServiceLocator.get(EntityManager.class).callTransacted(() ->
                StoreSessionTemplate.create()
                        .exec(() -> validateAndSave(dto))
        );
    }

    private static ResultDto<WriteoffDocumentDto> validateAndSave(WriteoffDocumentDto dto) {
        DocumentValidationHelper.checkStatusAndDocumentNumber(dto, DocumentType.WRITEOFF_DOCUMENT);
        List<ErrorDto> errors = validateAndUpdateDto(dto);
        if (!errors.isEmpty()) {
            // The returned DTO has already been changed by validation, because its items now carry
            // position numbers. Nothing is created or saved on this path.
            return new ResultDto<>(errors, dto);
        }
        WriteoffDocument document = create(dto);
        DocumentService.saveOrUpdateDocument(document, null);
        // The response is built from the new entity, not from the request, so it includes the
        // generated document number and the computed item costs.
        return new ResultDto<>(convert(document));
    }

    /**
     * Does not stop at the first problem: it gathers every error so the caller can report them all
     * at once.
     */
    private static List<ErrorDto> validateAndUpdateDto(WriteoffDocumentDto dto) {
        List<ErrorDto> errors = new ArrayList<>();
        // A conception is optional and is checked only when an id is given, while the account and
        // store are always required.
        if (dto.getConceptionId() != null) {
            Conception conception = EntityResolverHelper.resolveConception(dto.getConceptionId(), null);
            if (conception == null) {
                errors.add(new ErrorDto(String.format("Cannot find conception by id '%s'", dto.getConceptionId()),
                        ErrorCodesDto.CONCEPTION_NOT_FOUND));
            }
        }

        Account account = EntityResolverHelper.getEntityById(Account.class, dto.getAccountId());
        if (account == null) {
            errors.add(new ErrorDto("Cannot find account.", ErrorCodesDto.ACCOUNT_NOT_FOUND));
        }

        Store store = EntityResolverHelper.getEntityById(Store.class, dto.getStoreId());
        if (store == null) {
            errors.add(new ErrorDto("Cannot find store.", ErrorCodesDto.STORE_NOT_FOUND));
        }

        if (dto.getItems().isEmpty()) {
            errors.add(new ErrorDto("Items is not specified.", ErrorCodesDto.DOCUMENT_ITEMS_IS_NOT_SPECIFIED));
        } else {
            // Items are numbered from 1 in list order, so the first item gets num 1. These numbers
            // appear in item error messages and become the item numbers in create.
            for (int i = 0; i < dto.getItems().size(); i++) {
                WriteoffDocumentItemDto itemDto = dto.getItems().get(i);
                itemDto.setNum(i + 1);
                errors.addAll(validateDocumentItemDto(itemDto));
            }
            // Documents saved as processed get an extra check on their items. Drafts skip it.
            if (dto.getStatus() == DocumentStatusDto.PROCESSED) {
                errors.addAll(DocumentValidationHelper.mayProcessDocument(dto.getItems()));
            }
        }
        return errors;
    }

    private static List<ErrorDto> validateDocumentItemDto(WriteoffDocumentItemDto dto) {
        List<ErrorDto> errors = new ArrayList<>();
        Product product = EntityResolverHelper.getEntityById(Product.class, dto.getProductId());
        // When the product cannot be found, its type, size and container checks are skipped,
        // because each of them needs the product.
        if (product == null) {
            errors.add(new ErrorDto(String.format("Product is not specified in position %d.", dto.getNum()),
                    ErrorCodesDto.PRODUCT_MISSED));
        } else {
            errors.addAll(DocumentValidationHelper.validateProductType(product, dto.getNum()));
            errors.addAll(DocumentValidationHelper.validateProductSize(product, dto.getProductSizeId(), dto.getNum()));
            errors.addAll(DocumentValidationHelper.validateContainer(product, dto.getContainerId(), dto.getNum()));
        }
        return errors;
    }

    private static WriteoffDocument create(WriteoffDocumentDto dto) {
        // Relies on validateAndUpdateDto having passed, so the store, account and products are
        // expected to resolve.
        Date dateIncoming = DateUtils.toDate(dto.getDateIncoming());
        Store store = EntityResolverHelper.resolveStore(dto.getStoreId(), null);
        Account account = EntityResolverHelper.resolveCachedEntity(Account.class, dto.getAccountId());

        WriteoffDocument result = new WriteoffDocument(dto.getDocumentNumber(), dateIncoming, store, account);
        DocumentsConverter.fillAbstractDocument(result, dto);
        // The number is generated only after fillAbstractDocument has run, so the generator sees
        // the filled document. A number supplied in the request is kept as given.
        if (result.getDocumentNumber().isEmpty()) {
            result.setDocumentNumber(RestoServiceLocator.get(DocumentNumberManager.class).generateNew(result));
        }
        // Items are added in request order and use the numbers assigned during validation.
        dto.getItems().forEach(item -> result.addItem(create(item, result)));

        return result;
    }

    private static WriteoffDocumentItem create(WriteoffDocumentItemDto dto, WriteoffDocument document) {
        Product product = EntityResolverHelper.resolveProduct(dto.getProductId(), null, false);
        ProductSize productSize = dto.getProductSizeId() == null ? null :
                EntityResolverHelper.resolveCachedEntity(ProductSize.class, dto.getProductSizeId());

        BigDecimal amount = dto.getAmount();
        BigDecimal amountFactor;
        // Without a chosen size, or when the product has no size factors, the default factor is
        // used. Otherwise the factor is looked up for the size, and that lookup also takes the
        // amount.
        if (productSize == null || product.getProductSizeFactors() == null) {
            amountFactor = ProductSizeConstants.DEFAULT_AMOUNT_FACTOR;
        } else {
            amountFactor = product.getProductSizeFactors().getFactor(productSize, amount);
        }
        Guid containerId = dto.getContainerId() == null ? null : Guid.fromUUID(dto.getContainerId());

        // The item is always stored in the product's main unit, and the container id is carried
        // over as a Guid, or null when none was given.
        return new WriteoffDocumentItem(document, dto.getNum(), product, productSize, amountFactor, amount,
                product.getMainUnit(), containerId);
    }
}
