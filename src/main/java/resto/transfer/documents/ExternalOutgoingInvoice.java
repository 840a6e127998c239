/*
 * Converts between the internal outgoing invoice and its exchange form, in both directions. For
 * export, tryCreateDocument builds the object, initializeHeader copies the accounts, customer and
 * default store, and createDocumentItems emits one item per invoice line plus one aggregated item
 * per written-off ingredient, dish and store. For import, toInternal resolves the customer, store
 * and accounts through the strategy. It then reuses a matching invoice with its items cleared, or
 * creates a new one, and rebuilds it from the exchange items. The export path fills the private
 * fields that toInternal later reads directly.
 */
package resto.transfer.documents;

import java.math.BigDecimal;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.back.accounting.Account;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.reports.StoreProductPair;
import resto.back.store.OutgoingInvoice;
import resto.back.store.OutgoingInvoiceItem;
import resto.back.store.ProductSizeConstants;
import resto.back.store.ProductSizeStoreKey;
import resto.back.store.Store;
import resto.back.store.recompute.ProductValue;
import resto.chain.corporation.JurPerson;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.User;
import resto.transfer.MappingConst;
import resto.transfer.settings.DocumentResolvingConfig;
import resto.utils.collect.AmountMap;

@DataClass
public class ExternalOutgoingInvoice extends ExternalDocument {

    /**
     * Filled from the invoice revenue account on export; on import a null value falls back to
     * getDefaultRevenuesAccount.
     */
    @DefaultNull
    private ExternalAccount revenueAccount;

    /**
     * Filled from the invoice's getAccountTo on export and written back through setAccountTo on
     * import; a null value falls back to the cost-of-goods-sold account.
     */
    @DefaultNull
    private ExternalAccount writeoffAccount;

    @DefaultNull
    private String customerINN; //ИНН получателя

    @DefaultNull
    private String customerCode; //код получателя

    @DefaultNull
    private String customerName; //имя получателя

    @DefaultNull
    private String customerLegalAddress; //юридичесий адрес получателя

    private String defaultStoreCode;

    private String defaultStoreName;

    /**
     * Set only when the customer represents a store and that store is found; otherwise it stays
     * unset.
     */
    private String customerStoreCode;

    private String customerStoreName;

    /**
     * Filled only when the customer is an employee, and then holds the same code and name as
     * customerCode and customerName.
     */
    @DefaultNull
    private String userCode;

    @DefaultNull
    private String userName;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ExternalOutgoingInvoice() {
    }

    public String getDefaultStoreCode() {
        return defaultStoreCode;
    }

    public String getDefaultStoreName() {
        return defaultStoreName;
    }

    public ExternalOutgoingInvoice(@NotNull Header header) {
        super(ExternalDocumentType.OUTGOING_INVOICE, header);
    }

    public void initializeHeader(@NotNull OutgoingInvoice document) {
        initializeHeader(document.getRevenueAccount(),
                document.getAccountTo(),
                document.getSupplier(),
                document.getDefaultStore());
    }

    /**
     * A null customer leaves all customer, user and customer-store fields unset, and a null
     * defaultStore leaves both default-store fields unset.
     */
    public void initializeHeader(@NotNull Account revenue, @NotNull Account expense, @Nullable User customer, @Nullable Store defaultStore) {
        revenueAccount = ExternalAccount.toExternal(revenue);
        writeoffAccount = ExternalAccount.toExternal(expense);
        if (customer != null) {
            customerINN = customer.getTaxpayerIdNumber();
            customerCode = customer.getCode();
            customerName = customer.getName();
            customerLegalAddress = customer.getLegalAddress();
            if (customer.isEmployee()) {
                userCode = customer.getCode();
                userName = customer.getName();
            }
            // findStoreByRepresentativeSupplier may return null, in which case no store or
            // fallback tax number is recorded.
            if (customer.isRepresentsStore()) {
                Store store = findStoreByRepresentativeSupplier(customer);
                if (store != null) {
                    customerStoreCode = store.getCode();
                    customerStoreName = store.getName();
                    // The customer's own tax number wins; the legal entity above the store's
                    // department is consulted only when that number is blank.
                    if (!StringUtils.hasText(customerINN)) {
                        JurPerson jurPerson = store.getDepartment().getParentOfType(JurPerson.class);
                        if (jurPerson != null) {
                            customerINN = jurPerson.getInn();
                        }
                    }
                }
            }
        }

        if (defaultStore != null) {
            defaultStoreCode = defaultStore.getCode();
            defaultStoreName = defaultStore.getName();
        }
    }

