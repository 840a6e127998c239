/*
 * Persisted, cached event that records one written-off item. It holds the item's product, size,
 * amount factor and amount, the source store, target account and counteragent, the id and number
 * of the write-off document, and the id of its item. The main constructor copies all of these from
 * an AssemblyWriteoffDocument and one of its items, and dates the event by the document's incoming
 * date. The public Property constants name the mapped fields for queries. Later steps can negate
 * the amount or redirect accounting to an override product, and undoProcess removes the accounting
 * transactions created from this event.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.config.Conception;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.Sparse;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.IndexedProperty;
import resto.db.hibernate.Property;
import resto.event.RestoEvent;
import resto.event.RestoEventLoader;
import resto.front.User;
import resto.utils.DecimalUtils;
import resto.utils.math.Decimal;

@Entity
@RootCachedEntity(loader = RestoEventLoader.class)
@Access(AccessType.FIELD)
@TableIndexes(value = {
        @TableIndex(columnNames = {"writeoffDocumentId"}),
        @TableIndex(columnNames = {"storeFrom", "date"}, clustered = true)
})
@Sparse(exceptColumns = {
        "date", "storeFrom", "accountTo", "product", "writeoffDocumentId",
        "documentItemId", "writeoffDocumentNumber"
})
public class ProductWriteoffEvent extends RestoEvent implements WithProductSize {

    // Each constant's string must match its field name exactly, as it does for type, product,
    // amount and the rest below.
    public static final IndexedProperty<TransactionType> TYPE = new IndexedProperty<>("type");
    public static final Property<Product> PRODUCT = new Property<>("product");
    public static final Property<Product> INCOMING_OVERRIDE_PRODUCT = new Property<>("incomingOverrideProduct");
    public static final ComparableProperty<Decimal> AMOUNT = new ComparableProperty<>("amount");
    public static final Property<Store> STORE_FROM = new Property<>("storeFrom");
    public static final Property<Account> ACCOUNT_TO = new Property<>("accountTo");
    public static final Property<User> COUNTERAGENT_TO = new Property<>("counteragentTo");
    public static final Property<RestaurantSection> COOKING_PLACE = new Property<>("cookingPlace");
    public static final Property<Guid> SESSION_ID = new Property<>("sessionId");

    public static final Property<Guid> WRITEOFF_DOCUMENT_ID = new Property<>("writeoffDocumentId");

    public static final Property<Guid> DOCUMENT_ITEM_ID = new Property<>("documentItemId");

    @Type(type = "resto.back.accounting.TransactionTypeMapping")
    @Column(length = 20)
    private TransactionType type;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Product product;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private ProductSize productSize;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal amountFactor;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private Product incomingOverrideProduct;

    @Type(type = "resto.db.hibernate.type.DecimalType")
    private Decimal amount;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Store storeFrom;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account accountTo;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User counteragentTo;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private RestaurantSection cookingPlace;

    @Column(name = "session_id")
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid sessionId;

    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid writeoffDocumentId;

    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid documentItemId;

    private String writeoffDocumentNumber;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Conception conception;

    /**
     * Hibernate
     */
    @SuppressWarnings("WeakerAccess")
    protected ProductWriteoffEvent() {
        // The not-null factor is left unset only on this argument-less path used when loading.
        this.amountFactor = null;
    }

    public <TItem extends AssemblyWriteoffItem> ProductWriteoffEvent(
            TransactionType type, Store storeFrom, Account accountTo, User counteragentTo,
            @org.jetbrains.annotations.NotNull AssemblyWriteoffDocument<TItem> doc,
            @org.jetbrains.annotations.NotNull TItem item) {
        // The event is dated by the document's incoming date. storeFrom, accountTo and
        // counteragentTo come from the caller rather than from the document.
        super(doc.getDateIncoming());
        this.type = type;
        this.storeFrom = storeFrom;
        this.accountTo = accountTo;
        this.counteragentTo = counteragentTo;

        // Product, size and factor are taken from the item at construction, so reassigning them on
        // the item later does not change this event.
        this.product = item.getProduct();
        this.productSize = item.getProductSize();
        this.amountFactor = item.getAmountFactor();
        // The amount is held as Decimal for its column type; getAmount converts it back to
        // BigDecimal.
        this.amount = Decimal.valueOf(item.getAmount());
        // The document is linked by id and number only, with the item id alongside. These columns
        // are indexed or excluded from sparse storage.
        this.writeoffDocumentId = doc.getId();
        this.conception = doc.getConception();
        this.writeoffDocumentNumber = doc.getDocumentNumber();
        this.documentItemId = item.getId();
        this.sessionId = doc.getSessionId();
    }

    // Always reports zero items.
    public int getItemsCount() {
        return 0;
    }

    public Guid getSessionId() {
        return sessionId;
    }

    public void setSessionId(Guid sessionId) {
        // The change is bracketed by updating() and update(), as in negate.
        updating();
        this.sessionId = sessionId;
        update();
    }

    public BigDecimal getAmount() {
        return amount.toBigDecimal();
    }

    public Store getStoreFrom() {
        return storeFrom;
    }

    public Account getAccountTo() {
        return accountTo;
    }

    public User getCounteragentTo() {
        return counteragentTo;
    }

    public RestaurantSection getCookingPlace() {
        return cookingPlace;
    }

    public void setCookingPlace(RestaurantSection cookingPlace) {
        this.cookingPlace = cookingPlace;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Product getProduct() {
        return product;
    }

    @Nullable
    @Override
    public ProductSize getProductSize() {
        return productSize;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountFactor() {
        return amountFactor;
    }

    public void setAmountFactor(@org.jetbrains.annotations.NotNull BigDecimal amountFactor) {
        this.amountFactor = amountFactor;
    }

    // True only for PRODUCTION; TRANSFORMATION and all other types give false.
    public boolean isProduction() {
        return type == TransactionType.PRODUCTION;
    }

    // Worked example: an event of amount 5 yields 5 for PRODUCTION or any other type except
    // TRANSFORMATION, and yields 0 for TRANSFORMATION.
    public BigDecimal getProductionAmount() {
        // При трансформации количество произведённой продукции считается нулевым.
        return type == TransactionType.TRANSFORMATION
               ? BigDecimal.ZERO
               : getAmount();
    }

    /**
     * Отменяет транзакции, созданные на основе этого списания.
     */
    public void undoProcess() {
        // Both services are looked up from RestoServiceLocator on each call. Every transaction the
        // DAO links to this event is deleted, while the event itself is left in place.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        em.deleteAll(transactionsDao.getByWriteoffEvent(this));
    }

    public String getWriteoffDocumentNumber() {
        return writeoffDocumentNumber;
    }

    public Guid getWriteoffDocumentId() {
        return writeoffDocumentId;
    }

    public Guid getDocumentItemId() {
        return documentItemId;
    }

    public TransactionType getType() {
        return type;
    }

    public void setType(TransactionType type) {
        this.type = type;
    }

    @Nullable
    public Conception getConception() {
        return conception;
    }

    public void negate() {
        updating();
        // Flips the sign of the stored amount, for example from 3 to -3, through
        // DecimalUtils.nullSafeNegate, between updating() and update().
        this.amount = DecimalUtils.nullSafeNegate(amount);
        update();
    }

    /**
     * Возвращает продукт учёта, заменяющий блюдо, или {@code null}, если замена не задана.
     *
     * @return изменённый продукт учёта
     */
    public Product getIncomingOverrideProduct() {
        return incomingOverrideProduct;
    }

    public void setIncomingOverrideProduct(Product incomingOverrideProduct) {
        this.incomingOverrideProduct = incomingOverrideProduct;
    }

    /**
     * Возвращает продукт учёта транзакции: заменяющий продукт, если он задан, иначе блюдо.
     *
     * @return продукт учёта
     */
    public Product getIncomingProduct() {
        // Worked example: with no override, the event's own product is returned. Once
        // setIncomingOverrideProduct sets another product, that product is returned instead.
        return this.incomingOverrideProduct == null ? this.product : this.incomingOverrideProduct;
    }
}
