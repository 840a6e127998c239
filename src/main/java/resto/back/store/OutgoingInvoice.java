/*
 * Models an outgoing invoice: goods leaving a store for a buyer, with revenue and write-off
 * transactions handled by the base document class. In a chain edition, when the buyer represents
 * another store, every save mirrors this invoice into a linked incoming invoice for the receiving
 * store. processSaveOrUpdate calls createOrUpdateLinkedIncomingInvoice, which creates or clones
 * that document, copies header fields, matches items by product and amount, and saves it with a
 * derived status. The link lives in internalIncomingInvoiceId and is followed by delete and
 * softDelete. Actual amounts flow back into these items, and list records flag amount and cost
 * differences.
 */
package resto.back.store;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoProperties;
import resto.back.accounting.Account;
import resto.back.accounting.TransactionType;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.OutgoingDocumentListRecord;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.store.pricelist.SupplierPriceList;
import resto.back.store.pricelist.SupplierPriceListItem;
import resto.back.store.pricelist.SupplierPriceListTable;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.production.ProductionOrderLinkedDocument;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.Updatable;
import resto.db.deleted.DeletedEntity;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.processing.OutgoingInvoiceHeader;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DecimalUtils;
import resto.utils.Util;
import resto.utils.log4j.RestoLogger;

/**
 * Расходная накладная
 */
@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@Access(AccessType.FIELD)
@TableIndexes(@TableIndex(columnNames = {"internalIncomingInvoiceId"}))
public class OutgoingInvoice extends AbstractAssemblyWriteoffOutgoingDocument<OutgoingInvoiceItem, OutgoingInvoiceHeader> implements ProductionOrderLinkedDocument {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Guava function that maps an invoice to the id of its linked incoming invoice, for
    // transforming invoice collections; it yields null for invoices without a link.
    public static final Function<OutgoingInvoice, Guid> FUNCTION_INTERNAL_INCOMING_INVOICE_ID = new Function<OutgoingInvoice, Guid>() {
        @Override
        public Guid apply(OutgoingInvoice invoice) {
            return invoice.getInternalIncomingInvoiceId();
        }
    };


    // Stored flag that is false by default; this class only reads and writes it through its
    // accessors.
    @DefaultBool(false)
    private boolean manualDueDate;

    // Id of the incoming invoice mirrored from this one during an internal transfer, or null when
    // there is none. It is set when that invoice is first created and cleared when the transfer
    // stops being internal. It is carried over from the saved version in onBeforeUserSave and
    // reset on duplicate. The class-level table index covers this column.
    @Updatable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid internalIncomingInvoiceId;

    // Optional reference that this class only stores and returns; nothing here reads it.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid deliveryOrderId;

    // No-argument constructor used by the persistence layer to build the entity before filling its
    // fields.
    protected OutgoingInvoice() {
        super();
    }

    // Delegates to the five-argument constructor and then assigns defaultStore, because that
    // constructor takes no store.
    public OutgoingInvoice(
            @NotNull Date dateIncoming,
            @NotNull String documentNumber,
            @Nullable User supplier,
            @Nullable Account accountTo,
            @Nullable Account revenueAccount,
            Store defaultStore)
    {
        this(dateIncoming, documentNumber, supplier, accountTo, revenueAccount);
        this.defaultStore = defaultStore;
    }

    // Uses the cafe's suppliers account as the revenue debit account, so CafeSetup must already
    // hold a configured cafe when this runs.
    public OutgoingInvoice(@NotNull Date dateIncoming, @NotNull String documentNumber, @Nullable User supplier, @Nullable Account accountTo, @Nullable Account revenueAccount) {
        super(dateIncoming, supplier, documentNumber, revenueAccount, accountTo,
                CafeSetup.getCafe().getAccounts().getSuppliersAccount());
    }

    // Lets the caller pass the revenue debit account directly; a null value is resolved lazily
    // later by getRevenueDebitAccount.
    public OutgoingInvoice(@NotNull Date dateIncoming, @NotNull String documentNumber, @Nullable User supplier, @Nullable Account accountTo, @Nullable Account revenueAccount, @Nullable Account revenueDebitAccount) {
        super(dateIncoming, supplier, documentNumber, revenueAccount, accountTo, revenueDebitAccount);
    }

