/*
 * Builds store documents from the documents imported through the REST API: incoming and outgoing
 * invoices, production documents and incoming inventories (v1 DTOs), and fills the common header
 * fields of documents saved through the v2 API. Referenced entities are resolved by id or code
 * with EntityResolverHelper; a reference that is given but unknown fails the import. Prices, VAT
 * and sums of invoice items are completed by DocumentsApiHelper.fillPriceVatPercentAndSum; an item
 * given a price and an amount but no sum is built with price × amount, which that method needs when no net price
 * is given. The documents are only built here: saving is left to the callers.
 */
package resto.api.v1.document;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import javax.ws.rs.WebApplicationException;

import org.javatuples.Triplet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.DisplayableApiException;
import resto.api.v1.document.dto.IncomingInventoryDto;
import resto.api.v1.document.dto.IncomingInventoryItemDto;
import resto.api.v1.document.dto.IncomingInvoiceDto;
import resto.api.v1.document.dto.IncomingInvoiceItemDto;
import resto.api.v1.document.dto.OutgoingInvoiceDto;
import resto.api.v1.document.dto.OutgoingInvoiceItemDto;
import resto.api.v1.document.dto.ProductionDocumentDto;
import resto.api.v2.documents.dto.AbstractDocumentDto;
import resto.back.accounting.Account;
import resto.back.accounting.ChartOfAccounts;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentValidationResult;
import resto.back.store.Container;
import resto.back.store.IncomingInventory;
import resto.back.store.IncomingInventoryItem;
import resto.back.store.IncomingInventoryStep;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.InventoryItemStatus;
import resto.back.store.MeasureUnit;
import resto.back.store.OutgoingInvoice;
import resto.back.store.OutgoingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.ProductionDocument;
import resto.back.store.ProductionDocumentItem;
import resto.back.store.Store;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;
import resto.validate.ValidationInfo;

import static java.math.BigDecimal.ZERO;
import static resto.api.v1.document.DocumentsApiHelper.DEFAULT_DOCUMENT_STATUS;
import static resto.api.v1.document.DocumentsApiHelper.calculateSumWithoutRound;
import static resto.api.v1.document.DocumentsApiHelper.correctDate;
import static resto.api.v1.document.DocumentsApiHelper.fillPriceVatPercentAndSum;
import static resto.api.v1.helper.EntityResolverHelper.resolveAccount;
import static resto.api.v1.helper.EntityResolverHelper.resolveCachedEntity;
import static resto.api.v1.helper.EntityResolverHelper.resolveConception;
import static resto.api.v1.helper.EntityResolverHelper.resolveCounteragentUser;
import static resto.api.v1.helper.EntityResolverHelper.resolveProduct;
import static resto.api.v1.helper.EntityResolverHelper.resolveProductContainer;
import static resto.api.v1.helper.EntityResolverHelper.resolveStore;
import static resto.api.v1.helper.EntityResolverHelper.resolveStoreNullable;
import static resto.back.store.ProductSizeConstants.DEFAULT_AMOUNT_FACTOR;
import static resto.back.store.ProductSizeConstants.DEFAULT_PRODUCT_SIZE;

/**
 * Holds only static builders. The private constructor keeps it from being instantiated.
 */
public final class DocumentsConverter {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private DocumentsConverter() {
    }