    /**
     * Header first, then items; this is the only sequence tryCreateDocument uses.
     */
    private void initializeBy(@NotNull OutgoingInvoice document) {
        initializeHeader(document);
        createDocumentItems(document);
    }

    public void createDocumentItems(@NotNull OutgoingInvoice document) {
        // Both maps are keyed by invoice item id, so each line looks up its own stored full cost
        // and its own ingredient movements.
        Map<Guid, BigDecimal> docCosts = DocumentService.getDocumentItemsCosts(document.getId());

        Map<Guid, AmountMap<StoreProductPair, ProductValue>> ingredients = getDocumentTransactionsInfo(document.getId());
        // These two maps share a key of ingredient, target dish and store, so movements from
        // different lines for the same key are summed into one output item.
        AmountMap<WriteoffProductInfo, BigDecimal> writeoffAmount = AmountMap.empty();
        AmountMap<WriteoffProductInfo, BigDecimal> writeoffSum = AmountMap.empty();

        for (OutgoingInvoiceItem documentItem : document.getItems()) {
            ExternalOutgoingInvoiceItem externalItem = ExternalOutgoingInvoiceItem.toExternal(documentItem);
            externalItem.setOperationType(MappingConst.OUTGOING_INVOICE_WRITEOFF.getId());
            externalItem.setWriteoffType(MappingConst.OUTGOING_INVOICE_WRITEOFF_SELF.getId());

            // A stored full cost is preferred; otherwise the cost is evaluated for the line's
            // store, product, size and amount factor as of the invoice's incoming date.
            BigDecimal fullCost = docCosts.get(documentItem.getId());
            if (fullCost != null) {
                externalItem.setFullCostPrices(fullCost);
            } else {
                ProductSizeStoreKey key = ProductSizeStoreKey.of(documentItem.getStore(), documentItem.getProduct(),
                        documentItem.getProductSize(), documentItem.getAmountFactor());
                externalItem.setCostPrices(ExternalStoreDocumentItem
                        .getEvaluatedCost(key, document.getDateIncoming()));
            }

            // The line is added before its ingredients are examined, because its writeoff type may
            // still change below.
            addItem(externalItem);

            AmountMap<StoreProductPair, ProductValue> itemIngrediens = ingredients.get(documentItem.getId());
            // Lines without recorded ingredient movements produce no aggregated items.
            if (itemIngrediens == null) {
                continue;
            }
            // Collect written-off ingredients per product, target dish and store
            for (Map.Entry<StoreProductPair, ProductValue> key : itemIngrediens.getAmounts().entrySet()) {
                StoreProductPair pair = key.getKey();
                ProductValue productValue = key.getValue();

                WriteoffProductInfo writeoffProductInfo = new WriteoffProductInfo(pair.getProduct(),
                        documentItem.getProduct(),
                        pair.getStore());

                // When the movement is for the sold product itself, the line's amount and cost are
                // added to it. For example, a movement amount of -2 with a line amount of 5 stores
                // 3 under that key.
                if (pair.getProduct().equals(documentItem.getProduct())) {
                    writeoffAmount.add(writeoffProductInfo, productValue.getAmount().add(documentItem.getAmount()));
                    writeoffSum.add(writeoffProductInfo, productValue.getSum().add(externalItem.getCostPriceSafe()));
                } else {
                    writeoffAmount.add(writeoffProductInfo, productValue.getAmount());
                    writeoffSum.add(writeoffProductInfo, productValue.getSum());
                    // Any movement for a different product marks the whole line as an ingredient
                    // writeoff; once set, this is never reset to self.
                    externalItem.setWriteoffType(MappingConst.OUTGOING_INVOICE_WRITEOFF_INGREDIENTS.getId());
                }
            }
        }

        // One extra item per aggregated key, added after all invoice lines; amounts and sums are
        // stored as absolute values, so a total of -3 becomes 3.
        for (Map.Entry<WriteoffProductInfo, BigDecimal> ingredient : writeoffAmount.getAmounts().entrySet()) {
            ExternalOutgoingInvoiceItem externalItem = new ExternalOutgoingInvoiceItem();
            externalItem.setOperationType(MappingConst.OUTGOING_INVOICE_INGREDIENTS.getId());
            externalItem.setWriteoffType(MappingConst.OUTGOING_INVOICE_WRITEOFF_SELF.getId());
            externalItem.setProduct(ingredient.getKey().getWriteoffIngredient(), ingredient.getValue().abs(), null);
            externalItem.setStore(ingredient.getKey().getStore());
            externalItem.setTargetDish(ingredient.getKey().getExternalTarget());

            // When writeoffSum has no entry for the key, the cost is evaluated for the ingredient
            // with the default size and amount factor.
            if (writeoffSum.contains(ingredient.getKey())) {
                externalItem.setFullCostPrices(writeoffSum.getAmount(ingredient.getKey()).abs());
            } else {
                ProductSizeStoreKey key = ProductSizeStoreKey.of(ingredient.getKey().getStore(),
                        ingredient.getKey().getWriteoffIngredient(), ProductSizeConstants.DEFAULT_PRODUCT_SIZE,
                        ProductSizeConstants.DEFAULT_AMOUNT_FACTOR);
                externalItem.setCostPrices(ExternalStoreDocumentItem
                        .getEvaluatedCost(key, document.getDateIncoming()));
            }
            addItem(externalItem);
        }
    }