    // Resolves the account lazily from DocumentHelper for this document type and caches it in the
    // field, so later calls return the same account without another lookup.
    @Override
    public Account getRevenueDebitAccount() {
        if (revenueDebitAccount == null) {
            revenueDebitAccount = DocumentHelper.getRevenueDebitAccountFor(getType(), null);
        }
        return revenueDebitAccount;
    }

    // Derives the unit price from amount and sum. The new item is numbered items.size() + 1, so a
    // third item gets number 3. It uses the default product size and amount factor, and the
    // product's main unit as both price and amount unit.
    public OutgoingInvoiceItem addItem(Product product, Store store, BigDecimal amount, BigDecimal sum) {
        BigDecimal price = AbstractInvoiceItem.calcPrice(amount, sum, product, null /*alcoholTo*/);
        OutgoingInvoiceItem item = new OutgoingInvoiceItem(this, items.size() + 1, product,
                ProductSizeConstants.DEFAULT_PRODUCT_SIZE, ProductSizeConstants.DEFAULT_AMOUNT_FACTOR, store, price, amount, sum,
                product.getMainUnit(), product.getMainUnit(), null, null);
        // Derives the price without NDS from the price just set, before the item joins the list.
        item.recomputeAndUpdatePriceWithoutNds();
        items.add(item);
        return item;
    }

    // Builds the item through the simpler overload, so numbering and price follow that method,
    // then overrides size, amount factor and discount sum.
    public OutgoingInvoiceItem addItem(Product product,
                                       @Nullable ProductSize productSize,
                                       @NotNull BigDecimal amountFactor,
                                       Store store,
                                       BigDecimal amount, BigDecimal sum, BigDecimal discountSum) {
        OutgoingInvoiceItem item = addItem(product, store, amount, sum);
        item.setProductSize(productSize);
        item.setAmountFactor(amountFactor);
        item.setDiscountSum(discountSum);
        return item;
    }

    @Override
    public DocumentType getType() {
        return DocumentType.OUTGOING_INVOICE;
    }

    @Override
    protected TransactionType getRevenueTransactionType() {
        return TransactionType.OUTGOING_INVOICE_REVENUE;
    }

    @Override
    public TransactionType getWriteoffTransactionType() {
        return TransactionType.OUTGOING_INVOICE;
    }

    // An internal transfer needs a default store with a representative supplier and a buyer that
    // represents a store; if any of these is missing the result is false.
    @Override
    public boolean isInternalTransfer() {
        return getDefaultStore() != null && getDefaultStore().getRepresentativeSupplier() != null
                && getSupplier() != null && getSupplier().isRepresentsStore();
    }

    public boolean isManualDueDate() {
        return manualDueDate;
    }

    // The updating/update pair wraps the field change so the entity's change tracking sees it; the
    // other tracked setters here follow the same pattern.
    public void setManualDueDate(boolean manualDueDate) {
        updating();
        this.manualDueDate = manualDueDate;
        update();
    }

    public Guid getInternalIncomingInvoiceId() {
        return internalIncomingInvoiceId;
    }

    public void setInternalIncomingInvoiceId(@Nullable Guid internalIncomingInvoiceId) {
        updating();
        this.internalIncomingInvoiceId = internalIncomingInvoiceId;
        update();
    }

    @Nullable
    public Guid getDeliveryOrderId() {
        return deliveryOrderId;
    }

    public void setDeliveryOrderId(@Nullable Guid deliveryOrderId) {
        this.deliveryOrderId = deliveryOrderId;
    }

    // The link logic runs only in a chain edition and only after the base save logic. When the
    // invoice is no longer an internal transfer, the linked invoice is deleted and the id is
    // cleared directly, without the updating/update pair the setter uses.
    @Override
    protected void processSaveOrUpdate() {
        // При внутреннем перемещении создаем или обновляем связанную приходную накладную,
        // иначе удаляем ранее связанную
        super.processSaveOrUpdate();

        if (EditionManager.INSTANCE.current().isChain()) {
            if (isInternalTransfer()) {
                createOrUpdateLinkedIncomingInvoice();
            } else if (internalIncomingInvoiceId != null) {
                IncomingInvoice incomingInvoice = getLinkedIncomingInvoice();
                if (incomingInvoice != null) {
                    incomingInvoice.delete();
                }
                this.internalIncomingInvoiceId = null;
            }
        }
    }

