/*
 * Records one sold, deleted or written-off order line as a persistent Hibernate event, built from
 * an OrderPaymentEvent and an order entry when the order is paid. The constructors copy order,
 * dish, session and deletion data, resolve the cooking place and its default store, take the VAT
 * percent and then derive the money sums through recomputeSums, so those inputs must be in place
 * before it runs. getDocumentProcessor and the calculateIncomingReturnedInvoiceProcessingMode
 * methods decide from product type, cashdesk purchase, write-off payment type, removal type and
 * deletion status which store document, if any, the event produces. Several references also have a
 * read-only Guid column over the same database column, and the id getters prefer the loaded
 * entity. UpgradeHelper fills fields that stored rows left null.
 */
package resto.back.sales;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.CallbackException;
import org.hibernate.Session;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.LazyToOne;
import org.hibernate.annotations.LazyToOneOption;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.classic.Lifecycle;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.hibernate.engine.spi.PersistentAttributeInterceptable;
import org.hibernate.engine.spi.PersistentAttributeInterceptor;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.documents.DocumentType;
import resto.back.localTax.LocalTaxInfo;
import resto.back.store.IncomingReturnedInvoiceProcessingMode;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductType;
import resto.back.store.Store;
import resto.back.store.StoreUtil;
import resto.back.store.TaxCategory;
import resto.back.store.WithLocalTaxInfo;
import resto.back.store.WithSplitVat;
import resto.back.store.dao.LoadedProductsDao;
import resto.back.store.dao.LoadedStoreEvents;
import resto.config.Conception;
import resto.config.CookingPlaceType;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.Sparse;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.UncheckedReference;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.IndexedProperty;
import resto.db.hibernate.Property;
import resto.event.RestoEvent;
import resto.event.StoreBase;
import resto.front.CafeSessionProperties;
import resto.front.ServiceFee;
import resto.front.ServiceFeeStrategy;
import resto.front.User;
import resto.front.card.DiscountCardType;
import resto.front.card_processing.CardOperationOrderItem;
import resto.front.order.ChoiceOrderItem;
import resto.front.order.OrderDeletionMethod;
import resto.front.order.OrderEntry;
import resto.front.order.OrderItem;
import resto.front.order.OrderSumCorrection;
import resto.front.order.RemovalType;
import resto.front.order.discount.Discount;
import resto.front.order.discount.DiscountType;
import resto.front.payment.PaymentSystem;
import resto.front.payment.PaymentType;
import resto.front.processing.BuyAtFrontIncomingInvoiceProcessor;
import resto.front.processing.DocumentProcessor;
import resto.front.processing.IncomingServiceDocumentProcessor;
import resto.front.processing.OutgoingServiceDocumentProcessor;
import resto.front.processing.PartiallyProcessableDocument;
import resto.front.processing.SalesDocumentProcessor;
import resto.incentive.context.CalculationItemSaleEvent;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.SalesUtil;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@Entity
@RootCachedEntity(loader = LoadedStoreEvents.ItemSaleEventsLoader.class)
@Access(AccessType.FIELD)
@TableIndexes({
// Clustered index on date and orderId; on PostgreSQL deletedWithWriteoff is added as a third key
// column, so per-day order lookups that also filter on deletion status stay within the index.
@TableIndex(columnNames = {"date", "orderId"}, postgresColumnNames = {"date", "orderId", "deletedWithWriteoff"}, clustered = true),
@TableIndex(columnNames = {"orderId"}),
@TableIndex(columnNames = {"session_id"}),
@TableIndex(name = "ItemSaleEvent_ItemSaleEventDiscount", columnNames = {"date", "id"}),
@TableIndex(name = "ItemSaleEvent_DbGuidsFilter", columnNames = {"id"}, filteringCondition = "discountSums IS NOT NULL"),
@TableIndex(name = "ItemSaleEvent_PersonalReport", columnNames = {"waiter", "date", "department"}, includedColumnNames = {"deletedWithWriteoff", "orderId", "dishDiscountSum"}),
})
@Sparse
@XmlRootElement
@FrontSourceEntity(override = {
"      date    ? getSessionOperationalDay(itemSaleEvent.getSessionId())",
"conception    ?             getSaleEventConception(session, saleEvent)",
"     store null                         cookingPlace.getDefaultStore()"
})
public class ItemSaleEvent extends RestoEvent implements Lifecycle,
                                                         PersistentAttributeInterceptable,
                                                         WithDocumentProcessor, StoreBase, WithSplitVat, WithLocalTaxInfo,
                                                         Validatable, CalculationItemSaleEvent {

    // Each Property constant holds a mapped property path for building Hibernate criteria; the
    // name string must match the field name or embedded path, or queries built from it fail at run
    // time.
    public static final Property<DishDeletionStatus> DELETED_WITH_WRITEOFF = new Property<>("deletedWithWriteoff");
    public static final Property<User> WAITER = new Property<>("waiter");
    public static final Property<Guid> WAITER_ID = new Property<>("waiterId");
    // Dotted path into the embedded CafeSessionProperties; SESSION_NUMBER below reaches into the
    // same embedded value.
    public static final Property<Guid> SESSION_ID = new Property<>("session.id");
    public static final Property<Account> PAYMENT_SYSTEM_ACCOUNT = new Property<>("paymentSystemAccount");
    public static final Property<Conception> CONCEPTION = new Property<>("conception");
    public static final Property<Guid> CONCEPTION_ID = new Property<>("conceptionId");
    public static final Property<Boolean> PROCESSED = new Property<>("processed");
    public static final Property<Boolean> NDS_ENABLED = new Property<>("ndsEnabled");
    public static final Property<Product> SOLD_WITH_DISH = new Property<>("soldWithDish");
    public static final Property<Guid> SOLD_WITH_ITEM = new Property<>("soldWithItem");
    public static final Property<RemovalType> REMOVAL_TYPE = new Property<>("removalType");
    public static final Property<Product> DISH_INFO = new Property<>("dishInfo");
    public static final Property<ProductSize> DISH_SIZE = new Property<>("dishSize");
    public static final Property<Guid> SOURCE_EVENT_ID = new Property<>("sourceEventId");
    public static final Property<Guid> RESTAURANT_SECTION_ID = new Property<>("restaurantSectionId");
    public static final Property<Guid> COOKING_PLACE_TYPE_ID = new Property<>("cookingPlaceTypeId");
    public static final IndexedProperty<PaymentType> WRITOFF_PAYMENT_TYPE = new IndexedProperty<>("writeoffPaymentType");
    public static final Property<Store> STORE = new Property<>("store");
    public static final Property<Guid> ORDER_ID = new Property<>("orderId");
    public static final Property<Guid> ORDER = new Property<>("order");
    public static final ComparableProperty<Integer> SESSION_NUMBER = new ComparableProperty<>("session.number");
    public static final ComparableProperty<BigDecimal> DISH_DISCOUNT_SUM = new ComparableProperty<>("dishDiscountSum");
    public static final ComparableProperty<BigDecimal> NDS_SUM = new ComparableProperty<>("ndsSum");
    public static final ComparableProperty<BigDecimal> NDS = new ComparableProperty<>("nds");
    public static final ComparableProperty<BigDecimal> DISH_SUM = new ComparableProperty<>("dishSum");
    public static final ComparableProperty<BigDecimal> DISH_AMOUNT = new ComparableProperty<>("dishAmount");
    public static final ComparableProperty<BigDecimal> DISH_PRICE = new ComparableProperty<>("dishPrice");
    public static final ComparableProperty<Date> OPEN_TIME = new ComparableProperty<>("openTime");
    public static final ComparableProperty<Date> PRINT_TIME = new ComparableProperty<>("printTime");
    // Matches rows whose deletion status column is null as well as NOT_DELETED, which agrees with
    // getDeletedWithWriteoff reading null as NOT_DELETED.
    public static final Criterion CRITERION_NOT_DELETED = Restrictions.disjunction()
        .add(DELETED_WITH_WRITEOFF.isNull())
        .add(DELETED_WITH_WRITEOFF.isEqualTo(DishDeletionStatus.NOT_DELETED));
    // Adds DELETED_WITH_WRITEOFF to the not-deleted filter, so the only status this criterion
    // leaves out is DELETED_WITHOUT_WRITEOFF.
    public static final Criterion CRITERION_NOT_DELETED_OR_DELETED_WITH_WRITEOFF = Restrictions.disjunction()
        .add(CRITERION_NOT_DELETED)
        .add(DELETED_WITH_WRITEOFF.isEqualTo(DishDeletionStatus.DELETED_WITH_WRITEOFF));
    // Shared processor that getDocumentProcessor returns for an ordinary sale that has neither a
    // write-off payment type nor a removal type.
    public static final DocumentProcessor<?, ItemSaleEvent, ?, ?> DEFAULT_DOCUMENT_PROCESSOR = new SalesDocumentProcessor();
    // Set by Hibernate through $$_hibernate_setInterceptor and never persisted; when present,
    // getOrder reads the lazily mapped order through it instead of the raw field.
    @Transient
    @Nullable
    private PersistentAttributeInterceptor interceptor;
    // Stored as the enum name in a column of at most ten characters; the (Guid, Date) and
    // order-based constructors set it to V_8_7, while the no-argument constructor leaves it null
    // for Hibernate to fill.
    @NotNull
    @Column(length = 10)
    @Enumerated(EnumType.STRING)
    private @org.jetbrains.annotations.NotNull SalesVersionCompatibility versionCompatibility;
    // Filled only from a card-operation item's payment system, through loadPaymentSystemData.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account paymentSystemAccount;
    @XmlElement
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    private @org.jetbrains.annotations.NotNull Guid orderId;
    // Lazy many-to-one to the payment event, resolved by two columns: orderId matched to the
    // event's order column and date matched to its date. The join columns are neither insertable
    // nor updatable, so the orderId and date columns are written only through their own fields;
    // onLoad clears this field after a load.
    @XmlElement
    @XmlIDREF
    @ManyToOne(fetch = FetchType.LAZY)
    @LazyToOne(LazyToOneOption.NO_PROXY)
    @Fetch(FetchMode.SELECT)
    @JoinColumns({
                     @JoinColumn(name = "orderId", referencedColumnName = "`order`", insertable = false, updatable = false),
                     @JoinColumn(name = "date", referencedColumnName = "date", insertable = false, updatable = false)
    })
    @Cascade({})
    @UncheckedReference
    @DefaultNull
    private @org.jetbrains.annotations.NotNull OrderPaymentEvent order;
    @XmlElement
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid sourceEventId;
    // Embedded cafe session values; getSessionId reads its id, so it must be set before that
    // getter is used.
    @NotNull
    @Embedded
    private @org.jetbrains.annotations.NotNull CafeSessionProperties session;
    // Required by the order-based constructor, which throws when the item has no cooking place
    // type, and used there to pick the cooking place.
    @XmlElement
    @XmlIDREF
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private CookingPlaceType cookingPlaceType;
    // Read-only Guid view of the cookingPlaceType column, so criteria can filter by id without
    // joining the entity; getCookingPlaceTypeId falls back to it when the entity is null.
    @DefaultNull
    @Column(name = "cookingPlaceType", updatable = false, insertable = false)
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid cookingPlaceTypeId;
    // Resolved in the constructor from the order's restaurant section by cooking place type; its
    // default store seeds store, and getOrRetrieveStore falls back to it when store is null.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private RestaurantSection cookingPlace;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private RestaurantSection restaurantSection;
    // Read-only Guid view of the restaurantSection column, used by getRestaurantSectionId when the
    // entity reference is null.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Column(name = "restaurantSection", updatable = false, insertable = false)
    private Guid restaurantSectionId;
    // Can be null in stored rows; getStore then falls back to the cooking place's default store
    // without writing it back, while UpgradeHelper.initStoreIfNull writes it.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Store store;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private Store storeTo;
    // Set by the order-based constructor only when the payment event is a write-off; while it is
    // non-null, isDeletionOrWriteoff is true and getDocumentProcessor defers to its processor for
    // ordinary dishes.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private PaymentType writeoffPaymentType;
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private Guid paymentTransactionId;
    @XmlElement
    private Date openTime;
    @XmlElement
    private Date printTime;
    @XmlElement
    private Date deliverTime;
    @XmlElement
    private int orderNum;
    // Boxed flag with a false default; isOrderBanquet reads a null value as false.
    @DefaultBool(false)
    private Boolean orderBanquet = false;
    @XmlElement
    @Nullable
    private String tableNum;
    @XmlElement
    @DefaultNull
    private String comment;
    @XmlElement
    @DefaultNull
    private String deletionComment;
    @XmlElement
    @XmlIDREF
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private @org.jetbrains.annotations.NotNull Product dishInfo;
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private ProductSize dishSize;
    @XmlElement
    private BigDecimal dishPrice;
    @XmlElement
    private BigDecimal dishAmount;
    // Starts at zero and is not set by any constructor, only through setPayableAmount.
    @XmlElement
    @NotNull
    private @org.jetbrains.annotations.NotNull BigDecimal payableAmount = BigDecimal.ZERO;
    @XmlElement
    private BigDecimal dishSum;
    // Discount percent taken from the order's discount, or from Discount.FULL_DISCOUNT for a
    // deletion or write-off; an absent discount leaves zero.
    @XmlElement
    private BigDecimal discount;
    // Absolute discount amount, as opposed to the percent in discount;
    // UpgradeHelper.initDiscountAndIncreaseSumsIfNull derives it for rows where it is null.
    @XmlElement
    private BigDecimal discountSum;
    // Increase percent, stored with the opposite sign to the order's increase percent, so an order
    // increase of 10 is kept as -10; zero when the order has none.
    @XmlElement
    private BigDecimal increase;
    // Absolute increase amount, derived by UpgradeHelper.initDiscountAndIncreaseSumsIfNull
    // together with discountSum when either is null.
    @XmlElement
    private BigDecimal increaseSum;
    // Per discount type sums, stored as XML through a custom Hibernate type; the filtered index
    // above covers only rows where this is set, and UpgradeHelper reads and corrects the signs of
    // its entries.
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
        parameters = {
            @Parameter(name = "className", value = "ItemSaleEvent"),
            @Parameter(name = "fieldName", value = "discountSums")
        }
    )
    @DefaultNull
    @Nullable
    private DiscountSums discountSums;
    // Line sum after applying discount and increase, computed in recomputeSums from dishSum; VAT
    // sums are derived from this value, not from dishSum.
    @XmlElement
    private BigDecimal dishDiscountSum;
    // VAT percent; ndsSum is computed from it and dishDiscountSum, with a null value treated
    // through DecimalUtils.guardNulls.
    @XmlElement
    @DefaultNumber(0)
    private BigDecimal nds;
    @XmlElement
    @DefaultNumber(0)
    private BigDecimal ndsSum;
    // Fiscal VAT sum, set only through setNdsSumFiscal; recomputeSums does not touch it.
    @XmlElement
    @DefaultNumber(0)
    private BigDecimal ndsSumFiscal;
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private TaxCategory taxCategory;
    // First of five embedded local tax slots, exposed through WithLocalTaxInfo and checked by
    // validate through WithLocalTaxInfo.validate.
    @Embedded
    @DefaultNull
    @Nullable
    private LocalTaxInfo localTaxInfo1;
    @Embedded
    @DefaultNull
    @Nullable
    private LocalTaxInfo localTaxInfo2;
    @Embedded
    @DefaultNull
    @Nullable
    private LocalTaxInfo localTaxInfo3;
    @Embedded
    @DefaultNull
    @Nullable
    private LocalTaxInfo localTaxInfo4;
    @Embedded
    @DefaultNull
    @Nullable
    private LocalTaxInfo localTaxInfo5;
    @DefaultBool(false)
    private boolean splitVat = false;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User waiter;
    // Read-only Guid view of the waiter column, used by getWaiterId when the waiter entity is
    // null.
    @DefaultNull
    @Column(name = "waiter", updatable = false, insertable = false)
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid waiterId;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private User incomeSupplier;
    @XmlElement
    private int prechequeGuestNum;
    @XmlElement
    private String deletionMethodId;
    // Local id of removalType, copied in the constructor so the id is available next to the
    // reference.
    @XmlElement
    private Integer removalTypeId;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private RemovalType removalType;
    // Deletion status; can be null in stored rows, and getDeletedWithWriteoff reads null as
    // NOT_DELETED, as do the criteria constants above.
    @XmlElement
    private DishDeletionStatus deletedWithWriteoff;
    // Set only by the choice-item constructor to the main event's dish; when that dish is a
    // service, getDocumentProcessor handles this line as a service too.
    @XmlElement
    @XmlIDREF
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Product soldWithDish;
    @DefaultBool(false)
    private Boolean ndsEnabled = false;
    // Id of the main dish's event for a choice item, also returned as getParentId; null for a main
    // dish.
    @XmlElement
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid soldWithItem;
    // Starts false for new events; isProcessed reads a null value as processed, so a stored null
    // counts as true.
    @DefaultNull
    private Boolean processed = Boolean.FALSE;
    // Copied from the product's cashdesk purchase flag and left null only when the item has no
    // dish or Hibernate loads a null; isBoughtFromCashdesk unboxes it, so it must be non-null
    // before that getter or getDocumentProcessor is called, which
    // UpgradeHelper.initBoughtFromCashdeskIfNull arranges for stored rows.
    @NotNull
    private @org.jetbrains.annotations.NotNull Boolean boughtFromCashdesk;
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Conception conception;
    // Read-only Guid view of the conception column, used by getConceptionId when the entity is
    // null.
    @DefaultNull
    @Column(name = "conception", updatable = false, insertable = false)
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid conceptionId;

    // For Hibernate and other framework instantiation; non-null fields are assigned null here and
    // are filled from the loaded row, and versionCompatibility stays null unlike in the other
    // constructors.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected ItemSaleEvent() {
        orderId = null;
        session = null;
        dishInfo = null;
        boughtFromCashdesk = null;
        versionCompatibility = null;
    }

    // Creates a bare event with id and date; callers must then set orderId, session, dishInfo and
    // boughtFromCashdesk through setters before relying on their non-null getters.
    public ItemSaleEvent(Guid id, Date date) {
        super(id, date);
        orderId = null;
        session = null;
        dishInfo = null;
        boughtFromCashdesk = null;
        versionCompatibility = SalesVersionCompatibility.V_8_7;
    }

    /**
     * Основной конструктор для блюд
     */
    public ItemSaleEvent(OrderPaymentEvent paymentEvent, OrderItem item, boolean storno, boolean isTaxCategoryFromPriceListLicensed) {
        // The cast binds this call to the private OrderEntry constructor rather than to this one;
        // the fields set afterwards overwrite deliverTime, which the private constructor set to
        // the payment date, with the item's own time.
        this(paymentEvent, (OrderEntry) item, storno, isTaxCategoryFromPriceListLicensed);
        printTime = item.getPrintTime();
        deliverTime = item.getDeliverTime();
        prechequeGuestNum = item.getPrechequeGuestNum();
    }

    /**
     * Конструктор для выбираемых блюд
     */
    public ItemSaleEvent(OrderPaymentEvent paymentEvent, ChoiceOrderItem item, boolean storno, ItemSaleEvent mainSaleEvent, boolean isTaxCategoryFromPriceListLicensed) {
        // Print and deliver times and guest number come from the main dish's event rather than
        // from the choice item, so both lines agree; mainSaleEvent must already have its id,
        // because soldWithItem links this line to it.
        this(paymentEvent, item, storno, isTaxCategoryFromPriceListLicensed);
        printTime = mainSaleEvent.getPrintTime();
        deliverTime = mainSaleEvent.getDeliverTime();
        prechequeGuestNum = mainSaleEvent.getPrechequeGuestNum();
        soldWithDish = mainSaleEvent.getDishInfo();
        soldWithItem = mainSaleEvent.getId();
    }

    // Common fill for all order lines; the order of steps matters, because the discount choice
    // reads removalType and writeoffPaymentType, the store comes from the resolved cooking place,
    // and recomputeSums must come last.
    private ItemSaleEvent(OrderPaymentEvent paymentEvent, OrderEntry item, boolean storno, boolean isTaxCategoryFromPriceListLicensed) {
        super(paymentEvent.getDate());
        // Local copy of the session, assigned to the field once it has been read from the payment
        // event.
        final CafeSessionProperties session;
        versionCompatibility = SalesVersionCompatibility.V_8_7;
        orderId = paymentEvent.getOrderId();
        openTime = paymentEvent.getOpenTime();
        orderNum = paymentEvent.getOrderNum();
        orderBanquet = paymentEvent.isBanquet();
        tableNum = paymentEvent.getTableNum();
        dishInfo = item.getDish();
        dishPrice = item.getPrice();
        // A storno line keeps the item amount with its sign flipped, e.g. an amount of 2 becomes
        // -2, and every sum recomputeSums derives is computed from this signed amount.
        dishAmount = storno(storno, item.getAmount());
        deletionMethodId = item.getDeletionMethod() != null ? item.getDeletionMethod().getId() : null;
        // When the item has no dish the flag stays null; it then has to be set before
        // isBoughtFromCashdesk is read.
        boughtFromCashdesk = dishInfo == null ? null : dishInfo.isCanBuyFromCashdesk();
        OrderDeletionMethod deletionMethod = item.getDeletionMethod();
        // An item with a deletion method becomes DELETED_WITH_WRITEOFF or DELETED_WITHOUT_WRITEOFF
        // depending on whether that method writes off goods; without one it is NOT_DELETED.
        if (deletionMethod != null) {
            if (deletionMethod.isShouldWriteoff()) {
                deletedWithWriteoff = DishDeletionStatus.DELETED_WITH_WRITEOFF;
            } else {
                deletedWithWriteoff = DishDeletionStatus.DELETED_WITHOUT_WRITEOFF;
            }
        } else {
            deletedWithWriteoff = DishDeletionStatus.NOT_DELETED;
        }
        removalType = item.getRemovalType();
        removalTypeId = removalType != null ? removalType.getLocalId() : null;
        restaurantSection = paymentEvent.getRestaurantSection();
        // The write-off payment type is copied only for write-off payments, so for ordinary sales
        // it stays null and isDeletionOrWriteoff depends on the removal type alone.
        boolean onTheHouseSale = paymentEvent.isWriteoff();
        if (onTheHouseSale) {
            writeoffPaymentType = paymentEvent.getWriteoffPaymentType();
        }
        // Deleted or written-off lines take the full discount regardless of the order's own
        // discount, so this must follow the removalType and writeoffPaymentType assignments above.
        OrderSumCorrection saleDiscount = isDeletionOrWriteoff() ? Discount.FULL_DISCOUNT : paymentEvent.getDiscount();
        discount = saleDiscount != null ? saleDiscount.getPercent() : BigDecimal.ZERO;
        increase = paymentEvent.getIncrease() != null ? paymentEvent.getIncrease().getPercent().negate() : BigDecimal.ZERO;
        session = paymentEvent.getSession();
        this.session = session;

        // Without a cooking place type the cooking place and store cannot be resolved, so the
        // constructor fails here with an IllegalArgumentException naming the item.
        cookingPlaceType = item.getCookingPlaceType();
        if (cookingPlaceType == null) {
            throw Exceptions.illegalArgument("cookingPlaceType == null for %s", item);
        }

        // The supplier builds the error message only when no cooking place of this type exists in
        // the order's restaurant section.
        cookingPlace = getCookingPlaceStrict(paymentEvent, cookingPlaceType,
                                             () -> RestoException.format("Cannot resolve cooking place, product:[%s] '%s', restaurantSection: %s",
                                                                         dishInfo.getId(), dishInfo, paymentEvent.getRestaurantSection()));
        store = cookingPlace.getDefaultStore();

        waiter = paymentEvent.getWaiter();
        // Defaults deliverTime to the payment date; the OrderItem constructor replaces it with the
        // item's deliver time afterwards.
        deliverTime = paymentEvent.getDate();

        // Reads the cost-without-VAT setting of the store just resolved, so it depends on the
        // store step above.
        ndsEnabled = StoreUtil.isUsingCostsWithoutNds(store);

        // Only card-operation items carry a payment system; its account and VAT percent are loaded
        // from it.
        if (item instanceof CardOperationOrderItem) {
            CardOperationOrderItem cardItem = (CardOperationOrderItem) item;
            PaymentSystem paymentSystem = cardItem.getPaymentSystem();
            loadPaymentSystemData(paymentSystem);
        }

        // VAT percent from the item, with the licence flag passed through, assigned just before
        // the sums are derived from it.
        nds = item.getVatPercent(isTaxCategoryFromPriceListLicensed);
        // Runs last because it reads dishPrice, dishAmount, discount, increase and nds, all set
        // above.
        recomputeSums();
    }

    // Looks up the cooking place of the given type in the order's restaurant section and throws
    // the supplied exception when there is none, so callers never receive null.
    public static RestaurantSection getCookingPlaceStrict(@org.jetbrains.annotations.NotNull OrderPaymentEvent orderPaymentEvent,
                                                          @org.jetbrains.annotations.NotNull CookingPlaceType typeArg,
                                                          Supplier<RestoException> exceptionSupplier) {
        RestaurantSection cookingPlace = orderPaymentEvent.getRestaurantSection().getCookingPlaceByType(typeArg);
        if (cookingPlace == null) {
            throw exceptionSupplier.get();
        }
        return cookingPlace;
    }

    public int getItemsCount() {
        return 0;
    }

    // Hibernate's classic Lifecycle callbacks return false, which lets the save, update and delete
    // go ahead unchanged.
    @Override
    public boolean onSave(Session s) throws CallbackException {
        return false;
    }

    @Override
    public boolean onUpdate(Session s) throws CallbackException {
        return false;
    }

    @Override
    public boolean onDelete(Session s) throws CallbackException {
        return false;
    }

    // Clears the lazily mapped order right after a load; the payment event is then reachable only
    // through the interceptor in getOrder.
    @Override
    public void onLoad(Session s, Serializable id) {
        order = null;
    }

    // Together with the setter below, implements PersistentAttributeInterceptable so Hibernate can
    // attach the interceptor that lazy attribute loading uses.
    @Nullable
    @Override
    public PersistentAttributeInterceptor $$_hibernate_getInterceptor() {
        return interceptor;
    }

    @Override
    public void $$_hibernate_setInterceptor(PersistentAttributeInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @org.jetbrains.annotations.NotNull
    public SalesVersionCompatibility getVersionCompatibilityStrict() {
        return versionCompatibility;
    }

    @Nullable
    public SalesVersionCompatibility getVersionCompatibility() {
        return versionCompatibility;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Guid getOrderId() {
        return orderId;
    }

    @Deprecated
    @org.jetbrains.annotations.NotNull
    private OrderPaymentEvent getOrder() {
        // With an interceptor attached the read goes through it, which loads the NO_PROXY lazy
        // order on first access; without one the raw field is returned as it is.
        return interceptor == null ? this.order : (OrderPaymentEvent) interceptor.readObject(this, "order", this.order);
    }

    @Deprecated
    private void setOrder(@org.jetbrains.annotations.NotNull OrderPaymentEvent order) {
        this.order = interceptor == null ? order : (OrderPaymentEvent) interceptor.readObject(this, "order", this.order);
    }

    // Gives the main dish's event id for a choice item and null for a main dish, so calculation
    // code can group add-ons under their dish.
    @Override
    @Nullable
    public Guid getParentId() {
        return getSoldWithItem();
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Product getProduct() {
        return getDishInfo();
    }

    @Nullable
    @Override
    public ProductSize getProductSize() {
        return getDishSize();
    }

    // Signed quantity with null read as zero, so storno lines report a negative amount here.
    @org.jetbrains.annotations.NotNull
    @Override
    public BigDecimal getAmount() {
        return getDishAmount();
    }

    // A card item without a payment system leaves the account and VAT percent untouched.
    private void loadPaymentSystemData(PaymentSystem paymentSystem) {
        if (paymentSystem == null) {
            return;
        }
        paymentSystemAccount = paymentSystem.getAccount();
        nds = paymentSystem.getNdsPercent();

    }
    
    // Derives the sum chain: dishSum from price and amount, then dishDiscountSum by applying
    // discount and increase, then ndsSum from the discounted sum and the VAT percent. Setters for
    // these inputs do not call it, so after changing price, amount, discount, increase or nds the
    // caller must call it to keep the sums consistent.
    public void recomputeSums() {
        dishSum = OrderEntry.getSum(dishPrice, dishAmount);
        dishDiscountSum = SalesUtil.applyDiscountAndIncrease(dishSum, discount, increase);
        ndsSum = StoreUtil.getSumNds(dishDiscountSum, DecimalUtils.guardNulls(nds));
    }

    // Recomputes only the VAT sum from the stored discounted sum, for when the VAT percent changes
    // but price, amount and discounts do not.
    public void recomputeNdsSum() {
        ndsSum = StoreUtil.getSumNds(dishDiscountSum, DecimalUtils.guardNulls(nds));
    }

    private static BigDecimal storno(boolean storno, BigDecimal value) {
        return storno ? value.negate() : value;
    }

    public boolean isNdsEnabled() {
        return ndsEnabled == null ? false : ndsEnabled;
    }

    // The change is wrapped in updating() and update() from the base class, as for the other
    // tracked flags, while the plain setters further down assign without this bracket.
    public void setNdsEnabled(Boolean ndsEnabled) {
        updating();
        this.ndsEnabled = ndsEnabled;
        update();
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Product getDishInfo() {
        return dishInfo;
    }

    public ProductSize getDishSize() {
        return dishSize;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public BigDecimal getDishAmount() {
        // Null-guarded through DecimalUtils.guardNulls, like the other BigDecimal getters below,
        // so callers get a value even when the column is null.
        return DecimalUtils.guardNulls(dishAmount);
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getPayableAmount() {
        return payableAmount;
    }

    @Nullable
    public Guid getSourceEventId() {
        return sourceEventId;
    }

    @org.jetbrains.annotations.NotNull
    public CafeSessionProperties getSession() {
        return session;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Guid getSessionId() {
        // Reads the id from the embedded session; the session must be set first.
        return session.getId();
    }

    public Date getOpenTime() {
        // Passes through DateUtils.copyDate, as do setOpenTime, setPrintTime and setDeliverTime,
        // while getPrintTime and getDeliverTime return the field directly.
        return DateUtils.copyDate(openTime);
    }

    @Override
    public Date getPrintTime() {
        return printTime;
    }

    public Date getDeliverTime() {
        return deliverTime;
    }

    public int getOrderNum() {
        return orderNum;
    }

    public boolean isOrderBanquet() {
        // A null stored flag reads as false.
        return orderBanquet == null ? false : orderBanquet;
    }

    @Nullable
    public String getTableNum() {
        return tableNum;
    }

    public String getComment() {
        return comment;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDishPrice() {
        return DecimalUtils.guardNulls(dishPrice);
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDishSum() {
        return DecimalUtils.guardNulls(dishSum);
    }

    public String getDeletionMethodId() {
        return deletionMethodId;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public DishDeletionStatus getDeletedWithWriteoff() {
        // A null status from older rows reads as NOT_DELETED, matching CRITERION_NOT_DELETED.
        DishDeletionStatus status = deletedWithWriteoff == null ? DishDeletionStatus.NOT_DELETED : deletedWithWriteoff;
        return status;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDiscount() {
        return DecimalUtils.guardNulls(discount);
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDiscountSum() {
        return DecimalUtils.guardNulls(discountSum);
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getIncrease() {
        return DecimalUtils.guardNulls(increase);
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getIncreaseSum() {
        return DecimalUtils.guardNulls(increaseSum);
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDishDiscountSum() {
        return DecimalUtils.guardNulls(dishDiscountSum);
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public BigDecimal getNdsPercent() {
        return DecimalUtils.guardNulls(nds);
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getNdsSum() {
        return DecimalUtils.guardNulls(ndsSum);
    }

    public void setNds(BigDecimal nds) {
        updating();
        this.nds = nds;
        update();
    }

    public void setNdsSum(BigDecimal ndsSum) {
        updating();
        this.ndsSum = ndsSum;
        update();
    }

    @Nullable
    public TaxCategory getTaxCategory() {
        return taxCategory;
    }

    public void setTaxCategory(@Nullable TaxCategory taxCategory) {
        this.taxCategory = taxCategory;
    }

    @Override
    @Nullable
    public LocalTaxInfo getLocalTaxInfo1() {
        return localTaxInfo1;
    }

    @Override
    public void setLocalTaxInfo1(@Nullable LocalTaxInfo localTaxInfo1) {
        this.localTaxInfo1 = localTaxInfo1;
    }

    @Override
    @Nullable
    public LocalTaxInfo getLocalTaxInfo2() {
        return localTaxInfo2;
    }

    @Override
    public void setLocalTaxInfo2(@Nullable LocalTaxInfo localTaxInfo2) {
        this.localTaxInfo2 = localTaxInfo2;
    }

    @Override
    @Nullable
    public LocalTaxInfo getLocalTaxInfo3() {
        return localTaxInfo3;
    }

    @Override
    public void setLocalTaxInfo3(@Nullable LocalTaxInfo localTaxInfo3) {
        this.localTaxInfo3 = localTaxInfo3;
    }

    @Override
    @Nullable
    public LocalTaxInfo getLocalTaxInfo4() {
        return localTaxInfo4;
    }

    @Override
    public void setLocalTaxInfo4(@Nullable LocalTaxInfo localTaxInfo4) {
        this.localTaxInfo4 = localTaxInfo4;
    }

    @Override
    @Nullable
    public LocalTaxInfo getLocalTaxInfo5() {
        return localTaxInfo5;
    }

    @Override
    public void setLocalTaxInfo5(@Nullable LocalTaxInfo localTaxInfo5) {
        this.localTaxInfo5 = localTaxInfo5;
    }

    @Override
    public boolean isSplitVat() {
        return splitVat;
    }

    public void setSplitVat(boolean splitVat) {
        updating();
        this.splitVat = splitVat;
        update();
    }

    public User getWaiter() {
        return waiter;
    }

    public int getPrechequeGuestNum() {
        return prechequeGuestNum;
    }

    public CookingPlaceType getCookingPlaceType() {
        return cookingPlaceType;
    }

    public RestaurantSection getCookingPlace() {
        return cookingPlace;
    }

    public RestaurantSection getRestaurantSection() {
        return restaurantSection;
    }

    public void setRestaurantSection(RestaurantSection restaurantSection) {
        this.restaurantSection = restaurantSection;
    }

    public PaymentType getWriteoffPaymentType() {
        return writeoffPaymentType;
    }

    public void setWriteoffPaymentType(PaymentType writeoffPaymentType) {
        this.writeoffPaymentType = writeoffPaymentType;
    }

    // Picks the processor that turns this event into store documents, trying rules in a fixed
    // order; null means no document. Service-fee rounding goes first, then cashdesk purchases,
    // then services and rates, then a write-off payment type, then the removal type or default.
    // E.g. an ordinary dish deleted without write-off returns null, while a cashdesk purchase
    // deleted with write-off throws.
    @Override
    @Nullable
    public DocumentProcessor<?, ItemSaleEvent, ?, ? extends PartiallyProcessableDocument<?, ?>> getDocumentProcessor() {
        DishDeletionStatus deletionStatus = getDeletedWithWriteoff();
        if (dishInfo.getType() == ProductType.SERVICE) {
            // Looks up the dish's service fee through the service locator; only the two rounding
            // strategies lead to an incoming service document, whatever the deletion status.
            ServiceFee serviceFee = RestoServiceLocator.get(LoadedProductsDao.class).getServiceFee(dishInfo);
            if (serviceFee != null && (serviceFee.getStrategy() == ServiceFeeStrategy.ROUNDING_DOWN || serviceFee.getStrategy() == ServiceFeeStrategy.ROUNDING_PRICE_PER_UNIT)) {
                return IncomingServiceDocumentProcessor.INSTANCE;
            }
        }
        // Goods bought at the cashdesk produce an incoming invoice while not deleted, nothing when
        // deleted without write-off, and any other status throws.
        if (isBoughtFromCashdesk()) {
            switch (deletionStatus) {
                case NOT_DELETED:
                    return BuyAtFrontIncomingInvoiceProcessor.INSTANCE;
                case DELETED_WITHOUT_WRITEOFF:
                    return null;
                default:
                    throw new RestoException(String.format("Cannot process deletion of sale event with option 'buy at cashdesk' and status %s", deletionStatus));
            }
        }

        // Services, rates and lines sold with a service dish produce an outgoing service document
        // unless deleted without write-off; when the write-off payment type has a conception, a
        // processor bound to that conception is built instead of the shared instance.
        if (dishInfo.getType() == ProductType.SERVICE || dishInfo.getType() == ProductType.RATE || (soldWithDish != null && soldWithDish.getType() == ProductType.SERVICE)) {
            switch (deletionStatus) {
                case NOT_DELETED:
                case DELETED_WITH_WRITEOFF:
                    if (writeoffPaymentType != null && writeoffPaymentType.getConception() != null) {
                        return new OutgoingServiceDocumentProcessor(writeoffPaymentType.getConception());
                    }
                    return OutgoingServiceDocumentProcessor.INSTANCE;
                case DELETED_WITHOUT_WRITEOFF:
                    return null;
                default:
                    throw RestoException.format("Cannot process deletion of service or rate with status %s", deletionStatus);
            }
        }

        // Checked before the deletion status, so for ordinary dishes a write-off payment type
        // decides the processor whatever the status.
        if (writeoffPaymentType != null) {
            return writeoffPaymentType.getDocumentProcessor();
        }

        // Remaining ordinary dishes use the removal type's processor when one is set and the
        // default sales processor otherwise; DELETED_WITHOUT_WRITEOFF and any unexpected status
        // produce no document.
        switch (deletionStatus) {
            case NOT_DELETED:
            case DELETED_WITH_WRITEOFF:
                if (removalType != null) {
                    return removalType.getDocumentProcessor();
                }
                return DEFAULT_DOCUMENT_PROCESSOR;
            case DELETED_WITHOUT_WRITEOFF:
            default:
                return null;
        }
    }

    @org.jetbrains.annotations.NotNull
    public IncomingReturnedInvoiceProcessingMode calculateIncomingReturnedInvoiceProcessingModeOrDefault() {
        IncomingReturnedInvoiceProcessingMode result = calculateIncomingReturnedInvoiceProcessingModeStrict();
        // Falls back to RETURN_GOOD whenever the strict calculation finds no mode, including every
        // event without an incoming returned invoice processor.
        return Objects.requireNonNullElse(result, IncomingReturnedInvoiceProcessingMode.RETURN_GOOD);
    }

    // A mode is found only when the write-off payment type's processor creates an incoming
    // returned invoice: deleted with write-off gives DO_NOT_RETURN, deleted without write-off
    // gives RETURN_GOOD, and not deleted gives null.
    @Nullable
    public IncomingReturnedInvoiceProcessingMode calculateIncomingReturnedInvoiceProcessingModeStrict() {
        DocumentProcessor<?, ?, ?, ?> documentProcessor;
        if (writeoffPaymentType != null && (documentProcessor = writeoffPaymentType.getDocumentProcessor()) != null &&
            documentProcessor.getDocumentType() == DocumentType.INCOMING_RETURNED_INVOICE) {
            switch (getDeletedWithWriteoff()) {
                case NOT_DELETED:
                    return null;
                case DELETED_WITH_WRITEOFF:
                    return IncomingReturnedInvoiceProcessingMode.DO_NOT_RETURN;
                case DELETED_WITHOUT_WRITEOFF:
                    return IncomingReturnedInvoiceProcessingMode.RETURN_GOOD;
                default:
                    return null;
            }
        } else {
            return null;
        }
    }

    public void setVersionCompatibility(@org.jetbrains.annotations.NotNull SalesVersionCompatibility versionCompatibility) {
        this.versionCompatibility = versionCompatibility;
    }

    public void setOrderId(@org.jetbrains.annotations.NotNull Guid orderId) {
        this.orderId = orderId;
    }

    public void setSourceEventId(@Nullable Guid sourceEventId) {
        this.sourceEventId = sourceEventId;
    }

    public void setSession(@org.jetbrains.annotations.NotNull CafeSessionProperties session) {
        this.session = session;
    }

    public void setCookingPlaceType(CookingPlaceType cookingPlaceType) {
        this.cookingPlaceType = cookingPlaceType;
    }

    public void setCookingPlace(RestaurantSection cookingPlace) {
        this.cookingPlace = cookingPlace;
    }

    public void setOpenTime(Date openTime) {
        this.openTime = DateUtils.copyDate(openTime);
    }

    public void setPrintTime(Date printTime) {
        this.printTime = DateUtils.copyDate(printTime);
    }

    public void setDeliverTime(Date deliverTime) {
        this.deliverTime = DateUtils.copyDate(deliverTime);
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    public void setTableNum(String tableNum) {
        this.tableNum = tableNum;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDishInfo(@org.jetbrains.annotations.NotNull Product dishInfo) {
        this.dishInfo = dishInfo;
    }

    public void setDishSize(ProductSize dishSize) {
        this.dishSize = dishSize;
    }

    public void setDishPrice(BigDecimal dishPrice) {
        this.dishPrice = dishPrice;
    }

    public void setDishAmount(BigDecimal dishAmount) {
        this.dishAmount = dishAmount;
    }

    public void setPayableAmount(@org.jetbrains.annotations.NotNull BigDecimal payableAmount) {
        this.payableAmount = payableAmount;
    }

    public void setDishSum(BigDecimal dishSum) {
        this.dishSum = dishSum;
    }

    public void setDiscount(@org.jetbrains.annotations.NotNull BigDecimal discount) {
        this.discount = discount;
    }

    public void setDiscountSum(@org.jetbrains.annotations.NotNull BigDecimal discountSum) {
        this.discountSum = discountSum;
    }

    public void setIncrease(@org.jetbrains.annotations.NotNull BigDecimal increase) {
        this.increase = increase;
    }

    public void setIncreaseSum(@org.jetbrains.annotations.NotNull BigDecimal increaseSum) {
        this.increaseSum = increaseSum;
    }

    public void setDishDiscountSum(BigDecimal dishDiscountSum) {
        this.dishDiscountSum = dishDiscountSum;
    }

    public void setWaiter(User waiter) {
        this.waiter = waiter;
    }

    public void setPrechequeGuestNum(int prechequeGuestNum) {
        this.prechequeGuestNum = prechequeGuestNum;
    }

    public void setDeletionMethodId(String deletionMethodId) {
        this.deletionMethodId = deletionMethodId;
    }

    public void setDeletedWithWriteoff(DishDeletionStatus deletedWithWriteoff) {
        updating();
        this.deletedWithWriteoff = deletedWithWriteoff;
        update();
    }

    public Integer getRemovalTypeId() {
        return removalTypeId;
    }

    public void setNdsSumFiscal(BigDecimal ndsSumFiscal) {
        this.ndsSumFiscal = ndsSumFiscal;
    }

    public void setRemovalTypeId(Integer removalTypeId) {
        this.removalTypeId = removalTypeId;
    }

    public void setRemovalType(RemovalType removalType) {
        this.removalType = removalType;
    }

    public RemovalType getRemovalType() {
        return removalType;
    }

    @Nullable
    public Store getOrRetrieveStore() {
        // Falls back to the cooking place's default store when store is null, without writing it
        // back; null only when both are missing.
        return store == null && getCookingPlace() != null ? getCookingPlace().getDefaultStore() : store;
    }

    @Nullable
    @Override
    public Store getStore() {
        return getOrRetrieveStore();
    }

    public void setStore(@Nullable Store store) {
        this.store = store;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getNdsSumFiscal() {
        return DecimalUtils.guardNulls(ndsSumFiscal);
    }

    public Product getSoldWithDish() {
        return soldWithDish;
    }

    public void setSoldWithDish(Product soldWithDish) {
        this.soldWithDish = soldWithDish;
    }

    @Nullable
    public Guid getSoldWithItem() {
        return soldWithItem;
    }

    public void setSoldWithItem(@Nullable Guid soldWithItem) {
        this.soldWithItem = soldWithItem;
    }

    public boolean isProcessed() {
        // Only an explicit false counts as unprocessed; both true and a stored null return true.
        return !Boolean.FALSE.equals(processed);
    }

    public void setProcessed(boolean processed) {
        updating();
        this.processed = processed;
        update();
    }

    public boolean isBoughtFromCashdesk() {
        return boughtFromCashdesk;
    }

    public void setBoughtFromCashdesk(boolean boughtFromCashdesk) {
        updating();
        this.boughtFromCashdesk = boughtFromCashdesk;
        update();
    }

    public Account getPaymentSystemAccount() {
        return paymentSystemAccount;
    }

    public void setPaymentSystemAccount(Account paymentSystemAccount) {
        this.paymentSystemAccount = paymentSystemAccount;
    }

    public boolean isDeletionOrWriteoff() {
        // True when the line has a removal type or a write-off payment type; the constructor uses
        // this to force the full discount.
        return getRemovalType() != null || writeoffPaymentType != null;
    }

    @Nullable
    public Conception getConception() {
        return conception;
    }

    public void setConception(Conception conception) {
        this.conception = conception;
    }

    public Store getStoreTo() {
        return storeTo;
    }

    public void setStoreTo(Store storeTo) {
        this.storeTo = storeTo;
    }

    public Guid getPaymentTransactionId() {
        return paymentTransactionId;
    }

    public String getDeletionComment() {
        return deletionComment;
    }

    public void setDeletionComment(String deletionComment) {
        this.deletionComment = deletionComment;
    }

    public User getIncomeSupplier() {
        return incomeSupplier;
    }

    @Nullable
    public DiscountSums getDiscountSums() {
        return discountSums;
    }

    public void setDiscountSums(DiscountSums discountSums) {
        this.discountSums = discountSums;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // The error prefix uses toString, so messages name the event through the fields listed in
        // toStringOverride.
        String errorPrefix = "In " + this;
        WithLocalTaxInfo.validate(info, errorPrefix, this);
    }

    @Override
    protected String toStringOverride() {
        // Adds the order, session, dish, amount and sum fields to the base description, giving
        // enough to identify the line in logs and validation messages.
        return String.format("%s, dishDiscountSum=%s, orderId=%s, session=%s, orderNum=%d, tableNum='%s', dishInfo=%s, dishPrice=%s, dishAmount=%s, dishSum=%s",
                             super.toStringOverride(),
                             dishDiscountSum,
                             orderId,
                             session,
                             orderNum,
                             tableNum,
                             dishInfo,
                             dishPrice,
                             dishAmount,
                             dishSum);
    }

    @Override
    public Guid getWaiterId() {
        // Prefers the loaded waiter's id and falls back to the read-only waiterId column when the
        // entity is null; the restaurant section, conception and cooking place type id getters
        // below follow the same rule.
        return waiter == null ? waiterId : waiter.getId();
    }

    public void setWaiterId(Guid waiterId) {
        this.waiterId = waiterId;
    }

    @Override
    public Guid getRestaurantSectionId() {
        return restaurantSection == null ? restaurantSectionId : restaurantSection.getId();
    }

    public void setRestaurantSectionId(Guid restaurantSectionId) {
        this.restaurantSectionId = restaurantSectionId;
    }

    @Override
    public Guid getConceptionId() {
        return conception == null ? conceptionId : conception.getId();
    }

    public void setConceptionId(Guid conceptionId) {
        this.conceptionId = conceptionId;
    }

    public Guid getCookingPlaceTypeId() {
        return cookingPlaceType == null ? cookingPlaceTypeId : cookingPlaceType.getId();
    }

    public void setCookingPlaceTypeId(Guid cookingPlaceTypeId) {
        this.cookingPlaceTypeId = cookingPlaceTypeId;
    }

    // Static helpers that fill or correct fields left null or inconsistent by stored events; each
    // writes only when its condition shows the data is missing or has the wrong sign, and they
    // reach the private fields directly.
    public static class UpgradeHelper {

        public static void initStoreIfNull(@org.jetbrains.annotations.NotNull ItemSaleEvent ise) {
            if (ise.store == null && ise.cookingPlace != null) {
                // Writes the cooking place's default store into store; requireNonNull throws when
                // that cooking place has no default store.
                ise.setStore(Objects.requireNonNull(ise.cookingPlace.getDefaultStore()));
            }
        }

        public static void initBoughtFromCashdeskIfNull(@org.jetbrains.annotations.NotNull ItemSaleEvent ise) {
            if (ise.boughtFromCashdesk == null) {
                final boolean bfc;
                // With a zero sum or amount the signs say nothing, so the flag comes from whether
                // an income supplier is recorded.
                if (DecimalUtils.isZero(ise.getDishSum()) || DecimalUtils.isZero(ise.getDishAmount())) {
                    bfc = ise.incomeSupplier != null;
                } else {
                    // Otherwise the line counts as bought at the cashdesk when amount and sum have
                    // opposite signs: amount 2 with sum -300 gives true, amount -1 with sum -150
                    // gives false.
                    bfc = ise.dishAmount.signum() < 0 != ise.dishSum.signum() < 0;
                }
                ise.setBoughtFromCashdesk(bfc);
            }
        }

        /**
         * For return lines (negative amount) discount entries must be negative and increase
         * entries positive, so entries with the wrong sign are flipped in place: with amount -1, a
         * discount of 50 becomes -50 and an increase of -20 becomes 20. Card discount types are
         * classed by not being an increase, other types by isDiscount.
         */
        public static void correctSignsInDiscountSums(@org.jetbrains.annotations.NotNull ItemSaleEvent ise) {
            if (DecimalUtils.isNotNullAndNegative(ise.getDishAmount()) && ise.discountSums != null) {
                for (Map.Entry<DiscountType, BigDecimal> entry : ise.discountSums.getSums().entrySet()) {
                    BigDecimal sum = entry.getValue();
                    final DiscountType discountType = entry.getKey();
                    final boolean isDiscount;
                    if (discountType instanceof DiscountCardType) {
                        isDiscount = !discountType.isIncrease();
                    } else {
                        isDiscount = discountType.isDiscount();
                    }
                    if (isDiscount) {
                        if (DecimalUtils.isNotNullAndPositive(sum)) {
                            //скидка возвращается (должна быть отрицательной, стало положительное)
                            entry.setValue(sum.negate());
                        }//иначе скидка уже возвращаемая
                    } else {
                        if (DecimalUtils.isNotNullAndNegative(sum)) {
                            //надбавка возвращается (должна быть положительной, стало отрицательное)
                            entry.setValue(sum.negate());
                        } //иначе надбавка уже возвращаемая
                    }
                }
            }
        }

        public static void initDiscountAndIncreaseSumsIfNull(@org.jetbrains.annotations.NotNull ItemSaleEvent ise) {
            // Does nothing once both sums are set, so calling it again is harmless.
            if (ise.discountSum != null && ise.increaseSum != null) {
                return;
            }
            // Per-type sums, when present, are split by sign. On a sale positive entries count as
            // discount and the rest as increase, taken as absolute: {30, -10} gives discountSum 30
            // and increaseSum 10. On a return, positive entries are negated into increaseSum and
            // the rest added to discountSum: {-30, 10} gives discountSum -30 and increaseSum -10.
            if (ise.discountSums != null && !ise.discountSums.getSums().isEmpty()) {
                ise.discountSum = BigDecimal.ZERO;
                ise.increaseSum = BigDecimal.ZERO;
                if (DecimalUtils.isNotNullAndNegative(ise.dishAmount)) {
                    ise.discountSums.getSums().values().forEach(disOrIncValue -> {
                        if (DecimalUtils.isNotNullAndPositive(disOrIncValue)) {
                            //надбавка возвращается
                            ise.increaseSum = ise.increaseSum.add(disOrIncValue.negate());
                        } else {
                            //скидка возвращается
                            ise.discountSum = ise.discountSum.add(disOrIncValue);
                        }
                    });
                } else {
                    ise.discountSums.getSums().values().forEach(disOrIncValue -> {
                        if (DecimalUtils.isNotNullAndPositive(disOrIncValue)) {
                            ise.discountSum = ise.discountSum.add(disOrIncValue);
                        } else {
                            ise.increaseSum = ise.increaseSum.add(disOrIncValue.negate());
                        }
                    });
                }
                return;
            }
            // Without per-type sums the amounts come from the percents and the two line sums; no
            // change and no percents means both sums are zero.
            if (DecimalUtils.areEqual(ise.getDishSum(), ise.getDishDiscountSum()) && DecimalUtils.isZero(ise.getDiscount()) && DecimalUtils.isZero(ise.getIncrease())) {
                ise.discountSum = BigDecimal.ZERO;
                ise.increaseSum = BigDecimal.ZERO;
            } else if (DecimalUtils.isZero(ise.getDiscount()) && !DecimalUtils.isZero(ise.getIncrease())) {
                ise.discountSum = BigDecimal.ZERO;
                ise.increaseSum = ise.getDishDiscountSum().subtract(ise.getDishSum());
            } else if (!DecimalUtils.isZero(ise.getDiscount()) && DecimalUtils.isZero(ise.getIncrease())) {
                ise.discountSum = ise.getDishSum().subtract(ise.getDishDiscountSum());
                ise.increaseSum = BigDecimal.ZERO;
            } else if (DecimalUtils.isZero(ise.getDiscount()) && DecimalUtils.isZero(ise.getIncrease()) && DecimalUtils.isZero(ise.getDishDiscountSum())) {
                ise.discountSum = BigDecimal.ZERO;
                ise.increaseSum = BigDecimal.ZERO;
            } else if (DecimalUtils.isZero(ise.getDiscount()) && DecimalUtils.isZero(ise.getIncrease())) {
                boolean isDiscount;
                if (DecimalUtils.isNotNullAndNegative(ise.dishAmount)) {
                    isDiscount = ise.getDishSum().compareTo(ise.getDishDiscountSum()) < 0;
                } else {
                    isDiscount = ise.getDishSum().compareTo(ise.getDishDiscountSum()) > 0;
                }
                if (isDiscount) {
                    ise.discountSum = ise.getDishSum().subtract(ise.getDishDiscountSum());
                    ise.increaseSum = BigDecimal.ZERO;
                } else {
                    ise.discountSum = BigDecimal.ZERO;
                    ise.increaseSum = ise.getDishDiscountSum().subtract(ise.getDishSum());
                }
            } else {
                // Both percents set: the discount is computed from its percent, dishSum × discount
                // / 100, and the increase is the rest. E.g. dishSum 200, discount 10 and
                // dishDiscountSum 198 give discountSum 20 and increaseSum 198 + 20 - 200 = 18.
                ise.discountSum = DecimalUtils.MATH_MONEY_STRATEGY.divide(ise.getDishSum().multiply(ise.getDiscount()), DecimalUtils.HUNDRED);
                ise.increaseSum = ise.getDishDiscountSum().add(ise.discountSum).subtract(ise.getDishSum());
            }
        }
    }
}
