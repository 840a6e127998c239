/*
 * Serves the REST resource v2/documents/menuChange, which lists, finds and saves menu change
 * documents by converting between MenuChangeDocumentDto and TreeMenuChangeDocument. Reads run
 * inside HibernateSession.execReadonly. A save with no id creates a document. A save with an id
 * first loads the stored document outside any context, then, inside the entity manager's
 * transaction and a StoreSessionTemplate, routes by status and bizDay to a full rebuild or to a
 * dateTo-only change. Field problems are gathered as ErrorDto and returned next to the unchanged
 * request dto, while a bad document number or a forbidden edit throws. When building items, an
 * unspecified tax category is taken from the matching item of the edited document.
 */
package resto.api.v2.documents;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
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
import resto.RestoException;
import resto.RestoProperties;
import resto.api.DisplayableApiException;
import resto.api.util.ApiHelper;
import resto.api.v1.helper.EntityResolverHelper;
import resto.api.v2.closedSessions.dto.ErrorDto;
import resto.api.v2.documents.dto.DocumentStatusDto;
import resto.api.v2.documents.dto.IncludeForCategoryDto;
import resto.api.v2.documents.dto.MenuChangeDocumentDto;
import resto.api.v2.documents.dto.MenuChangeDocumentItemDto;
import resto.api.v2.documents.dto.PriceForCategoryDto;
import resto.api.v2.entities.dto.ResultDto;
import resto.back.documents.AbstractDocument;
import resto.back.documents.CachedSwitchable;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.pricing.ClientPriceCategory;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.TaxCategory;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItemKey;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.chain.menu.TreeMenuChangeDocumentItem;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.AbstractMemoryEntityManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.db.filter.DbGuidsFilter;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.loaders.AllEntityLoaders;
import resto.db.revisions.RevisionDao;
import resto.front.order.discount.DiscountPeriod;
import resto.index.IntervalCriteria;
import resto.licensing.LicenseService;
import resto.licensing.ModuleId;
import resto.rpc.NotTransacted;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;
import resto.utils.time.PeriodScheduleInfo;
import resto.validate.ValidationProvider;

@Path("v2/documents/menuChange")
@Consumes({"application/json; charset=UTF-8"})
@Produces({"application/json; charset=UTF-8"})
public class MenuChangeDocumentsApiService {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    // Upper bound on items per request: validateMenuChangeDocument reports a list of 10000 or more
    // items as an error before any item is examined.
    private static final int MAX_NUMBER_OF_ITEMS = 9999;

    // Filters the documents returned for the parsed date interval in memory. With the default
    // revisionFrom of -1, any document whose revision is 0 or higher passes, and a null status
    // disables the status filter.
    @GET
    public static ResultDto<List<MenuChangeDocumentDto>> getMenuChangeDocuments(
            @NotNull @QueryParam("dateFrom") String from,
            @NotNull @QueryParam("dateTo") String to,
            @Nullable @QueryParam("status") DocumentStatusDto statusDto,
            @DefaultValue("-1") @QueryParam("revisionFrom") int revisionFrom) {
        IntervalCriteria<Date> dateInterval = ApiHelper.createIntervalCriteria(from, to);
        return HibernateSession.execReadonly(() -> {
            // The maximum exportable revision is read in the same read-only session as the
            // documents and returned with them, giving the caller a value to send back as
            // revisionFrom.
            Integer revision = RestoServiceLocator.get(RevisionDao.class).getMaxExportableRevision();
            List<MenuChangeDocumentDto> result = RestoServiceLocator.get(DocumentsDao.class)
                    .<TreeMenuChangeDocument>getDocumentsReadOnly(TreeMenuChangeDocument.class, dateInterval)
                    .stream()
                    .filter(d -> d.getRevision() > revisionFrom)
                    .filter(d -> statusDto == null || d.getStatus() == statusDto.getDocumentStatus())
                    .map(MenuChangeDocumentDto::new).collect(Collectors.toList());
            return ResultDto.of(result, revision);
        });
    }

