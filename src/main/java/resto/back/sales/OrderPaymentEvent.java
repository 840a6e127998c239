/*
 * Persists one payment event for a restaurant order as a Hibernate entity that is also bound to
 * XML. It carries totals by payment kind, write-off details, discounts, session and staff
 * references, and a list of OrderCustomer rows. The static Property, ComparableProperty and
 * Criterion constants name mapped columns so queries can filter and compute on them. Most state is
 * plain getters and setters. The exceptions are the order id, the date, the group and source links
 * and the customer list, whose setters wrap changes in updating()/update(). For the id and the
 * date, the setters also push the new values into every OrderCustomer through
 * updateOrderCustomers, which the XML converter calls by name once fields are set.
 */
package resto.back.sales;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.TransactionType;
import resto.back.pricing.ClientPriceCategory;
import resto.config.Group;
import resto.config.RestaurantSection;
import resto.db.CachedEntityWithItems;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Sparse;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.XmlConverterCallAfterFieldsSet;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.FunctionProperty;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.Property;
import resto.db.hibernate.type.DecimalType;
import resto.devices.CashRegister;
import resto.event.RestoEvent;
import resto.event.RestoEventLoader;
import resto.front.CafeSessionProperties;
import resto.front.User;
import resto.front.card.AuthData;
import resto.front.order.OrderGroupInfo;
import resto.front.order.OrderSourceInfo;
import resto.front.order.OrderSumCorrection;
import resto.front.order.PriceCategoryInfo;
import resto.front.order.discount.Discount;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentType;
import resto.front.payment.WriteoffPaymentType;
import resto.front.problemOp.ProblemOpType;
import resto.front.waiterteam.WaiterTeam;
import resto.incentive.context.CalculationOrderPaymentEvent;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.PublicExternalDataValidator;
import resto.utils.WithPublicExternalData;
import resto.utils.collect.CollectionsUtil;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * @see CalculationOrderPaymentEvent
 */
