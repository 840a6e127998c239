/*
 * Base persistence mapping for incoming invoice-style store documents: it holds the supplier, a
 * default store, an invoice number, due and manual payment dates, and an eagerly loaded item list
 * that it owns and cascades to. Items join only through addItem, and only if they already point
 * back at this instance. createRecord, updateStores and getAllStores read and rewrite store
 * references across the document and its items. On user save, validateOnUserSave runs the
 * emptiness, supplier, store and invoice-number checks, then payment locks when the document type
 * defines a manual payment type. Undoing processing deletes the document's transactions except the
 * preserved manual ones, which is why those locks exist.
 */
package resto.back.store;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.FetchType;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.CollectionUtils;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AccountingDocumentListRecord;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentStatus;
import resto.back.documents.StoresMapping;
import resto.back.documents.repository.DocumentInfoRepositoryManager;
import resto.back.documents.repository.invoice.InvoiceRepository;
import resto.back.documents.repository.invoice.InvoiceRepositoryValue;
import resto.back.documents.repository.invoice.YearKey;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.ServiceMethodCaller;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.Pair;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractInvoiceDocument<TItem extends AbstractInvoiceItem> extends AbstractStoreDocument<TItem> implements Validatable, WithDefaultStore {
    /**
     * Property descriptors refer to persistent fields by name, so each string must match the field
     * it names.
     */
    public static final Property<User> SUPPLIER = new Property<>("supplier");
    public static final ComparableProperty<Boolean> PAID = new ComparableProperty<>("paid");

    public static final Property<Store> DEFAULT_STORE = new Property<>("defaultStore");
    public static final Property<String> INVOICE = new Property<>("invoice");

    @DefaultNull
    @Nullable
    private Date dueDate;
    // \u0414\u0430\u0442\u0430, \u0443\u043A\u0430\u0437\u0430\u043D\u043D\u0430\u044F \u043F\u0440\u0438 \u0440\u0443\u0447\u043D\u043E\u0439 \u043E\u043F\u043B\u0430\u0442\u0435
    @DefaultNull
    @Nullable
    private Date manualPaymentDate;

    /**
     * Nullable while drafting; validateSupplier demands it only when the document is being
     * processed.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User supplier;

    /**
     * When set, validate requires every item to use this same store, createRecord reports only
     * this store, and validateStore skips its per-item check.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    protected Store defaultStore;

    /**
     * The inverse side of each item's invoice field. Cascade ALL plus DELETE_ORPHAN means an item
     * dropped from this list is deleted with the document's save. Loaded items are ordered by
     * DocumentItem.NumComparator.
     */
    @NotNull
    @OneToMany(mappedBy = "invoice", fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    @org.jetbrains.annotations.NotNull
    protected List<TItem> items = new ArrayList<>();

    // \u041D\u043E\u043C\u0435\u0440 \u043D\u0430\u043A\u043B\u0430\u0434\u043D\u043E\u0439
    @DefaultNull
    protected String invoice;

    /**
     * No-argument constructor for the persistence layer.
     */
    protected AbstractInvoiceDocument() {
    }

    /**
     * Number and incoming date go to the superclass; items start empty, and defaultStore and
     * invoice start null.
     */
    protected AbstractInvoiceDocument(@org.jetbrains.annotations.NotNull Date dateIncoming, @Nullable User supplier, @org.jetbrains.annotations.NotNull String documentNumber) {
        super(documentNumber, dateIncoming);
        this.supplier = supplier;
    }

    @Override
    public void addItem(@org.jetbrains.annotations.NotNull TItem item) {
        // Identity check: the mapped-by side is the item's own invoice reference, so an item built
        // for another document would make this list disagree with what gets persisted.
        if (item.getInvoice() != this) {
            throw Exceptions.illegalArgument("Item document is not this");
        }
        items.add(item);
    }

    @Override
    public AccountingDocumentListRecord createRecord() {
        AccountingDocumentListRecord aRecord = super.createRecord();
        aRecord.setCounteragent(supplier);
        // Each item contributes its after-discount sum, plus its local taxes with VAT when it
        // carries local tax info. For example, 100 after discount with 5 of local tax gives 105.
        aRecord.setSum(DecimalUtils.safeSumNullable(getItems(), item -> {
            BigDecimal sum = item.getSumAfterDiscount();
            if (item instanceof WithLocalTaxInfo) {
                BigDecimal localTaxesSum = WithLocalTaxInfo.getTotalSumWithVat((WithLocalTaxInfo) item);
                sum = sum.add(localTaxesSum);
            }
            return sum;
        }));
        // Sum without VAT falls back to zero when safeSum returns an empty result, for example
        // when there are no items.
        aRecord.setSumWithoutNds(DecimalUtils.safeSum(getItems(), AbstractInvoiceItem::getSumWithoutNds).orElse(BigDecimal.ZERO));
        // A default store wins; otherwise store info comes from the items, and a document with
        // neither leaves it unset.
        if (defaultStore != null) {
            aRecord.setStoreInfo(Arrays.asList(defaultStore));
        } else if (items != null && !items.isEmpty()) {
            aRecord.setStoreInfoFromItems(getCommentItems());
        }

        return aRecord;
    }

    @Override
    protected void doUndoProcess() {
        // Undoing processing here comes down to removing transactions, minus those that
        // isTransactionShouldBePreserved keeps.
        removeDocumentAccountingTransactions();
    }

    @Override
    protected void removeDocumentAccountingTransactions() {
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        // Loads every transaction linked to this document, keeps back the preserved ones, and
        // deletes the rest in one call. Subclasses widen what survives by overriding
        // isTransactionShouldBePreserved.
        List<AccountingTransaction> transactionsToDelete = transactionsDao.getByDocument(this)
                .stream()
                .filter(t -> !isTransactionShouldBePreserved(t)) // \u041D\u0435 \u0443\u0434\u0430\u043B\u044F\u0435\u043C \u0440\u0443\u0447\u043D\u044B\u0435 \u043F\u043B\u0430\u0442\u0435\u0436\u0438
                .collect(Collectors.toList());
        RestoServiceLocator.get(EntityManager.class).deleteAll(transactionsToDelete);
    }

    /*
     * \u0420\u0443\u0447\u043D\u044B\u0435 \u043F\u043B\u0430\u0442\u0435\u0436\u0438 \u043D\u0435 \u0443\u0434\u0430\u043B\u044F\u044E\u0442\u0441\u044F \u043F\u043E\u043A\u0430 \u043D\u0435 \u043F\u043E\u043C\u0435\u043D\u044F\u0435\u0442\u0441\u044F \u043F\u043E\u0441\u0442\u0430\u0432\u0449\u0438\u043A. \u0417\u0430 \u044D\u0442\u043E\u043C \u0441\u043B\u0435\u0434\u0438\u0442 validateManuallyPayedDocument */
    protected  boolean isTransactionShouldBePreserved(@org.jetbrains.annotations.NotNull AccountingTransaction transaction) {
        // Manual payments, including imported bank statements, survive undo, so they stay attached
        // across unprocessing and reprocessing.
        return isManualPaymentTransaction(transaction);
    }

    public boolean isPaymentTransaction(@org.jetbrains.annotations.NotNull AccountingTransaction transaction) {
        return isManualPaymentTransaction(transaction) || isAutoPaymentTransaction(transaction);
    }

    public boolean isManualPaymentTransaction(@org.jetbrains.annotations.NotNull AccountingTransaction transaction) {
        // A transaction counts as manual if its type equals this document type's manual payment
        // type, or if it is IMPORTED_BANK_STATEMENT whatever the document type is.
        return transaction.getType() == getType().getManualPaymentTransactionsType() || transaction.getType() == TransactionType.IMPORTED_BANK_STATEMENT;
    }

    public boolean isAutoPaymentTransaction(@org.jetbrains.annotations.NotNull AccountingTransaction transaction) {
        return transaction.getType() == getType().getAutoPaymentTransactionsType();
    }

    @Override
    protected void roundItem(TItem item) {
        super.roundItem(item);
        // After the superclass rounding, the three money fields get money rounding, so sums stay
        // consistent with the totals createRecord adds up.
        item.setSum(DecimalUtils.MATH_MONEY_STRATEGY.round(item.getSum()));
        item.setSumWithoutNds(DecimalUtils.MATH_MONEY_STRATEGY.round(item.getSumWithoutNds()));
        item.setDiscountSum(DecimalUtils.MATH_MONEY_STRATEGY.round(item.getDiscountSum()));
    }

    @Override
    protected void updateStores(StoresMapping storesMapping) {
        // The default store and each item's store are remapped through the same mapping, so a
        // document whose items match its default store stays matching.
        defaultStore = storesMapping.getNewStore(defaultStore);
        if (items != null) {
            for (TItem item : items) {
                item.setStore(storesMapping.getNewStore(item.getStore()));
            }
        }
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Set<Store> getAllStores() {
        // A set removes duplicates, so one store used by many items appears once. Items without a
        // store are skipped, and the result is empty when nothing has a store.
        Set<Store> stores = Sets.newHashSet();
        if (defaultStore != null) {
            stores.add(defaultStore);
        }
        if (items != null) {
            for (TItem item : items) {
                Store store = item.getStore();
                if (store == null) {
                    continue;
                }
                stores.add(store);
            }
        }
        return stores;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // An empty item list passes here; validateOnUserSave rejects empty documents only when
        // they are being processed.
        if (items == null || items.isEmpty()) {
            return;
        }

        for (TItem item : items) {
            // Mismatches add errors instead of throwing, so every offending item number is
            // reported. An item with a null store also counts as a mismatch when a default store
            // is set.
            if (defaultStore != null && !defaultStore.equals(item.getStore())) {
                info.error(LocalizationUtil.getMessage(RestoServerErrors.Document_store_not_matches_item_store,
                        item.getNum(), LocalizationUtil.getEnumName(getType()), getDocumentNumber()));
            }

            if (item instanceof WithLocalTaxInfo) {
                WithLocalTaxInfo withLocalTaxInfo = (WithLocalTaxInfo) item;
                // The prefix identifies the item and the document through their toString output.
                String errorPrefix = String.format("In %s (%s) ", item, this);
                WithLocalTaxInfo.validate(info, errorPrefix, withLocalTaxInfo);
            }
        }
    }

    @Override
    public void validateOnUserSave(@Nullable DocumentStatus newStatus) {
        // Checks run in a fixed order and the first failure throws: emptiness, supplier, store,
        // invoice uniqueness, payment locks, then the superclass.
        if (newStatus == DocumentStatus.PROCESSED && CollectionUtils.isEmpty(items)) {
            throw DisplayableException.error(RestoServerErrors.Document_is_empty_unable_to_process);
        }
        validateSupplier(newStatus);
        validateStore(newStatus);
        validateInvoiceUniqueness(); //\u043F\u0440\u043E\u0432\u0435\u0440\u043A\u0430 \u043A\u043E\u043D\u043A\u0440\u0435\u0442\u043D\u043E \u043F\u043E\u0441\u0442\u0430\u0432\u0449\u0438\u043A + \u043D\u043E\u043C\u0435\u0440 \u043D\u0430\u043A\u043B\u0430\u0434\u043D\u043E\u0439

        // Only document types with a manual payment type can be locked by payments. The stored
        // version is loaded by id to compare its status and supplier; it may be null, which
        // validateManuallyPayedDocument treats as having no prior state.
        if (getType().getManualPaymentTransactionsType() != null) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            AbstractInvoiceDocument<TItem> oldDocument = em.get(AbstractInvoiceDocument.class, getId());

            // The locks apply only while manual payment transactions exist for this document.
            if (!Iterables.isEmpty(DocumentHelper.getManualPaymentTransactions(this))) {
                validateManuallyPayedDocument(newStatus, oldDocument);
            }
        }
        super.validateOnUserSave(newStatus);
    }

    protected void validateManuallyPayedDocument(@Nullable DocumentStatus newStatus, @Nullable AbstractInvoiceDocument<TItem> oldDocument) {
        // If the stored version is processed and stays processed, the supplier must be unchanged
        // (Objects.equals also treats two nulls as equal). Moving a processed document to any
        // other status is rejected outright.
        if (oldDocument != null && oldDocument.getStatus() == DocumentStatus.PROCESSED && newStatus == DocumentStatus.PROCESSED
                && !Objects.equals(oldDocument.getSupplier(), this.getSupplier())) {
            throw DisplayableException.error(RestoServerErrors.Document_cannot_change_supplier_due_to_payment_transactions);
        }

        if (oldDocument != null && oldDocument.getStatus() == DocumentStatus.PROCESSED
                && newStatus != DocumentStatus.PROCESSED) {
            throw DisplayableException.error(RestoServerErrors.Document_cannot_unprocess_due_to_payment_transactions);
        }
    }

    protected void validateSupplier(@Nullable DocumentStatus newStatus) {
        // Drafts may have no supplier. The error message comes from getErrorForMissingSupplier, so
        // subclasses can supply their own.
        if (newStatus == DocumentStatus.PROCESSED && getSupplier() == null) {
            throw DisplayableException.error(getErrorForMissingSupplier());
        }
    }

    protected void validateInvoiceUniqueness() {
        // The check is skipped when warnings are disabled in the validation context, when the
        // supplier is null, when the invoice number is blank, or when the uniqueness property is
        // off.
        if (!ServiceMethodCaller.getValidationContext().isEnableWarnings() || supplier == null || Strings.isNullOrEmpty(invoice) || !RestoServiceLocator.get(RestoProperties.class).isEnabledInvoicesUniquenessCheck())
            return;
        // The key is the incoming date's year plus the (supplier, invoice) pair, so the same
        // invoice number from the same supplier in a different year does not match.
        int year = DateUtils.toLocalDate(getDateIncoming()).getYear();
        Collection<InvoiceRepositoryValue> matchedDocuments = RestoServiceLocator.get(DocumentInfoRepositoryManager.class)
                .getFromRepository(InvoiceRepository.class, this.getClass(), InvoiceRepositoryValue.class,
                        new YearKey<>(year, Pair.create(supplier, invoice)));

        // \u0441\u0430\u043C \u0441\u0435\u0431\u044F \u0440\u0435\u043F\u043E\u0437\u0438\u0442\u043E\u0440\u0438\u0439 \u043D\u0435 \u0443\u0447\u0438\u0442\u044B\u0432\u0430\u0435\u0442 - \u043F\u043E\u044D\u0442\u043E\u043C\u0443 \u0432\u0440\u0443\u0447\u043D\u0443\u044E \u041E\u0421 \u0435\u0449\u0435 \u0440\u0430\u0437
        if (matchedDocuments != null) {
            // Removes this document's own entry by id, so saving an existing document again does
            // not match itself.
            matchedDocuments = matchedDocuments.stream().filter(document -> !Objects.equals(document.getDocumentId(), this.getId())).collect(Collectors.toList());
        }

        if (matchedDocuments != null && !matchedDocuments.isEmpty()) {
            // Builds one line per conflicting document, with its type, number and incoming date,
            // and joins the lines with newlines to form the error body.
            String body = matchedDocuments.stream().map(document -> LocalizationUtil.getMessage(RestoServerErrors.DocumentInvoiceDescriptionTypeNumberDate,
                    LocalizationUtil.getEnumName(document.getDocumentType()), document.getDocumentNumber(), document.getDateIncoming()))
                    .collect(Collectors.joining("\n"));
            throw DisplayableException.build(null, true, body,
                    RestoServerErrors.DocumentWithSuchInvoiceAlreadyExists, new Object[]{invoice});
        }
    }

    protected void validateStore(@Nullable DocumentStatus newStatus) {
        // The base isStoreRequired returns false, so this check runs only in subclasses that
        // override it.
        if (!isStoreRequired()) return;

        if (newStatus == DocumentStatus.PROCESSED && getDefaultStore() == null) {
            // With no default store, collects the numbers of items that lack a store; for example,
            // items 2 and 5 give "2, 5", and an empty string means every item has a store.
            String itemsWithoutStoreString = items.stream()
                    .filter(it -> it.getStore() == null)
                    .map(it -> String.format("%d", it.getNum()))
                    .collect(Collectors.joining(", "));

            if (!StringUtils.isEmpty(itemsWithoutStoreString)) {
                throw DisplayableException.error(RestoServerErrors.StoreNotSpecifiedForItems, itemsWithoutStoreString);
            }
        }
    }

    /**
     * \u0414\u043E\u043B\u0436\u0435\u043D \u043B\u0438 \u043F\u0440\u043E\u0432\u0435\u0434\u0435\u043D\u043D\u044B\u0439 \u0434\u043E\u043A\u0443\u043C\u0435\u043D\u0442 \u0438\u043C\u0435\u0442\u044C \u0437\u0430\u043F\u043E\u043B\u043D\u0435\u043D\u043D\u044B\u0439 \u0441\u043A\u043B\u0430\u0434?
     */
    protected boolean isStoreRequired() {
        return false;
    }

    /**
     * Hook that lets subclasses report a missing supplier with a different message.
     */
    protected RestoServerErrors getErrorForMissingSupplier() {
        return RestoServerErrors.Document_supplier_is_missed;
    }

    /**
     * No-op payment hooks that subclasses can override.
     */
    public void onPayment(AccountingTransaction at) {
    }

    public void onPayment(AccountingTransaction at, AbstractInvoiceDocument<?> invoiceDocument) {
    }

    /**
     * True only if the default store has a representative supplier, the supplier user represents a
     * store, and a single department resolves. The code does not check that these refer to each
     * other.
     */
    public boolean isInternalTransfer() {
        User supplierUser = getSupplier();
        Store store = getDefaultStore();
        DepartmentEntity department = getSingleDepartment();
        return store != null && store.getRepresentativeSupplier() != null &&
                supplierUser != null && supplierUser.isRepresentsStore() &&
                department != null;
    }

    public @org.jetbrains.annotations.NotNull
    TransactionType getAutoPaymentTransactionsTypeStrict() {
        // Strict variants throw RestoException instead of returning null when the document type
        // has no payment type of that kind.
        return assertPaymentTransactionTypeIsNotNull(getType().getAutoPaymentTransactionsType());
    }

    public @org.jetbrains.annotations.NotNull
    TransactionType getManualPaymentTransactionsTypeStrict() {
        return assertPaymentTransactionTypeIsNotNull(getType().getManualPaymentTransactionsType());
    }

    @org.jetbrains.annotations.NotNull
    private TransactionType assertPaymentTransactionTypeIsNotNull(@Nullable TransactionType paymentTransactionType) {
        if (paymentTransactionType == null) {
            throw RestoException.format(
                    "Payment type cannot be null for invoice document type %s (class %s): %s",
                    getType(), getType().getDocumentClass().getSimpleName(), this);
        }

        return paymentTransactionType;
    }

    @Nullable
    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(@Nullable Date dueDate) {
        // Setters pass the value through DateUtils.copyDate, while the getters return the stored
        // field itself.
        this.dueDate = DateUtils.copyDate(dueDate);
    }

    @Nullable
    public Date getManualPaymentDate() {
        return manualPaymentDate;
    }

    public void setManualPaymentDate(@Nullable Date manualPaymentDate) {
        this.manualPaymentDate = DateUtils.copyDate(manualPaymentDate);
    }

    @Nullable
    public User getSupplier() {
        return supplier;
    }

    public void setSupplier(@Nullable User supplier) {
        // Unlike the other setters, the supplier change is wrapped in updating() and update().
        updating();
        this.supplier = supplier;
        update();
    }

    @Override
    protected List<TItem> getModifiableItems() {
        // Returns the live mapped list, so changes to it are changes to the persistent collection,
        // including orphan deletion.
        return items;
    }

    @Override
    public Store getDefaultStore() {
        return defaultStore;
    }

    public void setDefaultStore(Store defaultStore) {
        // No consistency check is made here; a mismatch between this store and the items' stores
        // is reported later by validate.
        this.defaultStore = defaultStore;
    }

    public String getInvoice() {
        return invoice;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }
}