    @GET
    @Path("byId")
    public static MenuChangeDocumentDto getMenuChangeDocumentById(
            @NotNull @QueryParam("id") UUID id) {
        // Resolution and DTO conversion both happen inside the read-only session.
        return HibernateSession.execReadonly(() ->
                new MenuChangeDocumentDto(EntityResolverHelper.resolveDocumentById(TreeMenuChangeDocument.class, id)));
    }

    @GET
    @Path("byNumber")
    public static Collection<MenuChangeDocumentDto> getMenuChangeDocumentByNumber(
            @NotNull @QueryParam("documentNumber") String number) {
        // Document numbers are looked up per type and may match several documents, so a collection
        // is returned. The cast below relies on MENU_CHANGE lookups yielding
        // TreeMenuChangeDocument instances, and conversion runs after the session call has
        // returned.
        Collection<AbstractDocument> documents = HibernateSession.execReadonly(() ->
                RestoServiceLocator.get(DocumentsDao.class).getDocumentByNumber(DocumentType.MENU_CHANGE, number));
        return documents.stream().map(doc -> new MenuChangeDocumentDto((TreeMenuChangeDocument) doc))
                .collect(Collectors.toList());
    }

    @POST
    public static ResultDto<MenuChangeDocumentDto> saveMenuChangeDocument(MenuChangeDocumentDto dto) {
        // The license check is made once, before any transaction, and passed down. Without the
        // module, tax categories sent in the request are ignored in addDocumentItem.
        final boolean isTaxCategoryFromPriceListLicensed = LicenseService.isModulePresent(ModuleId.TAXCATEGORY_IN_PRICECHANGEORDER.getValue());
        AbstractMemoryEntityManager em = (AbstractMemoryEntityManager)RestoServiceLocator.get(EntityManager.class);

        // creating
        if (dto.getId() == null) {
            // Creation needs no stored document, so validation and saving run directly inside the
            // transaction and the store session.
            return em.callTransacted(() -> StoreSessionTemplate.create()
                    .exec(() -> validateAndCreate(dto, isTaxCategoryFromPriceListLicensed)));
        }

        // loading old document
        Guid documentId = Guid.parseUUID(dto.getId());
        // Must run before callTransacted: loadById asserts that it is not inside an executor
        // context or a read-only context.
        TreeMenuChangeDocument oldDocument = loadById(documentId);

        return em.callTransacted(() -> StoreSessionTemplate.create().exec(() -> {
            // load old document in em
            TreeMenuChangeDocument oldDocumentFromEm = em.get(TreeMenuChangeDocument.class, documentId);
            final TreeMenuChangeDocument actualOldDocument;
            if (oldDocumentFromEm != null) {
                actualOldDocument = oldDocumentFromEm;
            } else {
                em.putCachedEntity(oldDocument);
                actualOldDocument = oldDocument;
            }
            // update old document
            return validateAndUpdateExistingDocument(dto, actualOldDocument, isTaxCategoryFromPriceListLicensed);
        }));
    }

    /** Загружает документ по ID, в случае необходимости - используя фильтр */
    @NotTransacted
    @NotNull
    private static TreeMenuChangeDocument loadById(@NotNull Guid id) {
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
        // The in-memory entity manager is checked first, and the database is read only when it has
        // no such document.
        TreeMenuChangeDocument oldDocument = RestoServiceLocator.get(EntityManager.class).get(TreeMenuChangeDocument.class, id);
        if (oldDocument == null) {
            RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
            // The database is read only when the load-days-offset setting is 0 or more and either
            // the replication id check is off or DbGuidsFilter reports the id might exist in a
            // closed period. Otherwise a document absent from memory is treated as not found.
            if (properties.getMenuChangeDocumentLoadDaysOffset() >= 0 &&
                    ( !properties.isReplicationEntitiesIdsCheckInDbEnabled() ||
                            RestoServiceLocator.get(DbGuidsFilter.class).dbMightContainInClosedPeriod(
                                    AllEntityLoaders.getEntityLoader(TreeMenuChangeDocument.class), id)))
                // дополнительно грузим по ID, если настроечное значение >= 0 - то есть загрузка документов необходима
                oldDocument = HibernateSession.execReadonly(() ->
                        HibernateUtil.getById(TreeMenuChangeDocument.class, id) );
        }
        // Both lookups failing ends the save with a RestoException before any transaction starts.
        if (oldDocument == null)
            throw RestoException.format("Cannot find TreeMenuChangeDocument by id %s.", id);
        return oldDocument;
    }