    /**
     * Builds an incoming invoice with its items. A supplier product that cannot be found by its
     * article does not stop the import: the item is bound to the native product only and the
     * problem goes to validationInfo.
     */
    @NotNull
    public static IncomingInvoice createIncomingInvoice(@NotNull IncomingInvoiceDto dto, @NotNull ValidationInfo validationInfo) {
        // The incoming date arrives as text, and null stays null before correctDate. correctDate
        // also gets the document type and the default-document-time flag.
        final Date dateIncoming = correctDate(parseDateNullable(dto.getDateIncoming()), DocumentType.INCOMING_INVOICE,
                dto.isUseDefaultDocumentTime());
        // A missing supplier is allowed, and the invoice then has none.
        final User supplier = dto.getSupplier() == null ? null : resolveCachedEntity(User.class, dto.getSupplier());
        // Looked up by id only, as no code is passed. This is also the fallback store for items
        // that name none.
        final Store defaultStore = resolveStoreNullable(dto.getDefaultStore(), null);

        // A missing document number becomes an empty string, never null.
        final IncomingInvoice invoice = new IncomingInvoice(dateIncoming, supplier, nullToEmpty(dto.getDocumentNumber()), defaultStore);
        // The status falls back to DEFAULT_DOCUMENT_STATUS when not given, as in the other
        // builders here.
        invoice.setStatus(dto.getStatus() == null ? DEFAULT_DOCUMENT_STATUS : dto.getStatus());
        invoice.setTransportInvoiceNumber(dto.getTransportInvoiceNumber());
        // The employee is resolved only when an id is given, in the same way as the supplier and
        // the item producer.
        invoice.setEmployeePassToAccount(dto.getEmployeePassToAccount() == null ? null
                : resolveCachedEntity(User.class, dto.getEmployeePassToAccount()));
        invoice.setIncomingDocumentNumber(dto.getIncomingDocumentNumber());
        invoice.setIncomingDate(DateUtils.parseXsDate(dto.getIncomingDate()));
        invoice.setDueDate(parseDateNullable(dto.getDueDate()));
        invoice.setInvoice(dto.getInvoice());
        invoice.setComment(dto.getComment());
        invoice.setConception(resolveConception(dto.getConception(), dto.getConceptionCode()));

        // An item's own num is used when given; otherwise the item takes the number after the
        // previous item. For nums null, 5, null the items get 1, 5, 6. Explicit numbers are taken
        // as they are, so one may repeat a number already used.
        int num = 1;
        for (IncomingInvoiceItemDto itemDto : dto.getInvoiceItems()) {
            final int itemNum = itemDto.getNum() == null ? num : itemDto.getNum();
            num = itemNum + 1;

            final Product product = resolveProduct(itemDto.getProduct(), itemDto.getProductArticle(), false);
            // The item's own store wins. When the item names none, the invoice's default store is
            // used. With neither, the import stops with the item number and product name.
            final Store store = itemDto.getStore() == null ? defaultStore : resolveStore(itemDto.getStore(), null);
            if (store == null) {
                throw new DisplayableApiException(String.format("Store is not specified for item #%d '%s'", itemNum, product.getName()));
            }
            final Container container = resolveProductContainer(product, itemDto.getContainerId(), null);
            // The price unit and amount unit each default to the product's main unit,
            // independently of each other.
            final MeasureUnit priceUnit = itemDto.getPriceUnit() == null ? product.getMainUnit()
                    : resolveCachedEntity(MeasureUnit.class, itemDto.getPriceUnit());
            final MeasureUnit amountUnit = itemDto.getAmountUnit() == null ? product.getMainUnit()
                    : resolveCachedEntity(MeasureUnit.class, itemDto.getAmountUnit());

            // A null price is stored as ZERO. The sum is computed only when it is missing and both
            // price and amount are given. Price 10, amount 3 and no sum give
            // calculateSumWithoutRound(container, 10, 3). A given sum of 25 is kept, though 10 × 3
            // = 30. No price and no sum leave the sum null.
            final IncomingInvoiceItem item = new IncomingInvoiceItem(invoice, itemNum, product, store,
                    itemDto.getPrice() == null ? ZERO : itemDto.getPrice(), itemDto.getAmount(),
                    itemDto.getSum() != null || itemDto.getPrice() == null || itemDto.getAmount() == null ? itemDto.getSum()
                            : calculateSumWithoutRound(container, itemDto.getPrice(), itemDto.getAmount()),
                    priceUnit, amountUnit, container == null ? null : container.getId());
            // An unknown supplier product only adds an error to validationInfo and leaves the item
            // without one. An unknown native product, above, stops the import instead.
            item.setSupplierProduct(resolveSupplierProduct(itemDto, itemNum, validationInfo));
            item.setIsAdditionalExpense(itemDto.isAdditionalExpense());
            item.setActualAmount(itemDto.getActualAmount());
            item.setActualUnitWeight(itemDto.getActualUnitWeight());
            item.setCustomsDeclarationNumber(itemDto.getCustomsDeclarationNumber());
            item.setCode(itemDto.getCode());
            item.setProducer(itemDto.getProducer() == null ? null : resolveCachedEntity(User.class, itemDto.getProducer()));
            item.setDiscountSum(itemDto.getDiscountSum());
            // Gets the price from the DTO, which may be null, not the ZERO the item was built
            // with. The net price, VAT percent and VAT sum are passed along with it.
            fillPriceVatPercentAndSum(item, product, itemDto.getPrice(), itemDto.getPriceWithoutVat(),
                    itemDto.getVatPercent(), itemDto.getVatSum());
            // Items are added in the order of the DTO list.
            invoice.addItem(item);
        }
        return invoice;
    }