    // Looks the linked incoming invoice up through DocumentService by its stored id; returns null
    // at once when no link is recorded.
    @Nullable
    public IncomingInvoice getLinkedIncomingInvoice() {
        return internalIncomingInvoiceId != null ? (IncomingInvoice) DocumentService.getDocument(DocumentType.INCOMING_INVOICE, internalIncomingInvoiceId) : null;
    }

    // Asks CurrentlyUpdatedInvoiceAccessor for an in-progress copy of the linked invoice by id and
    // passes the stored linked invoice to Util.guardNull as the fallback; returns null when no
    // link exists at all.
    @Nullable
    private IncomingInvoice getCurrentlyUpdatedLinkedIncomingInvoice() {
        IncomingInvoice linkedIncomingInvoice = getLinkedIncomingInvoice();
        if (linkedIncomingInvoice == null) {
            return null;
        }
        final CurrentlyUpdatedInvoiceAccessor editedInternalInvoiceAccessor =
                RestoServiceLocator.get(CurrentlyUpdatedInvoiceAccessor.class);
        return Util.guardNull(editedInternalInvoiceAccessor.tryGetIncomingInvoice(linkedIncomingInvoice.getId()), linkedIncomingInvoice);
    }

    // Deletes this invoice first and then the linked incoming invoice, so removing the outgoing
    // side always takes its mirror with it.
    @Override
    public void delete() {
        super.delete();

        IncomingInvoice linkedIncomingInvoice = getLinkedIncomingInvoice();
        if (linkedIncomingInvoice != null) {
            linkedIncomingInvoice.delete();
        }
    }

    // Soft deletion does not call the base method; both documents go through
    // DocumentService.deleteIncomingDocument, the linked one first.
    @Override
    public void softDelete() {
        IncomingInvoice linkedIncomingInvoice = getLinkedIncomingInvoice();
        if (linkedIncomingInvoice != null) {
            DocumentService.deleteIncomingDocument(linkedIncomingInvoice.getId(), linkedIncomingInvoice.getType());
        }
        DocumentService.deleteIncomingDocument(getId(), getType());
    }

    // Shipped means only that this invoice is processed; the receiving side plays no part.
    @Override
    public boolean isShipped() {
        return status == DocumentStatus.PROCESSED;
    }

    // Received requires a linked incoming invoice whose own status is processed, so an unlinked
    // invoice is never received.
    @Override
    public boolean isReceived() {
        return getLinkedIncomingInvoice() != null && getLinkedIncomingInvoice().getStatus() == DocumentStatus.PROCESSED;

    }

    @Override
    public OutgoingInvoiceHeader getHeader() {
        return new OutgoingInvoiceHeader(this);
    }