    // Chooses how much of an existing document may change. NEW documents are fully rebuilt, and
    // PROCESSED ones only while their bizDay has not passed. Any other status throws
    // DisplayableApiException.
    @Transactional
    private static ResultDto<MenuChangeDocumentDto> validateAndUpdateExistingDocument(@NotNull MenuChangeDocumentDto dto,
                                                                                      @NotNull TreeMenuChangeDocument oldDocument,
                                                                                      boolean isTaxCategoryFromPriceListLicensed) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        if (oldDocument.getStatus() == DocumentStatus.NEW) {
            return validateAndUpdate(dto, oldDocument, isTaxCategoryFromPriceListLicensed);
        } else if (oldDocument.getStatus() == DocumentStatus.PROCESSED) {
            // Example: with a bizDay of yesterday, only dateTo may change. With a bizDay of today
            // or a later day, the whole document is rebuilt as if it were NEW.
            LocalDate today = LocalDate.now();
            LocalDate oldDocumentDateFrom = oldDocument.getBizDay();
            if (today.isAfter(oldDocumentDateFrom)) {
                // document is not new anymore => we can update only DateTo
                return validateAndUpdateDateTo(dto, oldDocument);
            } else {
                // document is not new, but its bizDay is today or later => we can edit
                return validateAndUpdate(dto, oldDocument, isTaxCategoryFromPriceListLicensed);
            }
        } else {
            throw new DisplayableApiException(
                    String.format("Cannot edit '%s' TreeMenuChange document.", oldDocument.getStatus()));
        }
    }

    // The number is validated first and may throw before any field errors are collected. If errors
    // exist, nothing is created and the request dto is echoed back with them.
    private static ResultDto<MenuChangeDocumentDto> validateAndCreate(MenuChangeDocumentDto dto,
                                                                      boolean isTaxCategoryFromPriceListLicensed) {
        String documentNumber = validateAndGetDocumentNumber(dto);
        List<ErrorDto> errors = validateMenuChangeDocument(dto, true);
        if (!errors.isEmpty()) {
            return new ResultDto<>(errors, dto);
        }

        // The incoming date from the request becomes the document date. fillDocument receives no
        // existing document, so no tax categories can be reused.
        TreeMenuChangeDocument document = new TreeMenuChangeDocument(
                documentNumber,
                DateUtils.toDate(dto.getDateIncoming())
        );
        fillDocument(document, null, dto, isTaxCategoryFromPriceListLicensed);
        DocumentService.saveOrUpdateDocument(document, null);
        return new ResultDto<>(new MenuChangeDocumentDto(document));
    }

    // Builds a fresh document with the old id, the old incoming date and the possibly changed
    // number, then refills it from the dto. Old items are not copied; they are only consulted for
    // tax categories in addDocumentItem.
    private static ResultDto<MenuChangeDocumentDto> validateAndUpdate(MenuChangeDocumentDto dto, TreeMenuChangeDocument oldDocument,
                                                                      boolean isTaxCategoryFromPriceListLicensed) {
        String documentNumber = validateAndGetDocumentNumber(dto, oldDocument.getDocumentNumber());
        List<ErrorDto> errors = validateMenuChangeDocument(dto, false);
        if (!errors.isEmpty()) {
            return new ResultDto<>(errors, dto);
        }

        TreeMenuChangeDocument document = new TreeMenuChangeDocument(
                oldDocument.getId(),
                documentNumber,
                oldDocument.getDateIncoming()
        );
        fillDocument(document, oldDocument, dto, isTaxCategoryFromPriceListLicensed);
        DocumentService.saveOrUpdateDocument(document, null);
        return new ResultDto<>(new MenuChangeDocumentDto(document));
    }

    // Unlike validateAndUpdate, this changes only dateTo, and every other field of the dto is
    // ignored.
    private static ResultDto<MenuChangeDocumentDto> validateAndUpdateDateTo(MenuChangeDocumentDto dto,
                                                                            TreeMenuChangeDocument oldDocument) {
        // A missing dateTo means open-ended and maps to MAX_DATE, the same mapping fillDocument
        // uses, so the comparison below sees like values.
        Date dateTo = dto.getDateTo() == null ? DateUtils.MAX_DATE : DateUtils.toDate(dto.getDateTo());
        // Sending the same dateTo means the request tries to change something other than dateTo,
        // which this status forbids, so the "cannot edit" error is thrown.
        if (dateTo.equals(oldDocument.getDateTo()))
            throw new DisplayableApiException(
                    String.format("Cannot edit '%s' TreeMenuChange document.", oldDocument.getStatus()));

        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // Example: if today is the 10th, a dateTo of the 10th is rejected and the 11th is
        // accepted. The result is an error list, not an exception.
        if (DateUtils.toLocalDate(dateTo).isBefore(tomorrow)) {
            List<ErrorDto> errors = Collections.singletonList(new ErrorDto("DateTo should be tomorrow or later.", ErrorCodesDto.DATE_TO_BEFORE_TOMORROW));
            return new ResultDto<>(errors, dto);
        }
        // The stored instance is changed in place and saved, keeping its items and status.
        oldDocument.setDateTo(dateTo);
        DocumentService.saveOrUpdateDocument(oldDocument, null);
        return new ResultDto<>(new MenuChangeDocumentDto(oldDocument));
    }

    // Only a non-empty number that differs from the current one is validated and adopted. A null,
    // empty or identical number keeps the old number without validation.
    private static String validateAndGetDocumentNumber(MenuChangeDocumentDto dto, String oldDocumentNumber) {
        if (dto.getDocumentNumber() != null && !dto.getDocumentNumber().isEmpty() && !oldDocumentNumber.equals(dto.getDocumentNumber())) {
            DocumentValidationHelper.validateDocumentNumber(DocumentType.MENU_CHANGE, dto.getDocumentNumber(), dto.getDateIncoming());
            return dto.getDocumentNumber();
        }
        return oldDocumentNumber;
    }

    // An empty result signals fillDocument to generate a number after the items are added.
    private static String validateAndGetDocumentNumber(MenuChangeDocumentDto dto) {
        if (dto.getDocumentNumber() != null && !dto.getDocumentNumber().isEmpty()) {
            DocumentValidationHelper.validateDocumentNumber(DocumentType.MENU_CHANGE, dto.getDocumentNumber(), dto.getDateIncoming());
            return dto.getDocumentNumber();
        }
        return "";
    }

    // Runs every check and gathers all errors rather than stopping at the first, so a client sees
    // every problem in one reply.
    private static List<ErrorDto> validateMenuChangeDocument(MenuChangeDocumentDto dto, boolean isNew) {
        List<ErrorDto> errors = new ArrayList<>();
        if (dto.getStatus() == null) {
            errors.add(new ErrorDto("Document status is not specified.", ErrorCodesDto.MENU_CHANGE_DOCUMENT_STATUS_IS_NOT_SPECIFIED));
        }

        // check dates
        if (dto.getDateIncoming() == null) {
            errors.add(new ErrorDto("DateIncoming is not specified.", ErrorCodesDto.DATE_INCOMING_IS_NOT_SPECIFIED));
        } else {
            LocalDate today = LocalDate.now();
            // The incoming date may not lie in the past. Example: with today the 10th, the 9th
            // fails and the 10th passes.
            if (dto.getDateIncoming().isBefore(today)) {
                errors.add(new ErrorDto("DateIncoming should be today or later.", ErrorCodesDto.DATE_INCOMING_BEFORE_TODAY));
            }
            // dateTo must be strictly later than dateIncoming. Example: incoming the 5th with
            // dateTo the 5th fails. This is checked only when dateIncoming is present.
            if (dto.getDateTo() != null && !dto.getDateTo().isAfter(dto.getDateIncoming())) {
                errors.add(new ErrorDto("DateTo should be after date incoming.", ErrorCodesDto.DATE_TO_SHOULD_BE_AFTER_DATE_INCOMING));
            }
        }
        // The schedule id is optional, but when given it must resolve to a DiscountPeriod.
        // fillDocument later resolves it again without a null check.
        if (dto.getScheduleId() != null) {
            DiscountPeriod discountPeriod = EntityResolverHelper.getEntityById(
                    DiscountPeriod.class, dto.getScheduleId());
            if (discountPeriod == null) {
                errors.add(new ErrorDto("Cannot find schedule by id.", ErrorCodesDto.DISCOUNT_PERIOD_NOT_FOUND));
            }
        }

        if (dto.getItems() == null || dto.getItems().isEmpty()) {
            errors.add(new ErrorDto("Items is not specified.", ErrorCodesDto.MENU_CHANGE_DOCUMENT_ITEMS_IS_NOT_SPECIFIED));
        } else if (dto.getItems().size() > MAX_NUMBER_OF_ITEMS) {
            errors.add(new ErrorDto("Items number is too big.", ErrorCodesDto.MENU_CHANGE_DOCUMENT_ITEMS_NUMBER_IS_TOO_BIG));
        } else {
            // Writes a zero-based position into each request item. That position appears in error
            // messages and becomes the item number in addDocumentItem. Positions are set only when
            // the item count is within 1..MAX_NUMBER_OF_ITEMS.
            int num = 0;
            for (MenuChangeDocumentItemDto itemDto : dto.getItems()) {
                itemDto.setNum(num);
                List<ErrorDto> itemErrors = validateMenuChangeDocumentItem(itemDto, isNew);
                errors.addAll(itemErrors);
                num ++;
            }
        }

        return errors;
    }

    // Validates a single row. Department and product must resolve, and a product must have a
    // cooking place type and a valid size. A price is required only for included items.
    private static List<ErrorDto> validateMenuChangeDocumentItem(MenuChangeDocumentItemDto dto, boolean isNew) {
        List<ErrorDto> errors = new ArrayList<>();

        Department department = EntityResolverHelper.getEntityById(Department.class, dto.getDepartmentId());
        if (department == null) {
            errors.add(new ErrorDto(String.format("Department is not specified in position %d.", dto.getNum()), ErrorCodesDto.DEPARTMENT_IS_NOT_SPECIFIED));
        }

        Product product = EntityResolverHelper.getEntityById(Product.class, dto.getProductId());
        if (product == null) {
            errors.add(new ErrorDto(String.format("Product is not specified in position %d.", dto.getNum()), ErrorCodesDto.PRODUCT_MISSED));
        } else {
            errors.addAll(validateCookingPlaceType(product, dto.getNum()));
            errors.addAll(DocumentValidationHelper.validateProductSize(product, dto.getProductSizeId(), dto.getNum()));
        }

        if (dto.isIncluding() && dto.getPrice() == null) {
            errors.add(new ErrorDto(String.format("Price is not specified in position %d.", dto.getNum()), ErrorCodesDto.PRICE_IS_NOT_SPECIFIED));
        }

        // Category ids from the price list and the include list are checked separately, so an id
        // in both lists is checked twice and can yield two errors.
        if (dto.getPricesForCategories() != null && !dto.getPricesForCategories().isEmpty()) {
            List<UUID> categoryIds = dto.getPricesForCategories().stream()
                    .map(PriceForCategoryDto::getCategoryId).collect(Collectors.toList());
            errors.addAll(validateClientPriceCategories(categoryIds, isNew, dto.getNum()));
        }
        if (dto.getIncludeForCategories() != null && !dto.getIncludeForCategories().isEmpty()) {
            List<UUID> categoryIds = dto.getIncludeForCategories().stream()
                    .map(IncludeForCategoryDto::getCategoryId).collect(Collectors.toList());
            errors.addAll(validateClientPriceCategories(categoryIds, isNew, dto.getNum()));
        }

        return errors;
    }

    /** Валидация типа места приготовления для товара */
    private static List<ErrorDto> validateCookingPlaceType(@NotNull Product product, int num) {
        List<ErrorDto> errors = new ArrayList<>();
        // A product with a null cooking place type fails with an error naming the product id and
        // the row position.
        if (product.getCookingPlaceType() == null) {
            // null тип места приготовления нельзя
            errors.add(new ErrorDto(String.format("No cooking place type for product %s in position %d.",
                    product.getId(), num), ErrorCodesDto.COOKING_PLACE_EMPTY_FOR_SALE_DISH));
        }
        return errors;
    }

    private static List<ErrorDto> validateClientPriceCategories(List<UUID> categoryIds, boolean isNew, int num) {
        List<ErrorDto> errors = new ArrayList<>();
        for (UUID id : categoryIds) {
            ClientPriceCategory priceCategory = EntityResolverHelper.getEntityById(ClientPriceCategory.class, id);
            // The && binds tighter than ||: a missing category always fails, and a deleted one
            // fails only for new documents, so edited documents may keep deleted categories.
            if (priceCategory == null || isNew && priceCategory.isDeleted()) {
                errors.add(new ErrorDto(String.format("ClientPriceCategory %s is not found in position %d.",
                        id, num), ErrorCodesDto.CLIENT_PRICE_CATEGORY_NOT_FOUND));
            }
        }
        return errors;
    }

    // Overwrites header fields from the dto and appends new items. For edits, existingDocument
    // supplies only tax categories. The number is generated, the status set, and the document
    // validated and its items merged, in that order.
    private static void fillDocument(TreeMenuChangeDocument document,
                                     TreeMenuChangeDocument existingDocument,
                                     MenuChangeDocumentDto dto,
                                     boolean isTaxCategoryFromPriceListLicensed) {
        document.setDateFrom(DateUtils.toDate(dto.getDateIncoming()));
        document.setDateTo(dto.getDateTo() == null ? DateUtils.MAX_DATE : DateUtils.toDate(dto.getDateTo()));
        document.setComment(dto.getComment());
        document.setShortName(dto.getShortName());
        // A null flag from the client means false.
        document.setDeletePreviousMenu(dto.getDeletePreviousMenu() == null ? false : dto.getDeletePreviousMenu());
        if (dto.getScheduleId() != null) {
            // Existence was checked in validateMenuChangeDocument, so the cached lookup is
            // expected to succeed. Without a schedule id, no schedule is set.
            DiscountPeriod discountPeriod = EntityResolverHelper.resolveCachedEntity(DiscountPeriod.class,
                    dto.getScheduleId());
            document.setSchedule(new PeriodScheduleInfo(discountPeriod));
        }

        // Null when creating, which turns off every tax-category carry-over in addDocumentItem.
        final Map<PriceListItemKey, TreeMenuChangeDocumentItem> existingItemKeysMap =
              existingDocument == null ? null : existingDocument.itemsToPriceListItemKeysMap();
        dto.getItems().forEach(itemDto ->
                addDocumentItem(document, existingItemKeysMap, itemDto, isTaxCategoryFromPriceListLicensed));

        // The number is generated only after the items are added, so generateNew sees the filled
        // document.
        if (document.getDocumentNumber().isEmpty()) {
            document.setDocumentNumber(RestoServiceLocator.get(DocumentNumberManager.class).generateNew(document));
        }
        // Status was required non-null by validateMenuChangeDocument; setting it here rather than
        // earlier keeps it after the item building.
        document.setStatus(dto.getStatus().getDocumentStatus());
        RestoServiceLocator.get(ValidationProvider.class).validate(document);
        document.mergeItems();
    }

    // Builds one document item from a request row and resolves its tax category through three
    // cases. A null enabled flag keeps the edited item's value. A non-null flag applies the
    // request value when licensed. Without the license, the existing value is kept and a warning
    // is logged.
    private static void addDocumentItem(TreeMenuChangeDocument document,
                                        Map<PriceListItemKey, TreeMenuChangeDocumentItem> existingItemKeysMap,
                                        MenuChangeDocumentItemDto dto,
                                        boolean isTaxCategoryFromPriceListLicensed) {
        Department department = EntityResolverHelper.resolveCachedEntity(Department.class, dto.getDepartmentId());
        Product product = EntityResolverHelper.resolveCachedEntity(Product.class, dto.getProductId());
        ProductSize productSize = dto.getProductSizeId() == null ? null :
                EntityResolverHelper.resolveCachedEntity(ProductSize.class, dto.getProductSizeId());

        // Default when nothing else applies: a disabled switch holding no category, as happens for
        // new documents or unmatched items.
        CachedSwitchable<TaxCategory> switchableTaxCategory = CachedSwitchable.disabled(null);
        boolean takeExistingTaxCategory = false;
        if (dto.isTaxCategoryEnabled() == null) {
            takeExistingTaxCategory = true;
        } else {
            // load tax category instance
            TaxCategory taxCategory = dto.getTaxCategoryId() != null ?
                    EntityResolverHelper.resolveCachedEntity(TaxCategory.class, Guid.parseUUID(dto.getTaxCategoryId())) :
                    null;
            // create its CachedSwitchable with enable flag
            if (isTaxCategoryFromPriceListLicensed) {
                // The category, which may be null when no id is sent, is wrapped as enabled or
                // disabled according to the request flag.
                switchableTaxCategory = dto.isTaxCategoryEnabled() ? CachedSwitchable.enabled(taxCategory) : CachedSwitchable.disabled(taxCategory);
            } else {
                LOG.warn.format(
                        "The licensing module %s is not present or expired. Failed to establish tax category %s for product %s, produceSize %s, department %s, date %s",
                        ModuleId.TAXCATEGORY_IN_PRICECHANGEORDER.name(),
                        taxCategory, product, productSize, department, document.getDateIncoming()
                );
                // Without the license, the request's category is dropped and the item behaves as
                // if the flag were null.
                takeExistingTaxCategory = true;
            }
        }
        if (takeExistingTaxCategory && existingItemKeysMap != null) {
            // no usable tax category was set above, we are editing existing document and will use the
            // existing tax category
            // NB: use the tax category only if the existing item is found (taxCategoryEnabled == null means we just want
            // to keep its value as-is)
            final PriceListItemKey itemKey = new PriceListItemKey(
                    department, product, productSize, document.getSchedule() == null ? null : document.getId());
            final TreeMenuChangeDocumentItem foundItem = existingItemKeysMap.get(itemKey);
            if (foundItem != null) {
                switchableTaxCategory  = foundItem.getTaxCategory();
            }
        }

        // The single department is wrapped in a one-element set, and dto.getNum() comes from the
        // numbering in validateMenuChangeDocument.
        TreeMenuChangeDocumentItem result = new TreeMenuChangeDocumentItem(
                document,
                dto.getNum(),
                Sets.<DepartmentEntity>newHashSet(department),
                product,
                productSize);

        result.setIncluding(dto.isIncluding());
        result.setNewPrice(dto.getPrice());
        result.setTaxCategory(switchableTaxCategory);
        result.setDishOfDay(dto.isDishOfDay());
        result.setFlyerProgram(dto.isFlyerProgram());

        // Category maps are set only when non-empty, so empty or missing lists leave the item's
        // maps as the constructor left them.
        if (dto.getPricesForCategories() != null && !dto.getPricesForCategories().isEmpty()) {
            result.setPricesForCategories(getPricesForCategories(dto.getPricesForCategories()));
        }
        if (dto.getIncludeForCategories() != null && !dto.getIncludeForCategories().isEmpty()) {
            result.setIncludeForCategories(getIncludeForCategories(dto.getIncludeForCategories()));
        }
        document.addItem(result);
    }

    // A LinkedHashMap keeps the request order. If a category id appears twice, the later price
    // replaces the earlier one.
    private static Map<ClientPriceCategory, BigDecimal> getPricesForCategories(@NotNull List<PriceForCategoryDto> pricesForCategories) {
        Map<ClientPriceCategory, BigDecimal> result = new LinkedHashMap<>();
        for (PriceForCategoryDto dto : pricesForCategories) {
            ClientPriceCategory priceCategory = EntityResolverHelper.resolveCachedEntity(
                    ClientPriceCategory.class, dto.getCategoryId());
            result.put(priceCategory, dto.getPrice());
        }
        return result;
    }

    // Same keying as getPricesForCategories: request order is kept and a repeated category keeps
    // its last include flag.
    private static Map<ClientPriceCategory, Boolean> getIncludeForCategories(@NotNull List<IncludeForCategoryDto> includeForCategories) {
        Map<ClientPriceCategory, Boolean> result = new LinkedHashMap<>();
        for (IncludeForCategoryDto dto : includeForCategories) {
            ClientPriceCategory priceCategory = EntityResolverHelper.resolveCachedEntity(
                    ClientPriceCategory.class, dto.getCategoryId());
            result.put(priceCategory, dto.getInclude());
        }
        return result;
    }

}