    /**
     * Builds an outgoing invoice with its items. The revenue account defaults to the revenue
     * without discounts, the account written off to, to the cost of goods sold.
     */
    @NotNull
    public static OutgoingInvoice createOutgoingInvoice(@NotNull OutgoingInvoiceDto dto) {
        // The default accounts come from the cafe's chart of accounts. An id or code in the DTO
        // overrides them.
        final ChartOfAccounts accounts = CafeSetup.getCafe().getAccounts();
        final Account revenueAccount = resolveAccount(dto.getRevenueAccountId(), dto.getRevenueAccountCode(),
                accounts.getRevenuesWithoutDiscountsAccount());
        final Account accountTo = resolveAccount(dto.getAccountToId(), dto.getAccountToCode(), accounts.getCostOfGoodsSold());
        final Store defaultStore = resolveStoreNullable(dto.getDefaultStoreId(), dto.getDefaultStoreCode());
        // The default store is passed into the counteragent lookup as well as being the items'
        // fallback store.
        final User counteragent = resolveCounteragentUser(dto.getCounteragentId(), dto.getCounteragentCode(), defaultStore);
        // Unlike the incoming invoice's, this date is already a Date and goes straight to
        // correctDate.
        final Date dateIncoming = correctDate(dto.getDateIncoming(), DocumentType.OUTGOING_INVOICE, dto.isUseDefaultDocumentTime());

        final OutgoingInvoice invoice = new OutgoingInvoice(dateIncoming, nullToEmpty(dto.getDocumentNumber()), counteragent,
                accountTo, revenueAccount);
        invoice.setStatus(dto.getStatus() == null ? DEFAULT_DOCUMENT_STATUS : dto.getStatus());
        invoice.setDefaultStore(defaultStore);
        invoice.setDueDate(dto.getDueDate());
        invoice.setComment(dto.getComment());
        invoice.setConception(resolveConception(dto.getConceptionId(), dto.getConceptionCode()));

        // Outgoing items take no num of their own and are numbered 1, 2, 3 in list order. num++
        // runs only when the item is built, after the store check, so an error message names the
        // number the item would have had.
        int num = 1;
        for (OutgoingInvoiceItemDto itemDto : dto.getItems()) {
            final Product product = resolveProduct(itemDto.getProductId(), itemDto.getProductArticle(), false);
            final Store storeFound = resolveStoreNullable(itemDto.getStoreId(), itemDto.getStoreCode());
            final Store store = storeFound == null ? defaultStore : storeFound;
            if (store == null) {
                throw new DisplayableApiException(String.format("Store is not specified for item #%d '%s'", num, product.getName()));
            }
            final Container container = resolveProductContainer(product, itemDto.getContainerId(), itemDto.getContainerCode());
            // The product size and amount factor are the defaults. Both the price and amount units
            // are the product's main unit, so units cannot be chosen per item here. The sum
            // follows the same rule as for incoming items.
            final OutgoingInvoiceItem item = new OutgoingInvoiceItem(invoice, num++, product, DEFAULT_PRODUCT_SIZE,
                    DEFAULT_AMOUNT_FACTOR, store, itemDto.getPrice() == null ? ZERO : itemDto.getPrice(), itemDto.getAmount(),
                    itemDto.getSum() != null || itemDto.getPrice() == null || itemDto.getAmount() == null ? itemDto.getSum()
                            : calculateSumWithoutRound(container, itemDto.getPrice(), itemDto.getAmount()),
                    product.getMainUnit(), product.getMainUnit(), container == null ? null : container.getId(), null);
            item.setDiscountSum(itemDto.getDiscountSum());
            // Passes null for the net price, so only the DTO's price, VAT percent and VAT sum
            // reach the calculation.
            fillPriceVatPercentAndSum(item, product, itemDto.getPrice(), null, itemDto.getVatPercent(), itemDto.getVatSum());
            invoice.addItem(item);
        }
        return invoice;
    }