    /**
     * Создание или обновление приходной накладной для внутреннего поставщика
     */
    private IncomingInvoice createOrUpdateLinkedIncomingInvoice() {
        // Registers this invoice with the accessor before the linked invoice is fetched through
        // it.
        CurrentlyUpdatedInvoiceAccessor currentlyUpdatedInvoiceAccessor =
                RestoServiceLocator.get(CurrentlyUpdatedInvoiceAccessor.class);

        currentlyUpdatedInvoiceAccessor.setOutgoingInvoice(this);

        IncomingInvoice savedLinkedIncomingInvoice = getCurrentlyUpdatedLinkedIncomingInvoice();
        // Edits go to a deep clone while savedLinkedIncomingInvoice keeps the previous state,
        // which is later passed to fireDocumentStatusChanged as the old version.
        IncomingInvoice incomingInvoice = EntityUtil.deepClone(savedLinkedIncomingInvoice);

        // With no linked invoice yet, one is created only when this invoice is processed.
        // Otherwise incomingInvoice stays null, nothing is saved and the method returns null.
        if (incomingInvoice == null) {
            String stubDocumentNumber = "";
            if (getStatus() == DocumentStatus.PROCESSED) {
                incomingInvoice = new IncomingInvoice(getDateIncoming(),
                        getDefaultStore().getRepresentativeSupplier(),
                        stubDocumentNumber, StoreUtil.getSupplierStore(getSupplier()));

                // The link id is recorded through the tracked setter before the new invoice gets
                // its number.
                setInternalIncomingInvoiceId(incomingInvoice.getId());

                // Увеличиваем номер, если создаем приход
                DocumentNumberManager numberManager = RestoServiceLocator.get(DocumentNumberManager.class);
                // Takes the next number from the incoming invoice's numbering and advances the
                // counter; this happens only on creation, so existing linked invoices keep their
                // numbers.
                incomingInvoice.setDocumentNumber(numberManager.generateNewAndIncrement(incomingInvoice));
            }
        } else {
            // Loads the stored version of this invoice to learn its previous date. If the service
            // returns this very instance, the old date is unknown and the date change is skipped.
            // If there is no stored version, or the stored date equals the incoming invoice's
            // date, the new date is copied. Example: stored 10th, incoming 10th, now 12th gives an
            // incoming date of the 12th; an incoming date of the 11th stays the 11th.
            final OutgoingInvoice oldInvoice = (OutgoingInvoice) DocumentService.getDocument(DocumentType.OUTGOING_INVOICE, getId());
            if (oldInvoice == this) {
                LOG.warn.format("Unable to determine old outgoing invoice (%s) dateIncoming. Skipping to change linked incoming invoice (%s) dateIncoming.", this, incomingInvoice);
            } else if (oldInvoice == null || Objects.equals(oldInvoice.getDateIncoming(), incomingInvoice.getDateIncoming())) {
                incomingInvoice.setDateIncoming(this.getDateIncoming());
            }
            // An existing link needs a buyer; a null buyer fails here with a NullPointerException
            // carrying the message.
            final User supplier = Objects.requireNonNull(getSupplier(), String.format("Invoice %s suppler must be not null", this));
            Store newStore = StoreUtil.getSupplierStore(supplier);
            // The linked invoice must have a single department. If the receiving store now sits in
            // another department, a DeletedEntity record for the old department is saved before
            // the store is moved.
            final DepartmentEntity invoiceDepartment = Objects.requireNonNull(incomingInvoice.getSingleDepartment(), String.format("Incoming invoice %s has no department", incomingInvoice));
            if (!Objects.equals(invoiceDepartment, newStore.getDepartment())) {
                final DeletedEntity deletedEntity = new DeletedEntity(incomingInvoice, invoiceDepartment.getId());
                LOG.warn.format("Invoice %s will be deleted from department %s", incomingInvoice, incomingInvoice.getSingleDepartment());
                deletedEntity.save();
            }
            // Store and supplier are refreshed on every update, so a buyer or representative
            // supplier change on this side moves the incoming invoice as well.
            incomingInvoice.setDefaultStore(newStore);
            incomingInvoice.setSupplier(getDefaultStore().getRepresentativeSupplier());
        }

        // Header fields shared by new and existing linked invoices; the incoming document number
        // records this invoice's number.
        if (incomingInvoice != null) {
            incomingInvoice.setInternalOutgoingInvoiceId(getId());
            incomingInvoice.setConception(getConception());
            incomingInvoice.setComment(getComment());
            incomingInvoice.setIncomingDate(getDateIncoming());
            incomingInvoice.setIncomingDocumentNumber(this.getDocumentNumber());

            // Items are synchronized before the status is chosen and the document is saved.
            updateLinkedIncomingInvoiceItems(incomingInvoice);

            // Status rule: deleted here means deleted there. If this invoice is processed while
            // the linked one was deleted, the linked one returns as NEW. Otherwise it keeps its
            // own status, so a processed incoming invoice stays processed.
            DocumentStatus newStatus = this.getStatus() == DocumentStatus.DELETED ? DocumentStatus.DELETED :
                    (this.getStatus() == DocumentStatus.PROCESSED && incomingInvoice.getStatus() == DocumentStatus.DELETED ?
                            DocumentStatus.NEW : incomingInvoice.getStatus());

            // Fires the status event against the pre-edit copy, then saves with the current
            // terminal user and operation date.
            incomingInvoice.fireDocumentStatusChanged(savedLinkedIncomingInvoice, newStatus);
            incomingInvoice.saveWithStatus(newStatus, TerminalSessionImpl.getUserSafe(), TerminalSessionImpl.getOpDate());
        }

        return incomingInvoice;
    }