    public String getCustomerINN() {
        return customerINN;
    }

    public void setCustomerINN(String customerINN) {
        this.customerINN = customerINN;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerLegalAddress() {
        return customerLegalAddress;
    }

    public void setCustomerLegalAddress(String customerLegalAddress) {
        this.customerLegalAddress = customerLegalAddress;
    }

    @Nullable
    public static ExternalOutgoingInvoice tryCreateDocument(@NotNull Header header, AbstractDocument<?> doc) {
        if (doc instanceof OutgoingInvoice) {
            ExternalOutgoingInvoice result = new ExternalOutgoingInvoice(header);
            result.initializeBy((OutgoingInvoice) doc);
            return result;
        }
        return null;
    }

    @NotNull
    public static OutgoingInvoice toInternal(@NotNull ExternalOutgoingInvoice externalInvoice, @NotNull DocumentResolvingStrategy strategy, DocumentResolvingConfig config) {
        // The customer is looked up by code and tax number as a supplier, matching the way export
        // reads it from getSupplier.
        User customer = strategy.resolveSupplier(externalInvoice.getCustomerCode(), externalInvoice.getCustomerINN());
        Store defaultStore = strategy.getDefaultStore(externalInvoice.defaultStoreCode,
                externalInvoice.defaultStoreName, externalInvoice.items);
        Account revenueAccount = strategy.resolveAccount(externalInvoice.revenueAccount, getDefaultRevenuesAccount());
        Account writeoffAccount = strategy.resolveAccount(externalInvoice.writeoffAccount, getDefaultWriteoffAccount());
        // An invoice that already matches is reused rather than duplicated.
        OutgoingInvoice invoice = DocumentResolvingStrategy.findInvoice(OutgoingInvoice.class, externalInvoice, customer, defaultStore, config);

        if (invoice == null) {
            invoice = new OutgoingInvoice(externalInvoice.getDate(), externalInvoice.getNumber(), customer, writeoffAccount, revenueAccount, defaultStore);
        } else {
            // Clearing the items makes a repeated import replace the lines instead of appending
            // them again.
            invoice.clearItems();
        }

        // The header is overwritten even on a reused invoice, so the exchange data always wins.
        invoice.setDateIncoming(externalInvoice.getDate());
        invoice.setSupplier(customer);
        invoice.setAccountTo(writeoffAccount);
        invoice.setRevenueAccount(revenueAccount);
        invoice.setDefaultStore(defaultStore);

        // A blank comment keeps whatever comment the reused invoice already had.
        if (StringUtils.hasText(externalInvoice.comment)) {
            invoice.setComment(externalInvoice.comment);
        }
        invoice.setDefaultStore(defaultStore);
        // Deleted takes precedence over processed; a document flagged as both becomes DELETED.
        invoice.setStatus(externalInvoice.isDeleted() ? DocumentStatus.DELETED
                : (externalInvoice.isProccessed() ? DocumentStatus.PROCESSED : DocumentStatus.NEW));
        invoice.setConception(MappingConst.findConceptionByCode(externalInvoice.getConceptionCode()));
        for (ExternalDocumentItem item : externalInvoice.items) {
            // Only outgoing-invoice items are converted; items of any other type are silently
            // skipped.
            if (item instanceof ExternalOutgoingInvoiceItem) {
                invoice.addItem(((ExternalOutgoingInvoiceItem) item).toInternal(invoice, strategy));
            }
        }
        return invoice;
    }

    /**
     * Fallback for a missing revenue account, read from the current cafe's account set on each
     * call.
     */
    public static Account getDefaultRevenuesAccount() {
        return CafeSetup.getCafe().getAccounts().getRevenuesAccount();
    }

    public static Account getDefaultWriteoffAccount() {
        return CafeSetup.getCafe().getAccounts().getCostOfGoodsSold();
    }
}