    /**
     * Builds a production document: the products of the items are produced to the target store,
     * their ingredients written off from the source store (the target store when none is given).
     */
    @NotNull
    public static ProductionDocument createProductionDocument(@NotNull ProductionDocumentDto dto) {
        // The target store is required. The source store is optional and falls back to it, so a
        // document naming only a target uses that one store for both sides.
        final Store storeTo = resolveStore(dto.getStoreToId(), dto.getStoreToCode());
        final Store storeFromFound = resolveStoreNullable(dto.getStoreFromId(), dto.getStoreFromCode());
        final Store storeFrom = storeFromFound == null ? storeTo : storeFromFound;
        final Date dateIncoming = correctDate(dto.getDateIncoming(), DocumentType.PRODUCTION_DOCUMENT, dto.isUseDefaultDocumentTime());

        final ProductionDocument document = new ProductionDocument(dateIncoming, nullToEmpty(dto.getDocumentNumber()), storeFrom, storeTo);
        document.setStatus(dto.getStatus() == null ? DEFAULT_DOCUMENT_STATUS : dto.getStatus());
        document.setComment(dto.getComment());
        document.setConception(resolveConception(dto.getConceptionId(), dto.getConceptionCode()));

        int num = 1;
        for (ProductionDocumentDto.ItemDto itemDto : dto.getItems()) {
            final Product product = resolveProduct(itemDto.getProductId(), itemDto.getProductArticle(), false);
            final Container container = resolveProductContainer(product, itemDto.getContainerId(), itemDto.getContainerCode());
            // Every production item needs an amount. A missing one stops the build, naming the
            // item number and product.
            if (itemDto.getAmount() == null) {
                throw new DisplayableApiException(String.format("Amount is not specified for item #%d '%s'", num, product.getName()));
            }
            // Items are numbered 1, 2, 3 in list order. The container is optional, and only its id
            // is kept.
            document.addItem(new ProductionDocumentItem(document, num++, product, DEFAULT_PRODUCT_SIZE, DEFAULT_AMOUNT_FACTOR,
                    itemDto.getAmount(), container == null ? null : container.getId()));
        }
        return document;
    }