    /**
     * Обновление позиций приходной накладной, согласно исходящей.
     *
     * @param incomingInvoice накладная для обновления
     */
    private void updateLinkedIncomingInvoiceItems(@NotNull IncomingInvoice incomingInvoice) {
        // Product replacement by price list applies only when the incoming invoice has a supplier
        // and the property enables it; otherwise an empty map is used.
        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        boolean productAutoReplace = incomingInvoice.getSupplier() != null && restoProperties.isInternalTransferIncomingProductAutoReplace();

        Map<Product, SupplierPriceListItem> replaceMap = productAutoReplace
                ? buildProductReplacementMap(incomingInvoice.getSupplier())
                : Collections.<Product, SupplierPriceListItem>emptyMap();

        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // Loads the stored version of this invoice through EntityManager so items can also match
        // their previously saved amounts; with no stored version the map stays empty.
        final OutgoingInvoice oldInvoice = entityManager.get(OutgoingInvoice.class, getId());
        final Map<Guid, OutgoingInvoiceItem> oldOutgoingItems = new HashMap<>();
        if (oldInvoice != null) {
            oldOutgoingItems.putAll(oldInvoice.getIdToItemMap());
        }
        // Works on a copy of the incoming items. Each matched item is removed so it cannot match
        // twice, and whatever is left at the end is removed from the incoming invoice.
        Set<IncomingInvoiceItem> incomingItems = new HashSet<>(incomingInvoice.getItems());

        // An incoming item matches when it has the same product and its amount equals either this
        // item's saved amount or its current amount. Example: an item saved as 5 and now edited to
        // 7 matches an incoming item of 5 or of 7, but not one of 6.
        for (OutgoingInvoiceItem outgoingItem : getItems()) {
            IncomingInvoiceItem matchingItem = null;
            for (IncomingInvoiceItem incomingItem : incomingItems) {
                if (incomingItem.getProduct().equals(outgoingItem.getProduct())) {
                    BigDecimal amount = incomingItem.getAmount();
                    // сравниваем как с сохраненными данными ИсхНакладной, так и с текущими
                    final OutgoingInvoiceItem oldOutgoingItem = oldOutgoingItems.get(outgoingItem.getId());
                    if (oldOutgoingItem == null || !DecimalUtils.areEqual(amount, oldOutgoingItem.getAmount())) {
                        // количество не совпало ни с сохраненным, ни с текущим - позиция не подходит
                        if (!DecimalUtils.areEqual(amount, outgoingItem.getAmount())) {
                            continue;
                        }
                    }

                    incomingItems.remove(incomingItem);
                    matchingItem = incomingItem;
                    break;
                }
            }

            if (matchingItem != null) {
                processOldItem(incomingInvoice, productAutoReplace, replaceMap, matchingItem, outgoingItem);
            } else {
                matchingItem = createNewIncomingInvoiceItem(incomingInvoice, productAutoReplace, replaceMap, outgoingItem);
            }
            // Whether the incoming item was matched or created, its actual amount is copied back
            // onto this item.
            outgoingItem.setActualAmount(matchingItem.getActualAmount());
        }

        // Incoming items that no outgoing item claimed are removed, so both invoices end with the
        // same set of positions.
        for (IncomingInvoiceItem item : incomingItems) {
            incomingInvoice.removeItem(item);
        }
    }

    // Adapter that unpacks an outgoing item's fields into the full factory method below.
    @NotNull
    private static IncomingInvoiceItem createNewIncomingInvoiceItem(IncomingInvoice incomingInvoice,
                                                                    boolean productAutoReplace,
                                                                    Map<Product, SupplierPriceListItem> replaceMap,
                                                                    OutgoingInvoiceItem outgoingItem) {
        return createNewIncomingInvoiceItem(incomingInvoice, productAutoReplace, replaceMap,
                outgoingItem.getNum(),
                outgoingItem.getProduct(),
                outgoingItem.getPrice(),
                outgoingItem.getPriceWithoutNds(),
                outgoingItem.getAmount(),
                outgoingItem.getSum(),
                outgoingItem.getPriceUnit(),
                outgoingItem.getAmountUnit(),
                outgoingItem.getContainerId(),
                outgoingItem.getDiscountSum(),
                outgoingItem.getCode(),
                outgoingItem.getNdsPercent(),
                outgoingItem.getSumWithoutNds());
    }

