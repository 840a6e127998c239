/*
 * A stock-count event for one product in one store at a date, holding the counted amount and the
 * accounts for surplus and shortage. processRules asks TransactionsDao for the book amount at that
 * date and subtracts it from the count. It then saves a ProductInventoryCorrection for the negated
 * difference. undoProcess deletes the corrections through the same DAO. reprocess calls undo
 * before processing, so each run replaces the earlier correction instead of adding another. Rows
 * are indexed by inventory id and clustered by store and date.
 */
package resto.back.store;

import com.google.common.annotations.VisibleForTesting;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.store.dao.LoadedStoreEvents;
import resto.caller.OperationInfo;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.event.RestoEvent;
import resto.event.RestoEventLoader;
import resto.front.CafeSetup;
import resto.utils.DateUtils;

@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = RestoEventLoader.class)
@TableIndexes({
    @TableIndex(columnNames = "inventory_id"),
    @TableIndex(columnNames = {"store", "date"}, clustered = true),
})
public class ProductInventoryEvent extends RestoEvent {
    // Typed field names so other code can refer to these columns as Property values.
    public static final Property<Guid> INVENTORY_ID = new Property<Guid>("inventoryId");
    public static final Property<Guid> INVENTORY_ITEM_ID = new Property<Guid>("inventoryItemId");
    public static final Property<Store> STORE = new Property<Store>("store");
    public static final Property<Product> PRODUCT = new Property<Product>("product");

    @Column(name = "inventory_id")
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid inventoryId;
    // Id of the inventory document line this event came from; it becomes the correction's item id.
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid inventoryItemId;
    private String inventoryNumber;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Store store;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Product product;
    // Фактическое (введенное при проведении инвентаризации) количество товара
    private BigDecimal amountRequired;
    // Счета для учета разницы при проведении ревизии
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account accountSurplus;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account accountShortage;
    // Nullable; passed on unchanged as the correction's conception.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Conception conception;
    // Copied into the correction's TransactionSettings as its session id.
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private Guid sessionId;
    // Данные пользователя, создавшего документ инвентаризации. Кешируются для создания проводок
    @Transient @Nullable
    private OperationInfo createdInfo;
    // Transient like createdInfo, so it is only set by the inventory constructor; an event loaded
    // from storage passes null author info to new corrections.
    @Transient @Nullable
    private OperationInfo modifiedInfo;

    protected ProductInventoryEvent() {}

    // Takes date, store and accounts from the inventory document, then copies its document ids,
    // number, conception, session and author info.
    public ProductInventoryEvent(@NotNull IncomingInventory inventory,
                                 @NotNull IncomingInventoryItem item,
                                 @NotNull Product product,
                                 @NotNull BigDecimal amountRequired) {
        this(inventory.getDateIncoming(), inventory.getStore(), product, amountRequired,
                inventory.getAccountSurplus(), inventory.getAccountShortage());

        this.inventoryId = inventory.getId();
        this.inventoryNumber = inventory.getDocumentNumber();
        this.conception = inventory.getConception();
        this.sessionId = inventory.getSessionId();
        this.inventoryItemId = item.getId();
        this.modifiedInfo = inventory.getModifiedInfo();
        this.createdInfo = inventory.getCreatedInfo();
    }

    // Leaves inventory id, item id, number, conception, session and author info null.
    @VisibleForTesting
    public ProductInventoryEvent(@NotNull Date date, @NotNull Store store, @NotNull Product product,
                                 @NotNull BigDecimal amountRequired, @NotNull Account accountSurplus,
                                 @NotNull Account accountShortage) {
        super(date);
        this.store = store;
        this.product = product;
        this.amountRequired = amountRequired;
        this.accountSurplus = accountSurplus;
        this.accountShortage = accountShortage;
    }

    // Sets only store and product; the token parameter limits who can call this constructor, and
    // everything else stays null.
    public ProductInventoryEvent(Store store, Product product, LoadedStoreEvents.ProductInventoryEventStubCreationToken token) {
        this.store = store;
        this.product = product;
    }

    // Always reports zero items.
    public int getItemsCount() {
        return 0;
    }

    public Guid getInventoryId() {
        return inventoryId;
    }

    public Guid getInventoryItemId() {
        return inventoryItemId;
    }

    public String getInventoryNumber() {
        return inventoryNumber;
    }

    public Store getStore() {
        return store;
    }

    public Product getProduct() {
        return product;
    }

    public BigDecimal getAmountRequired() {
        return amountRequired;
    }

    public Account getAccountSurplus() {
        return accountSurplus;
    }

    public Account getAccountShortage() {
        return accountShortage;
    }

    @Nullable
    public Conception getConception() {
        return conception;
    }

    public Guid getSessionId() {
        return sessionId;
    }

    // Deletes the corrections tied to this event through TransactionsDao.
    public void undoProcess() {
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        transactionsDao.deleteInventoryCorrection(this);
    }

    // Undo must come first: updateCorrection always saves a new correction, so skipping it would
    // leave two for one event.
    public void reprocess() {
        undoProcess();
        processRules();
    }

    public void processRules() {
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);

        // Book quantity of this product in this store as of the event date.
        BigDecimal amountActual = transactionsDao.getTotalAmount(getDate(), getStore(), getProduct());
        // Example: counted 10 against 12 on the books gives -2, a shortage; counted 15 against 12
        // gives +3, a surplus.
        BigDecimal difference = amountRequired.subtract(amountActual);

        Account toAccount;
        // A zero difference takes the surplus branch and still saves a correction with amount
        // zero.
        if (difference.signum() >= 0) {
            // Uses the cafe-wide account when the event has none of its own; the shortage branch
            // falls back the same way.
            toAccount = accountSurplus != null ? accountSurplus :
                    CafeSetup.getCafe().getAccounts().getInventorySurplus();
        }
        else {
            toAccount = accountShortage != null ? accountShortage :
                    CafeSetup.getCafe().getAccounts().getInventoryShortage();
        }

        // Negating means a shortage of 2 is posted as 2 leaving the store, and a surplus of 3 as
        // -3.
        updateCorrection(toAccount, getDate(), difference.negate());
    }

    // Always creates and saves a new correction without looking for an existing one; the
    // department comes from the store.
    private void updateCorrection(Account toAccount, Date date, BigDecimal amount) {
        ProductInventoryCorrection newCorrection =
                new ProductInventoryCorrection(date, toAccount, amount, modifiedInfo, createdInfo, this);
        newCorrection.setDepartment(store.getDepartment());
        newCorrection.save();
    }

    @Override
    protected String toStringOverride() {
        // Guards against a null date so the string can still be built for stub events.
        String formatedDate = getDate() == null ? null : DateUtils.TIMESTAMP_FORMAT.format(getDate());
        return String.format("%s{date: %s, store: %s, product: %s, amountRequired: %s}",
                super.toStringOverride(), formatedDate, store, product, amountRequired);
    }
}