    /**
     * Builds an incoming inventory of one store with its counted items. A reference that cannot
     * be resolved gives a validation result (first value) instead of the document; otherwise the
     * result holds the document and the status it is to be saved with.
     */
    @NotNull
    public static Triplet<DocumentValidationResult, IncomingInventory, DocumentStatus> createIncomingInventory(@NotNull IncomingInventoryDto dto) {
        // The number and status are worked out before the try, so a failed build can still return
        // them with the error.
        final String documentNumber = nullToEmpty(dto.getDocumentNumber());
        final DocumentStatus status = dto.getStatus() == null ? DEFAULT_DOCUMENT_STATUS : dto.getStatus();
        final ChartOfAccounts accounts = CafeSetup.getCafe().getAccounts();
        final IncomingInventory inventory;
        try {
            final Store store = resolveStore(dto.getStoreId(), dto.getStoreCode());
            final Account accountSurplus = resolveAccount(dto.getAccountSurplusId(), dto.getAccountSurplusCode(),
                    accounts.getInventorySurplus());
            final Account accountShortage = resolveAccount(dto.getAccountShortageId(), dto.getAccountShortageCode(),
                    accounts.getInventoryShortage());
            final Date dateIncoming = correctDate(dto.getDateIncoming(), DocumentType.INCOMING_INVENTORY, dto.isUseDefaultDocumentTime());

            // Created directly at step SECOND with the resolved store and accounts. The surplus
            // and shortage accounts default to the chart's inventory surplus and shortage
            // accounts.
            inventory = new IncomingInventory(documentNumber, dateIncoming, IncomingInventoryStep.SECOND, store,
                    accountSurplus, accountShortage);
            inventory.setComment(dto.getComment());
            inventory.setConception(resolveConception(dto.getConceptionId(), dto.getConceptionCode()));

            int num = 1;
            for (IncomingInventoryItemDto itemDto : dto.getItems()) {
                inventory.addItem(createIncomingInventoryItem(inventory, num++, itemDto));
            }
        } catch (DisplayableApiException | WebApplicationException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("", e);
            }
            // On failure, the first value holds the document number and the message, and the
            // inventory is null.
            return Triplet.with(new DocumentValidationResult(documentNumber, e.getMessage()), null, status);
        }
        // On success there is no validation result; the triplet holds the built inventory and the
        // status to save it with.
        return Triplet.with(null, inventory, status);
    }

    /**
     * Copies the header fields that every v2 document DTO has: the id of a document being
     * replaced, status, conception and comment.
     */
    public static void fillAbstractDocument(@NotNull AbstractDocument<?> document, @NotNull AbstractDocumentDto dto) {
        // An id is set only when the DTO carries one. Otherwise the document keeps its own id.
        if (dto.getId() != null) {
            document.setId(Guid.fromUUID(dto.getId()));
        }
        // The DTO status is read without a null check, so it must be present here.
        document.setStatus(dto.getStatus().getDocumentStatus());
        // The conception is looked up by id only. Without an id, the document's conception is
        // cleared to null.
        document.setConception(dto.getConceptionId() == null ? null : resolveConception(dto.getConceptionId(), null));
        document.setComment(dto.getComment());
    }

    /**
     * The counted net amount: the gross amount less the tare of the containers when the item is
     * weighed in containers, the number of containers times their capacity when only containers are
     * counted, the gross amount otherwise.
     */
    @NotNull
    private static IncomingInventoryItem createIncomingInventoryItem(@NotNull IncomingInventory inventory, int num,
                                                                     @NotNull IncomingInventoryItemDto itemDto) {
        final Product product = resolveProduct(itemDto.getProductId(), itemDto.getProductArticle(), false);
        final Container container = resolveProductContainer(product, itemDto.getContainerId(), itemDto.getContainerCode());
        final BigDecimal containerCount = itemDto.getAmountContainer() == null ? ZERO : itemDto.getAmountContainer();
        final BigDecimal amount;
        // With no container, a gross of 12 gives 12, and a missing gross gives 0. With a container
        // weighing 0.5, two containers and a gross of 12, the amount is 12 − 2 × 0.5 = 11. With no
        // gross and three containers of capacity 1.5, it is 4.5. A missing container count counts
        // as 0.
        if (container == null) {
            amount = itemDto.getAmountGross() == null ? ZERO : itemDto.getAmountGross();
        } else if (itemDto.getAmountGross() != null) {
            amount = itemDto.getAmountGross().subtract(containerCount.multiply(container.getContainerWeight()));
        } else {
            amount = containerCount.multiply(container.getCount());
        }
        // The item status defaults to SAVE, and the recalculation number defaults to 0 when not
        // given.
        final InventoryItemStatus status = itemDto.getStatus() == null ? InventoryItemStatus.SAVE : itemDto.getStatus().getModelStatus();
        final Integer recalculationNumber = itemDto.getRecalculationNumber() == null ? 0 : itemDto.getRecalculationNumber();

        // The computed amount, in the product's main unit, is passed to two separate amount
        // parameters of the item.
        final IncomingInventoryItem item = new IncomingInventoryItem(inventory, num, recalculationNumber, product,
                product.getMainUnit(), amount, amount, status, itemDto.getComment());
        // The container id, name and count are set only when a container was resolved.
        if (container != null) {
            item.setContainerId(container.getId());
            item.setContainerName(container.getName());
            item.setContainerCount(containerCount);
        }
        // The raw gross from the DTO is stored as sent, null included, apart from the amount
        // computed above.
        item.setCountGross(itemDto.getAmountGross());
        item.setProducer(itemDto.getProducerId() == null ? null : resolveCachedEntity(User.class, itemDto.getProducerId()));
        return item;
    }

    @Nullable
    private static Product resolveSupplierProduct(@NotNull IncomingInvoiceItemDto itemDto, int itemNum,
                                                  @NotNull ValidationInfo validationInfo) {
        final UUID supplierProductId = itemDto.getSupplierProduct();
        final String supplierProductArticle = itemDto.getSupplierProductArticle();
        // With neither an id nor an article there is no lookup, and the item has no supplier
        // product.
        if (supplierProductId == null && supplierProductArticle == null) {
            return null;
        }
        try {
            // Only a WebApplicationException from the lookup becomes a validation error and a null
            // result. Any other exception ends the import.
            return resolveProduct(supplierProductId, supplierProductArticle, true);
        } catch (WebApplicationException e) {
            validationInfo.error(String.format("Supplier product of item #%d is not found neither by id=%s nor by article=%s",
                    itemNum, supplierProductId, supplierProductArticle));
            return null;
        }
    }

    @Nullable
    private static Date parseDateNullable(@Nullable String dateStr) {
        // Null passes through unparsed, and any other text goes to DocumentsApiHelper.date.
        return dateStr == null ? null : DocumentsApiHelper.date(dateStr);
    }

    @NotNull
    private static String nullToEmpty(@Nullable String documentNumber) {
        // Keeps every document built here from having a null number.
        return documentNumber == null ? "" : documentNumber;
    }
}