    // Creates the item in the incoming invoice's default store and adds it at once. The supplier
    // product is set to the original product, since the replacement map is keyed by it.
    @NotNull
    private static IncomingInvoiceItem createNewIncomingInvoiceItem(IncomingInvoice incomingInvoice,
                                                                    final boolean productAutoReplace,
                                                                    final Map<Product, SupplierPriceListItem> replaceMap,
                                                                    int num,
                                                                    Product product,
                                                                    BigDecimal price,
                                                                    @Nullable BigDecimal priceWithoutNds,
                                                                    BigDecimal amount,
                                                                    BigDecimal sum,
                                                                    MeasureUnit priceUnit,
                                                                    MeasureUnit amountUnit,
                                                                    Guid containerId,
                                                                    BigDecimal discountSum,
                                                                    String code,
                                                                    BigDecimal ndsPercent,
                                                                    BigDecimal sumWithoutNds) {
        IncomingInvoiceItem incomingItem = new IncomingInvoiceItem(incomingInvoice, num, product,
                incomingInvoice.getDefaultStore(), price, amount, sum, priceUnit, amountUnit);
        incomingInvoice.addItem(incomingItem);
        incomingItem.setSupplierProduct(product);
        incomingItem.setContainerId(containerId);
        incomingItem.setDiscountSum(discountSum);
        incomingItem.setCode(code);
        incomingItem.setNdsPercent(ndsPercent);
        incomingItem.setSumWithoutNds(sumWithoutNds);
        incomingItem.setPriceWithoutNds(priceWithoutNds);

        // Alcohol-class products take the first of their ordered producers, or null when the list
        // is empty.
        if (product != null && product.getAlcoholClass() != null) {
            final User producer = Iterables.getFirst(product.getProducersOrdered(), null);
            incomingItem.setProducer(producer);
        }

        // Replacement runs before the actual amount is set, so a container replacement's
        // multiplied amount is what the actual amount copies.
        if (productAutoReplace) {
            replaceProductByPrice(incomingItem, replaceMap);
        }
        // The property decides whether a new linked item starts with zero accepted quantity or
        // with its full amount.
        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        boolean fillZeroActualAmount = restoProperties.isFillZeroLinkedIncomingInvoiceActualAmount();
        incomingItem.setActualAmount(fillZeroActualAmount ? BigDecimal.ZERO : incomingItem.getAmount());

        return incomingItem;
    }

    // Public variant without price-list replacement; the null map is never read because
    // auto-replace is false.
    @NotNull
    public static IncomingInvoiceItem createNewIncomingInvoiceItem(IncomingInvoice incomingInvoice,
                                                                   int num,
                                                                   Product product,
                                                                   BigDecimal price,
                                                                   @Nullable BigDecimal priceWithoutNds,
                                                                   BigDecimal amount,
                                                                   BigDecimal sum,
                                                                   MeasureUnit priceUnit,
                                                                   MeasureUnit amountUnit,
                                                                   Guid containerId,
                                                                   BigDecimal discountSum,
                                                                   String code,
                                                                   BigDecimal ndsPercent,
                                                                   BigDecimal sumWithoutNds) {
        return createNewIncomingInvoiceItem(incomingInvoice, false, null, num, product, price, priceWithoutNds, amount, sum, priceUnit, amountUnit,
                containerId, discountSum, code, ndsPercent, sumWithoutNds);
    }

    // Overwrites every mirrored field of a matched incoming item from the outgoing item. The
    // supplier product is reset to the outgoing product so replacement is always keyed by it, even
    // after an earlier replacement changed the product.
    private void processOldItem(IncomingInvoice incomingInvoice,
                                boolean productAutoReplace,
                                Map<Product, SupplierPriceListItem> replaceMap,
                                IncomingInvoiceItem incomingItem,
                                OutgoingInvoiceItem outgoingItem) {
        // The amount is captured before it is overwritten. Example: old 5, actual 5, new 7 gives
        // an actual of 7; if the receiver had set the actual to 4, it stays 4.
        BigDecimal oldAmount = incomingItem.getAmount();
        incomingItem.setNum(outgoingItem.getNum());
        incomingItem.setProduct(outgoingItem.getProduct());
        incomingItem.setStore(incomingInvoice.getDefaultStore());
        incomingItem.setPrice(outgoingItem.getPrice());
        incomingItem.setPriceWithoutNds(outgoingItem.getPriceWithoutNds());
        incomingItem.setAmount(outgoingItem.getAmount());
        incomingItem.setSum(outgoingItem.getSum());
        incomingItem.setPriceUnit(outgoingItem.getPriceUnit());
        incomingItem.setAmountUnit(outgoingItem.getAmountUnit());

        incomingItem.setSupplierProduct(outgoingItem.getProduct());
        incomingItem.setContainerId(outgoingItem.getContainerId());
        incomingItem.setDiscountSum(outgoingItem.getDiscountSum());
        incomingItem.setCode(outgoingItem.getCode());
        incomingItem.setNdsPercent(outgoingItem.getNdsPercent());
        incomingItem.setSumWithoutNds(outgoingItem.getSumWithoutNds());

        if (productAutoReplace) {
            replaceProductByPrice(incomingItem, replaceMap);
        }

        // Update incoming actual amount if:
        // - invoice is not processed
        // - old amount == actual amount
        if (incomingInvoice.getStatus() != DocumentStatus.PROCESSED &&
                DecimalUtils.areEqual(oldAmount, incomingItem.getActualAmount())) {
            incomingItem.setActualAmount(incomingItem.getAmount());
        }
    }