@Entity
@Access(AccessType.FIELD)
@ObsoleteFields({"hasCash", "hasCredit", "hasPrepay", "hasCard", "atEmployeeExpense", "transactions"})
@RootCachedEntity(loader = RestoEventLoader.class)
@TableIndexes({
        // The clustered index orders rows by date then order id; on PostgreSQL it also carries the
        // deleted and storned flags, so date-range scans that filter those flags stay inside the
        // index. The next index makes order unique, so each order id can have at most one payment
        // event row.
        @TableIndex(
                columnNames = {"date", "order"},
                postgresColumnNames = {"date", "order", "orderDeleted", "storned"},
                clustered = true
        ),
        @TableIndex(
                columnNames = "order",
                postgresColumnNames = "order",
                unique = true
        ),
        @TableIndex(
                columnNames = "groupOrderId",
                filteringCondition = "groupOrderId IS NOT NULL", filteringIsOptional = true
        ),
        @TableIndex(
                columnNames = "sourceOrderId",
                filteringCondition = "sourceOrderId IS NOT NULL", filteringIsOptional = true
        ),
        @TableIndex(
                name = "OrderPaymentEvent_GroupSourceRelatedOrders",
                columnNames = {"date", "groupOrderId"},
                includedColumnNames = {"groupOrderNum", "sourceOrderId", "sourceOrderNum", "id", "order", "orderNum"},
                postgresFilteringCondition = "" +
                        "    NOT (    groupOrderId   IS NOT NULL  \n" +
                        "         AND groupOrderId   = \"order\"  \n" +
                        "         AND groupOrderNum  IS NOT NULL  \n" +
                        "         AND groupOrderNum  = orderNum   \n" +
                        "         AND sourceOrderId  IS NULL      \n" +
                        "         AND sourceOrderNum IS NULL)     \n" +
                        "AND NOT (    groupOrderId   IS NULL      \n" +
                        "         AND groupOrderNum  IS NULL      \n" +
                        "         AND sourceOrderId  IS NULL      \n" +
                        "         AND sourceOrderNum IS NULL)     \n"
        ),
        @TableIndex(
                columnNames = "session_id"
        ),
        @TableIndex(
                name = "OrderPaymentEvent_PersonalReport",
                columnNames = { "waiter", "date", "department"},
                includedColumnNames = { "orderDeleted", "storned", "orderSumAfterDiscount", "closeTime" }
        ),
        @TableIndex(
                name = "OrderPaymentEvent_PersonalReportJoin",
                columnNames = { "order", "date" },
                includedColumnNames = { "storned"}
        )
})
@Sparse(exceptColumns = "[order]")
@XmlRootElement
@XmlConverterCallAfterFieldsSet(methodName = "updateOrderCustomers")
@FrontSourceEntity(override = "date ? getSessionOperationalDay(orderPaymentEvent.getSessionId())")
public class OrderPaymentEvent extends RestoEvent implements CachedEntityWithItems, Serializable,
        Validatable, WithPublicExternalData, CalculationOrderPaymentEvent {

    // Guava function that maps an event to its waiter, for use with collection transforms; it
    // returns null when the event has no waiter.
    public static final Function<OrderPaymentEvent, User> ORDER_WAITER_FUNCTION = (event) -> event.getWaiter();

    /**
     * Свойство "Заказ удален" для использования в критериях выборки.
     */
    public static final Property<Boolean> ORDER_DELETED = new Property<Boolean>("orderDeleted");
    // Matches rows where orderDeleted is null or false, so rows whose flag was never written count
    // as not deleted, the same way isOrderDeleted reads them.
    public static final Criterion CRITERION_NOT_DELETED = HibernateUtil.or(
            ORDER_DELETED.isNull(),
            ORDER_DELETED.isEqualTo(false)
    );

    /**
     * Свойство "Пользователь, списавший заказ" для использования в критериях выборки.
     */
    public static final Property<User> WRITEOFF_USER = new Property<>("writeoffUser");

    /**
     * Свойство "Причина списания" для использования в критериях выборки.
     */
    public static final Property<User> WRITEOFF_REASON = new Property<>("writeoffReason");

    /**
     * Свойство "Фискальные номера чеков" для использования в критериях выборки.
     */
    public static final Property<String> FISCAL_CHEQUE_NUMBERS = new Property<>("fiscalChequeNumbers");

    /**
     * Свойство "Вид оплаты при списании" для использования в критериях выборки.
     */
    public static final Property<PaymentType> WRITEOFF_PAYMENT_TYPE = new Property<>("writeoffPaymentType");

    /**
     * Свойство "Доставка" для использования в критериях выборки.
     */
    public static final Property<Boolean> IS_DELIVERY = new Property<>("isDelivery");

    /**
     * Свойство "Официант" для использования в критериях выборки.
     */
    public static final Property<User> WAITER = new Property<>("waiter");
    /**
     * Свойство "Идентификатор официанта" для использования в критериях выборки.
     */
    public static final Property<Guid> WAITER_ID = new Property<>("waiterId");

    /**
     * Свойство "Номер заказа" для использования в критериях выборки.
     */
    public static final Property<Integer> ORDER_NUMBER = new Property<>("orderNum");

    /**
     * Свойство "Внешний номер заказа" для использования в критериях выборки.
     */
    public static final Property<String> EXTERNAL_NUMBER = new Property<>("externalNumber");

    /**
     * Свойство "Идентификатор заказа" для использования в критериях выборки.
     */
    public static final Property<Guid> ORDER_ID = new Property<>("orderId");

    /**
     * Свойство "Идентификатор группового заказа, к которому принадлежит заказ" для использования в критериях выборки.
     */
    public static final Property<Guid> GROUP_ORDER_ID = new Property<>("groupOrder.orderId");

    /**
     * Свойство "Банкет" для использования в критериях выборки.
     */
    public static final Property<Boolean> IS_BANQUET = new Property<>("isBanquet");

    /**
     * Свойство "Операция сторнирована" для использования в критериях выборки.
     */
    public static final Property<Boolean> STORNED = new Property<>("storned");

    /**
     * Время закрытия счета для использования в критериях выборки.
     */
    public static final ComparableProperty<Date> CLOSE_TIME = new ComparableProperty<>("closeTime");

    /**
     * Время открытия счета для использования в критериях выборки.
     */
    public static final ComparableProperty<Date> OPEN_TIME = new ComparableProperty<>("openTime");

    // This and the next three paths reach into the embedded session component, so criteria can
    // filter by session, session id, group or session number without a join.
    public static final Property<CafeSessionProperties> SESSION = new Property<>("session");

    public static final Property<Guid> SESSION_ID = new Property<>("session.id");

    public static final Property<Group> GROUP = new Property<>("session.group");

    public static final Property<Integer> SESSION_NUMBER = new Property<>("session.number");

    /**
     * Свойство "Сумма заказа" для использования в критериях выборки.
     */
    public static final ComparableProperty<BigDecimal> SUM_WITHOUT_DISCOUNT = new ComparableProperty<>("orderSum");

    /**
     * Свойство "Количество гостей" для использования в критериях выборки.
     */
    public static final ComparableProperty<Integer> NUM_GUESTS = new ComparableProperty<>("numGuests");

    /**
     * Свойство "Сумма заказа со скидкой" для использования в критериях выборки.
     */
    public static final ComparableProperty<BigDecimal> SUM_AFTER_DISCOUNT = new ComparableProperty<>("orderSumAfterDiscount");

    /**
     * Свойство "Количество гостей, разделенное на доли" для использования в критериях выборки.
     */
    public static final ComparableProperty<BigDecimal> NUM_GUESTS_DIVIDED = new FunctionProperty(
            "?*1.0/?",
            ImmutableList.of(new ComparableProperty<Integer>("numGuests"), new ComparableProperty<Integer>("divisions")),
            DecimalType.CUSTOM_TYPE);

    // SQL expression 1.0/divisions, giving the share of the order one row represents; for example
    // divisions 4 yields 0.25. The 1.0 literal keeps the division decimal, the same way
    // NUM_GUESTS_DIVIDED computes numGuests*1.0/divisions, where 3 guests over 2 divisions give
    // 1.5 rather than 1.
    public static final ComparableProperty<BigDecimal> ORDER_PART = new FunctionProperty(
            "1.0/?",
            ImmutableList.of(new ComparableProperty<Integer>("divisions")),
            DecimalType.CUSTOM_TYPE);

    // Criteria path for the VAT invoice id column.
    public static final Property<Guid> VAT_INVOICE_ID = new Property<>("vatInvoiceId");

    // Same null-or-false test as CRITERION_NOT_DELETED, applied to the storned flag and built as a
    // disjunction; it matches isStorned returning false.
    public static final Criterion CRITERION_ORDER_NOT_STORNED = Restrictions.disjunction()
            .add(STORNED.isNull())
            .add(STORNED.isEqualTo(false));

    // Guava function that extracts the order id, for use when events are keyed or collected by
    // order.
    public static final Function<OrderPaymentEvent, Guid> FUNCTION_ORDER_ID = (event) -> event.getOrderId();

    // Stored as the enum name in a column of at most 10 characters. It is null only after the
    // no-argument constructor, until a loader or setVersionCompatibility fills it.
    @NotNull
    @Column(length = 10)
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private SalesVersionCompatibility versionCompatibility;

    // Stored through ReferenceEntityType, like the other User, register and type references below,
    // rather than as an owned association.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    protected User cashier;

    @XmlElement
    @XmlIDREF
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private CashRegister cashRegister;

    // Serialized into one column by XMLSerializableType. The getter hands out this live list, so
    // callers that add cheque numbers change the entity directly.
    @XmlElement
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className",
                            value = "OrderPaymentEvent"),
                    @Parameter(name = "fieldName",
                            value = "fiscalChequeNumbers")
            })
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<String> fiscalChequeNumbers = new ArrayList<>();

    // This and the three sums below start at zero and are overwritten together by
    // setPaymentByType; sumPrepay can also grow through addPrepay.
    @XmlElement
    private BigDecimal sumCash = BigDecimal.ZERO;

    @XmlElement
    private BigDecimal sumCard = BigDecimal.ZERO;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private NonCashPaymentType nonCashPaymentType;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private PaymentType writeoffPaymentType;

    @XmlElement
    private BigDecimal sumCredit = BigDecimal.ZERO;

    @XmlElement
    private BigDecimal sumPrepay = BigDecimal.ZERO;

    // Change handed back to the guest. Rows that lack the column read as 0, per DefaultNumber.
    @XmlElement
    @DefaultNumber(0)
    private BigDecimal changeSum = BigDecimal.ZERO;

    @XmlElement
    @DefaultNull
    @Column(length = 2000)
    private String writeoffReason;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private User writeoffUser;

    // Rows without a value are filled with 1 by the DefaultNumber annotation; the Java field
    // itself starts null.
    @XmlElement
    @DefaultNumber(1)
    private Integer writeoffRatio;

    @XmlElement
    private Boolean detailedCheque;

    // A Boolean and not a boolean, so legacy rows can hold null; always read it through
    // isOrderDeleted, which treats null as false.
    @XmlElement
    @DefaultBool(false)
    private Boolean orderDeleted;

    // The embedded price category info has its card, user and discountCard columns renamed with a
    // pc prefix, so they do not clash with this entity's own columns such as user.
    @Embedded
    @DefaultNull
    @AttributeOverrides({
            @AttributeOverride(name = "card", column = @Column(name = "pcCard")),
            @AttributeOverride(name = "user", column = @Column(name = "pcUser")),
            @AttributeOverride(name = "discountCard", column = @Column(name = "pcDiscountCard")),
    })
    @Nullable
    private PriceCategoryInfo priceCategoryInfo = null;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private OrderType orderType;

    @DefaultNull
    @Nullable
    private String originName;  // например ‘СберБанк оплата’

    @DefaultNull
    @Nullable
    private String comment;  // например ‘Доставка на дом, стол А-20’

    @DefaultNull
    @Nullable
    private String externalNumber;  // Внешний номер заказа

    @XmlElement
    @DefaultBool(false)
    private boolean isDelivery;  // Доставка или обслуживание в ресторане

    // Defaults to 1, meaning the whole order. NUM_GUESTS_DIVIDED and ORDER_PART divide by this
    // value in SQL, so report figures scale by 1/divisions.
    @XmlElement
    @DefaultNumber(1)
    private int divisions = 1;  // На сколько частей разбит заказ (для отчетов)

    // Child rows point back through orderPaymentEventId and are fetched eagerly in the same join.
    // With cascade ALL plus DELETE_ORPHAN, saving this event saves its customers, and removing one
    // from the list deletes its row. The list is kept sorted by OrderCustomer.NumComparator. The
    // field is final, so every change happens in place.
    @OneToMany(
            fetch = javax.persistence.FetchType.EAGER,
            mappedBy = "orderPaymentEventId",
            cascade = javax.persistence.CascadeType.ALL
    )
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Fetch(FetchMode.JOIN)
    @Sort(type = SortType.COMPARATOR, comparator = OrderCustomer.NumComparator.class)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<OrderCustomer> customers = new ArrayList<>();

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private User counteragent;

    // Mapped to the quoted column `order` because order is an SQL keyword; the Sparse annotation
    // on the class also excludes it under that name. It has a unique index, and it is null only in
    // the no-argument constructor and in the two-argument constructor.
    @XmlElement
    @Column(name = "`order`")
    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Guid orderId;

    @XmlElement
    protected int orderNum;

    // Embedded link to the group order, backing the groupOrderId and groupOrderNum columns that
    // the filtered indexes cover. Change it only through setGroupOrder, which brackets the change
    // with updating()/update().
    @Embedded
    @DefaultNull
    @Nullable
    private OrderGroupInfo groupOrder;

    // Embedded link to the source order, backing sourceOrderId and sourceOrderNum. Change it only
    // through setSourceOrder, which brackets the change with updating()/update().
    @Embedded
    @DefaultNull
    @Nullable
    private OrderSourceInfo sourceOrder;

    @XmlElement
    @Nullable
    protected String tableNum;

    @XmlElement
    protected BigDecimal orderSum;

    @XmlElement
    protected BigDecimal receiptsSum;

    @XmlElement
    protected BigDecimal orderSumAfterDiscount;

    @XmlElement
    protected boolean isBanquet;

    @XmlElement
    protected Date openTime;

    @XmlElement
    protected Date closeTime;

    @XmlElement
    protected Date prechequeTime;

    @XmlElement
    protected int numGuests;

    @XmlElement
    protected String problemOpName;

    @XmlElement
    protected int problemPriority;

    // Nullable like orderDeleted; isStorned and CRITERION_ORDER_NOT_STORNED both treat null as not
    // storned.
    @XmlElement
    protected Boolean storned;

    @Type(type = "resto.front.problemOp.ProblemOpTypeMapping")
    @Column(length = 30)
    private ProblemOpType problemType;

    // Must be set before getSessionId is called, since that method dereferences it without a
    // check; its id, group and number are reachable in criteria through the session.* paths.
    @NotNull
    @Embedded
    private CafeSessionProperties session;

    @Embedded
    private AuthData auth;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User user;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    protected User waiter;

    // Read-only second mapping of the waiter column: insertable and updatable are false, so the
    // column keeps being written through the waiter reference, and setWaiterId only changes the
    // in-memory value.
    @DefaultNull
    @Column(name = "waiter", updatable = false, insertable = false)
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid waiterId;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private WaiterTeam waiterTeam;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private RestaurantSection restaurantSection;

    // Discount correction serialized into one column. setWriteoffPaymentType overwrites it with
    // Discount.FULL_DISCOUNT when a write-off type is given.
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className",
                            value = "OrderPaymentEvent"),
                    @Parameter(name = "fieldName",
                            value = "discount")
            })
    @Nullable
    protected OrderSumCorrection discount;

    // Serialized map from a coupon key to its list of values. setCouponInfos replaces null with an
    // empty map, so the getter never returns null.
    @NotNull
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className",
                            value = "OrderPaymentEvent"),
                    @Parameter(name = "fieldName",
                            value = "couponInfos")
            })
    @org.jetbrains.annotations.NotNull
    private Map<String, List<String>> couponInfos = new HashMap<>();

    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className",
                            value = "OrderPaymentEvent"),
                    @Parameter(name = "fieldName",
                            value = "increase")
            })
    protected OrderSumCorrection increase;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    protected ClientPriceCategory priceCategory;

    /**
     * идентификатор счета-фактуры
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid vatInvoiceId;

    // Serialized key/value data that validate checks through PublicExternalDataValidator. The
    // getter returns the live map, so edits made through it are persisted.
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className",
                            value = "OrderPaymentEvent"),
                    @Parameter(name = "fieldName",
                            value = "publicExternalData")
            })
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<String, String> publicExternalData = new HashMap<>();

    // For persistence and reflection only: it leaves orderId and versionCompatibility null until
    // the loader fills them, so the NotNull contracts of their getters hold only after loading.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected OrderPaymentEvent() {
        this.orderId = null;
        this.versionCompatibility = null;
    }

    // Sets the compatibility marker but leaves orderId null; callers must then call setOrderId
    // before the row can satisfy the NotNull column constraint.
    public OrderPaymentEvent(Guid id, Date date) {
        super(id, date);
        this.orderId = null;
        this.versionCompatibility = SalesVersionCompatibility.V_8_7;
    }

    // The complete constructor: it sets the order id and the compatibility marker, so the NotNull
    // fields are filled straight away.
    public OrderPaymentEvent(Guid id, @org.jetbrains.annotations.NotNull Guid orderId, Date date) {
        super(id, date);
        this.orderId = orderId;
        this.versionCompatibility = SalesVersionCompatibility.V_8_7;
    }

    // Reports how many OrderCustomer rows this event holds, treating the customers as this
    // entity's items.
    public int getItemsCount() {
        return CollectionsUtil.tryGetSize(customers);
    }

    // Delegates entirely to PublicExternalDataValidator, which records any problems in info; no
    // other field is checked here.
    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        PublicExternalDataValidator.validate(this, info);
    }

    public BigDecimal getChangeSum() {
        return changeSum;
    }

    public void setChangeSum(BigDecimal changeSum) {
        this.changeSum = changeSum;
    }

    @Nullable
    public CashRegister getCashRegister() {
        return cashRegister;
    }

    public void setCashRegister(@Nullable CashRegister cashRegister) {
        this.cashRegister = cashRegister;
    }

    // Same field as getVersionCompatibility, but with a non-null contract; use it only on
    // instances built by the public constructors or fully loaded.
    @org.jetbrains.annotations.NotNull
    public SalesVersionCompatibility getVersionCompatibilityStrict() {
        return versionCompatibility;
    }

    @Nullable
    public SalesVersionCompatibility getVersionCompatibility() {
        return versionCompatibility;
    }

    public void setVersionCompatibility(@org.jetbrains.annotations.NotNull SalesVersionCompatibility versionCompatibility) {
        this.versionCompatibility = versionCompatibility;
    }

    public User getCashier() {
        return cashier;
    }

    public void setCashier(User cashier) {
        this.cashier = cashier;
    }

    public BigDecimal getSumCash() {
        return sumCash;
    }

    public BigDecimal getSumCard() {
        return sumCard;
    }

    public BigDecimal getSumCredit() {
        return sumCredit;
    }

    public BigDecimal getSumPrepay() {
        return sumPrepay;
    }

    public String getWriteoffReason() {
        return writeoffReason;
    }

    // All four sums are reassigned on every call, so a map that holds only CASH still resets card,
    // credit and prepay. Each value goes through DecimalUtils.guardNulls before it is stored. The
    // map itself must not be null.
    public void setPaymentByType(Map<TransactionType, BigDecimal> paymentByType) {
        sumCard = DecimalUtils.guardNulls(paymentByType.get(TransactionType.CARD));
        sumCash = DecimalUtils.guardNulls(paymentByType.get(TransactionType.CASH));
        sumCredit = DecimalUtils.guardNulls(paymentByType.get(TransactionType.CREDIT));
        sumPrepay = DecimalUtils.guardNulls(paymentByType.get(TransactionType.PREPAY));
    }

    // Builds a new EnumMap on each call, so it iterates in TransactionType declaration order.
    // Putting values into the returned map does not change this event. It holds entries for cash,
    // credit and card.
    public Map<TransactionType, BigDecimal> getPaymentByType() {
        Map<TransactionType, BigDecimal> result = new EnumMap(TransactionType.class);

        result.put(TransactionType.CASH, sumCash);
        result.put(TransactionType.CREDIT, sumCredit);
        result.put(TransactionType.CARD, sumCard);

        return result;
    }

    // Adds to the running prepay total instead of replacing it, so calling twice with 100 gives
    // 200. A null argument fails inside BigDecimal.add.
    public void addPrepay(BigDecimal sum) {
        sumPrepay = sumPrepay.add(sum);
    }

    // True when credit or card exceeds zero. For example, sumCash 500 with sumCard 0 gives false,
    // while any positive card amount gives true; cash and prepay never count.
    public boolean needPrintCloseInfo() {
        return sumCredit.signum()>0||sumCard.signum()>0;
    }

    public NonCashPaymentType getNonCashPaymentType() {
        return nonCashPaymentType;
    }

    public void setNonCashPaymentType(NonCashPaymentType nonCashPaymentType) {
        this.nonCashPaymentType = nonCashPaymentType;
    }

    public PaymentType getWriteoffPaymentType() {
        return writeoffPaymentType;
    }

    // A non-null write-off type first sets the after-discount sum to zero and the discount to a
    // full discount, then stores the type. Passing null clears only the type and leaves the sum
    // and discount as they were.
    public void setWriteoffPaymentType(WriteoffPaymentType writeoffPaymentType) {
        if (writeoffPaymentType != null){
            setOrderSumAfterDiscount(BigDecimal.ZERO);
            setDiscount(Discount.FULL_DISCOUNT);
        }
        this.writeoffPaymentType = writeoffPaymentType;
    }

    // An event counts as a write-off exactly when a write-off payment type is stored.
    public boolean isWriteoff() {
        return writeoffPaymentType != null;
    }

    @org.jetbrains.annotations.NotNull
    public List<String> getFiscalChequeNumbers() {
        return fiscalChequeNumbers;
    }

    public void setFiscalChequeNumbers(@org.jetbrains.annotations.NotNull List<String> fiscalChequeNumbers) {
        this.fiscalChequeNumbers = fiscalChequeNumbers;
    }

    public User getWriteoffUser() {
        return writeoffUser;
    }

    public void setWriteoffUser(User writeoffUser) {
        this.writeoffUser = writeoffUser;
    }

    public Integer getWriteoffRatio() {
        return writeoffRatio;
    }

    public void setWriteoffRatio(Integer ratio) {
        this.writeoffRatio = ratio;
    }

    public void setDetailedCheque(boolean detailedCheque) {
        this.detailedCheque = detailedCheque;
    }

    public Boolean getDetailedCheque() {
        return detailedCheque;
    }

    public User getCounteragent() {
        return counteragent;
    }

    public void setCounteragent(User counteragent) {
        this.counteragent = counteragent;
    }

    @Nullable
    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(@Nullable OrderType orderType) {
        this.orderType = orderType;
    }

    @Nullable
    public String getOriginName() {
        return originName;
    }

    public void setOriginName(@Nullable String originName) {
        this.originName = originName;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    @Nullable
    public String getExternalNumber() {
        return externalNumber;
    }

    public void setExternalNumber(@Nullable String externalNumber) {
        this.externalNumber = externalNumber;
    }

    @Override
    public boolean isDelivery() {
        return isDelivery;
    }

    public void setDelivery(boolean delivery) {
        isDelivery = delivery;
    }

    public int getDivisions() {
        return divisions;
    }

    public void setDivisions(int divisions) {
        this.divisions = divisions;
    }

    // Read-only view over the live list: later additions show through it, but callers cannot
    // modify it, so changes must go through the methods below.
    @org.jetbrains.annotations.NotNull
    public List<OrderCustomer> getUnmodifiableCustomers() {
        return Collections.unmodifiableList(customers);
    }

    // Because of DELETE_ORPHAN, every removed customer row is deleted when the event is saved;
    // updating()/update() bracket the change.
    public void clearCustomers() {
        updating();
        customers.clear();
        update();
    }

    // Looks up customers by customerId. With no match it creates an OrderCustomer from this
    // event's date, id and order id and appends it. With exactly one match it returns that
    // customer unchanged. With two or more it throws a RestoException naming the count, for
    // example 2. When updateIfNecessary is false, the add happens without updating()/update(), so
    // callers that already hold an update bracket can pass false.
    @org.jetbrains.annotations.NotNull
    public OrderCustomer addCustomerIfNecessary(@org.jetbrains.annotations.NotNull Guid customerId, boolean updateIfNecessary) {
        OrderCustomer result;

        List<OrderCustomer> existingCustomers = customers.stream()
                .filter(oc -> customerId.equals(oc.getCustomerId()))
                .collect(Collectors.toList());

        if (existingCustomers.isEmpty()) {
            result = new OrderCustomer(getDate(), getId(), getOrderId(), customerId);

            if (updateIfNecessary)
                updating();

            customers.add(result);

            if (updateIfNecessary)
                update();
        }
        else if (existingCustomers.size() == 1)
            result = existingCustomers.get(0);
        else
            throw RestoException.format("Unexpectedly found %d customers with customer id %s in OPE %s.",
                    existingCustomers.size(), customerId, this);

        return result;
    }

    // The field is final, so the list is refilled in place, and Hibernate keeps tracking the same
    // collection instance.
    private void setCustomersInternal(@org.jetbrains.annotations.NotNull List<OrderCustomer> customers) {
        this.customers.clear();
        this.customers.addAll(customers);
    }

    // Duplicated customer ids collapse into one entry; an event with no customers gives an empty
    // set.
    @org.jetbrains.annotations.NotNull
    public Set<Guid> getCustomerIds() {
        return customers.stream()
                .map(OrderCustomer::getCustomerId)
                .collect(Collectors.toSet());
    }

    @Nullable
    public PriceCategoryInfo getPriceCategoryInfo() {
        return priceCategoryInfo;
    }

    public void setPriceCategoryInfo(@Nullable PriceCategoryInfo priceCategoryInfo) {
        this.priceCategoryInfo = priceCategoryInfo;
    }

    @org.jetbrains.annotations.NotNull
    public Map<String, List<String>> getCouponInfos() {
        return couponInfos;
    }

    // A null argument becomes a new empty HashMap, which keeps the non-null invariant that
    // getCouponInfos promises.
    public void setCouponInfos(@Nullable Map<String, List<String>> couponInfos) {
        this.couponInfos = (Map<String, List<String>>)ObjectUtils.defaultIfNull(couponInfos, new HashMap<>());
    }

    // Null and false both read as not deleted, the same rule CRITERION_NOT_DELETED applies in
    // queries.
    public boolean isOrderDeleted() {
        return Boolean.TRUE.equals(orderDeleted);
    }

    public void setOrderDeleted(Boolean orderDeleted) {
        this.orderDeleted = orderDeleted;
    }

    // Dereferences session directly, so it throws if no session has been set.
    @Override
    @org.jetbrains.annotations.NotNull
    public Guid getSessionId() {
        return session.getId();
    }

    public ProblemOpType getProblemType() {
        return problemType;
    }

    public void setProblemType(ProblemOpType problemType) {
        this.problemType = problemType;
    }

    @org.jetbrains.annotations.NotNull
    public CafeSessionProperties getSession() {
        return session;
    }

    public void setSession(@org.jetbrains.annotations.NotNull CafeSessionProperties session) {
        this.session = session;
    }

    public AuthData getAuth() {
        return auth;
    }

    public void setAuth(AuthData auth) {
        this.auth = auth;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Guid getOrderId() {
        return orderId;
    }

    // Does nothing when the id is unchanged. Otherwise it stores the new id and calls
    // updateOrderCustomers, because each OrderCustomer carries its own copy of the order id from
    // when it was built.
    public void setOrderId(@org.jetbrains.annotations.NotNull Guid orderId) {
        if (!Objects.equals(this.orderId, orderId)) {
            updating();
            this.orderId = orderId;
            updateOrderCustomers();
            update();
        }
    }

    @Nullable
    public OrderGroupInfo getGroupOrder() {
        return groupOrder;
    }

    // Always brackets the assignment with updating()/update(), even when the value is unchanged;
    // customers are not refreshed.
    public void setGroupOrder(@Nullable OrderGroupInfo groupOrder) {
        updating();
        this.groupOrder = groupOrder;
        update();
    }

    @Nullable
    public OrderSourceInfo getSourceOrder() {
        return sourceOrder;
    }

    // Same bracketing as setGroupOrder, applied to the source order link.
    public void setSourceOrder(@Nullable OrderSourceInfo sourceOrder) {
        updating();
        this.sourceOrder = sourceOrder;
        update();
    }

    public User getWaiter() {
        return waiter;
    }

    public void setWaiter(User waiter) {
        this.waiter = waiter;
    }

    @Nullable
    public WaiterTeam getWaiterTeam() {
        return waiterTeam;
    }

    public void setWaiterTeam(@Nullable WaiterTeam waiterTeam) {
        this.waiterTeam = waiterTeam;
    }

    public int getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    @Nullable
    public String getTableNum() {
        return tableNum;
    }

    public void setTableNum(@Nullable String tableNum) {
        this.tableNum = tableNum;
    }

    public RestaurantSection getRestaurantSection() {
        return restaurantSection;
    }

    public void setRestaurantSection(RestaurantSection restaurantSection) {
        this.restaurantSection = restaurantSection;
    }

    public BigDecimal getOrderSum() {
        return orderSum;
    }

    public void setOrderSum(BigDecimal orderSum) {
        this.orderSum = orderSum;
    }

    public BigDecimal getReceiptsSum() {
        return receiptsSum;
    }

    public void setReceiptsSum(BigDecimal receiptsSum) {
        this.receiptsSum = receiptsSum;
    }

    public BigDecimal getOrderSumAfterDiscount() {
        return orderSumAfterDiscount;
    }

    public void setOrderSumAfterDiscount(BigDecimal orderSumAfterDiscount) {
        this.orderSumAfterDiscount = orderSumAfterDiscount;
    }

    @Nullable
    public OrderSumCorrection getDiscount() {
        return discount;
    }

    public void setDiscount(@Nullable OrderSumCorrection discount) {
        this.discount = discount;
    }

    public OrderSumCorrection getIncrease() {
        return increase;
    }

    public void setIncrease(@Nullable OrderSumCorrection increase) {
        this.increase = increase;
    }

    @Nullable
    public ClientPriceCategory getPriceCategory() {
        return priceCategory;
    }

    public void setPriceCategory(@Nullable ClientPriceCategory priceCategory) {
        this.priceCategory = priceCategory;
    }

    public boolean isBanquet() {
        return isBanquet;
    }

    public void setBanquet(boolean isBanquet) {
        this.isBanquet = isBanquet;
    }

    // Skips all work when DateUtils reports the dates equal. Otherwise it stores the new date
    // through the superclass first, so the updateOrderCustomers call that follows copies the new
    // date into each customer inside one updating()/update() bracket.
    @Override
    public void setDate(@org.jetbrains.annotations.NotNull Date newDate) {
        Date oldDate = getDate();

        if (!DateUtils.areEqual(oldDate, newDate)) {
            super.setDate(newDate);

            updating();
            updateOrderCustomers();
            update();
        }
    }

    // Lets each customer copy what it needs from this event; setOrderId and setDate call it, and
    // the XML converter calls it by name after it sets fields from XML.
    private void updateOrderCustomers() {
        for (OrderCustomer orderCustomer : customers) {
            orderCustomer.updateFrom(this);
        }
    }

    @Override
    public Date getOpenTime() {
        return openTime;
    }

    // Stores a copy made by DateUtils.copyDate, so later changes to the caller's Date do not
    // change the event; the getter returns the stored instance itself.
    public void setOpenTime(Date openTime) {
        this.openTime = DateUtils.copyDate(openTime);
    }

    @Override
    public Date getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(Date closeTime) {
        this.closeTime = DateUtils.copyDate(closeTime);
    }

    public Date getPrechequeTime() {
        return prechequeTime;
    }

    public void setPrechequeTime(Date prechequeTime) {
        this.prechequeTime = DateUtils.copyDate(prechequeTime);
    }

    public int getNumGuests() {
        return numGuests;
    }

    public void setNumGuests(int numGuests) {
        this.numGuests = numGuests;
    }

    public String getProblemOpName() {
        return problemOpName;
    }

    public void setProblemOpName(String problemOpName) {
        this.problemOpName = problemOpName;
    }

    public int getProblemPriority() {
        return problemPriority;
    }

    public void setProblemPriority(int problemPriority) {
        this.problemPriority = problemPriority;
    }

    // Null counts as not storned, so events without a stored flag take part in totals that exclude
    // storned rows.
    @Override
    public boolean isStorned() {
        return storned != null && storned;
    }

    public void setStorned(Boolean storned) {
        this.storned = storned;
    }

    @Nullable
    public Guid getVatInvoiceId() {
        return vatInvoiceId;
    }

    public void setVatInvoiceId(@Nullable Guid vatInvoiceId) {
        this.vatInvoiceId = vatInvoiceId;
    }

    @org.jetbrains.annotations.NotNull
    public Map<String, String> getPublicExternalData() {
        return publicExternalData;
    }

    public void setPublicExternalData(@org.jetbrains.annotations.NotNull Map<String, String> publicExternalData) {
        this.publicExternalData = publicExternalData;
    }

    // Adds the order id to the base text; this is the text that appears in the exception raised by
    // addCustomerIfNecessary when customers are duplicated.
    @Override
    protected String toStringOverride() {
        return String.format(
                "%s, orderId=%s",
                super.toStringOverride(),
                orderId);
    }

    // Prefers the id of the loaded waiter reference and falls back to the read-only waiterId
    // column value only when no waiter object is set.
    @Override
    public Guid getWaiterId() {
        return waiter != null ? waiter.getId() : waiterId;
    }

    // Changes only the in-memory fallback that getWaiterId uses when waiter is null; the mapping
    // never writes this field to the database.
    public void setWaiterId(Guid waiterId) {
        this.waiterId = waiterId;
    }
}