    /**
     * Замена продукта в позиции накладной по прайс-листу поставщика.
     * Если для замены найдена тара, она назначается позиции и количество пересчитывается,
     * в противном случае тара позиции сбрасывается.
     *
     * @param item        позиция, в которой надо заменить продукт
     * @param replaceMap  таблица с заменами
     * @return true если продукт заменен и назначена тара
     */
    private static boolean replaceProductByPrice(IncomingInvoiceItem item, Map<Product, SupplierPriceListItem> replaceMap) {
        // Looks up the item's supplier product. When found, the product becomes the price list's
        // native product. If the listed container exists, the amount is multiplied by the
        // container count; for example, 3 with a count of 12 becomes 36. Otherwise the container
        // is cleared and the amount is kept.
        SupplierPriceListItem supplierInfo = replaceMap.get(item.getSupplierProduct());
        if (supplierInfo == null) {
            return false;
        }
        Product incomeProduct = supplierInfo.getNativeProduct();
        final Container container = incomeProduct.getContainerById(supplierInfo.getContainerId());
        item.setProduct(incomeProduct);
        if (container != null) {
            item.setContainerId(container.getId());
            item.setAmount(DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(container.getCount(), item.getAmount()));
            return true;
        } else {
            item.setContainerId(null);
            return false;
        }
    }

    // Uses the supplier's price list valid on this invoice's date and keeps only entries whose
    // supplier product appears among this invoice's products. Without a price list the map is
    // empty.
    private Map<Product, SupplierPriceListItem> buildProductReplacementMap(User supplier) {
        SupplierPriceListTable priceListTable = RestoServiceLocator.get(SupplierPriceListTable.class);
        SupplierPriceList supplierPriceList = priceListTable.getByDate(supplier, getDateIncoming());
        if (supplierPriceList == null) {
            return Collections.emptyMap();
        }
        Set<Product> outgoingProducts = Sets.newHashSet(Collections2.transform(this.getItems(), ProductDocumentItem.FUNCTION_PRODUCT));
        try {
            Collection<SupplierPriceListItem> invoiceProductPriceItems = Collections2.filter(
                    supplierPriceList.getItems(),
                    Predicates.compose(Predicates.in(outgoingProducts), SupplierPriceListItem.FUNCTION_SUPPLIER_PRODUCT));
            // uniqueIndex rejects two entries for the same supplier product with
            // IllegalArgumentException, which is turned into a user-facing price list conflict
            // error.
            return Maps.uniqueIndex(invoiceProductPriceItems, SupplierPriceListItem.FUNCTION_SUPPLIER_PRODUCT);
        } catch (IllegalArgumentException e) {
            throw DisplayableException.message(RestoServerErrors.OutgoingInvoice_price_list_conflit).cause(e);
        }
    }

    // The copy gets no link, so it never points at the incoming invoice of the original.
    @Override
    public OutgoingInvoice duplicate(String newDocumentNumber) {
        OutgoingInvoice duplicate = (OutgoingInvoice) super.duplicate(newDocumentNumber);
        duplicate.setInternalIncomingInvoiceId(null);
        return duplicate;
    }

    // Keeps the link id from the saved version whenever that version has one, so an edited copy
    // without the id does not orphan the incoming invoice; checkStores then runs and may throw.
    @Override
    public void onBeforeUserSave(AbstractDocument<?> oldDocument, DocumentStatus newStatus) {
        super.onBeforeUserSave(oldDocument, newStatus);

        if (oldDocument instanceof OutgoingInvoice) {
            final OutgoingInvoice oldInvoice = (OutgoingInvoice) oldDocument;
            if (oldInvoice.internalIncomingInvoiceId != null) {
                this.internalIncomingInvoiceId = oldInvoice.internalIncomingInvoiceId;
            }
        }

        checkStores();
    }

    /**
     * При приемке внутреннего прихода этот метод используется для заполнения actualAmount расходной накладной
     * @param incomingInvoice приход
     */
    public void fillActualAmountsFromIncomingInvoice(@NotNull IncomingInvoice incomingInvoice) {
        // Marks the entity as updating before item amounts change; update() closes that at the
        // end.
        updating();

        Set<IncomingInvoiceItem> incomingItems = new HashSet<>(incomingInvoice.getItems());

        for (OutgoingInvoiceItem outgoingItem : getItems()) {
            IncomingInvoiceItem matchingItem = null;

            // Matching here is stricter than during synchronization: product and current amount
            // must both agree, and outgoing items with no match keep their actual amount.
            for (IncomingInvoiceItem incomingItem : incomingItems) {
                if (incomingItem.getProduct().equals(outgoingItem.getProduct()) &&
                        DecimalUtils.areEqual(incomingItem.getAmount(), outgoingItem.getAmount())) {
                    incomingItems.remove(incomingItem);
                    matchingItem = incomingItem;
                    break;
                }
            }

            if (matchingItem != null) {
                outgoingItem.setActualAmount(matchingItem.getActualAmount());
            }
        }

        update();
    }

    // Computed only for internal transfers to a buyer within the same legal entity when sums are
    // recalculated by cost. It compares each item's sum with its cost from DocumentService and
    // returns true at the first item where they differ.
    public boolean hasCostDifference() {
        // не считаем для проводки 0 для документов, которые не возвращают проводку с суммами по себестоимости
        if (isInternalTransfer() && getSupplier() != null && isRecalculateSumByCost()) {
            Store supplierStore = StoreUtil.getSupplierStore(getSupplier());
            DepartmentEntity incomingDepartment = supplierStore.getDepartment();
            DepartmentEntity outgoingDepartment = getSingleDepartment();
            if (outgoingDepartment != null && DocumentHelper.isSameJurPerson(outgoingDepartment, incomingDepartment)) {
                Map<Guid,BigDecimal> itemIdsCosts = DocumentService.getDocumentItemsCosts(getId());
                for (OutgoingInvoiceItem item : getItems()) {
                    BigDecimal sumCost = itemIdsCosts.get(item.getId());
                    if (DecimalUtils.NULL_FIRST_ORDERING.compare(item.getSum(), sumCost) != 0) {
                        return true;
                    }
                }
                return false;
            }
        }

        return false;
    }

    // True when any item of a linked internal transfer has an actual amount that differs from its
    // amount; items with no actual amount are skipped.
    private boolean hasDifference() {
        if (isInternalTransfer() && internalIncomingInvoiceId != null) {
            for (OutgoingInvoiceItem item : getItems()) {
                BigDecimal actualAmount = item.getActualAmount();
                if (actualAmount != null) {
                    if (DecimalUtils.NULL_FIRST_ORDERING.compare(item.getAmount(), actualAmount) != 0) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    // Adds this class's flags to the base list record; both difference checks run each time a
    // record is built.
    @Override
    public OutgoingDocumentListRecord createRecord() {
        OutgoingDocumentListRecord result = super.createRecord();
        result.setHasDifference(hasDifference());
        result.setHasCostDifference(hasCostDifference());
        result.setAutomatic(this.isAutomatic());
        result.setEditable(this.isEditable());
        return result;
    }

    // A processed invoice must have a buyer, or a NullPointerException is thrown. When the buyer
    // represents a store, that store and this invoice's default store must be in different
    // departments, or a displayable error is raised.
    public void checkStores() {
        final User supplier = this.getSupplier();
        if (this.getStatus() == DocumentStatus.PROCESSED) {
            Objects.requireNonNull(supplier, "When OutgoingInvoice document status == PROCESSED: supplier must be not null");
        }

        if (supplier != null && supplier.isRepresentsStore()) {
            final Store supplierStore = StoreUtil.getSupplierStore(supplier);
            final Store store = getDefaultStore();
            if (Objects.equals(supplierStore.getDepartment(), store.getDepartment())) {
                throw DisplayableException.error(RestoServerErrors.OutgoingInvoiceCannotHaveStoresFromSameDepartment);
            }
        }
    }

    // Error reported by the base class when the buyer is missing.
    @Override
    protected RestoServerErrors getErrorForMissingSupplier() {
        return RestoServerErrors.OutgoingInvoice_buyer_is_missing;
    }

    // Outgoing invoices always require a store.
    @Override
    protected boolean isStoreRequired() {
        return true;
    }
}
