/*
 * Holds one delivery order as a persisted entity: customer contact data, address and coordinates,
 * status, optional timestamps for each stage, courier and operator references, cancellation
 * details, paid sum, survey marks, and two child sets that are loaded eagerly and saved along with
 * the order. Almost every method reads or writes one field directly. Only a few derive anything:
 * courier and operator ids fall back to a column mirror, closed status is looked up in a status
 * set, and the item count is taken from both child sets. Code creates a new order through the
 * three-argument constructor, and the persistence layer uses the protected no-argument one when it
 * loads a stored row.
 */
package resto.front.delivery;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.DeliverySaleItem;
import resto.back.sales.OrderBase;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.SimpleDepartmentableEntity;
import resto.config.Group;
import resto.db.CachedEntityWithItems;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.DependsOn;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.EnumProperty;
import resto.db.hibernate.Property;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.db.upgrade.FillFactorGroup;
import resto.front.User;
import resto.front.address.City;
import resto.front.address.DeliveryAddress;
import resto.front.address.Street;
import resto.front.customer.Customer;
import resto.front.customer.WithAnonymized;
import resto.front.customer.WithCustomer;
import resto.front.marketing.MarketingSource;
import resto.front.reserve.Region;
import resto.front.survey.SurveyItemResponse;
import resto.incentive.context.CalculationDelivery;
import resto.utils.DateUtils;
import resto.utils.collect.CollectionsUtil;

/**
 * The mapping uses field access, so the persistence layer reads and writes fields directly and
 * bypasses the setters; logic added to a setter will not run when a row is loaded. Indexes exist
 * on date (clustered), group, orderId, status and customerId, so lookups by those columns can use
 * an index.
 */
@Entity
@Access(AccessType.FIELD)
@TableIndexes(fillFactor = FillFactorGroup.SPARSE, value = {
    @TableIndex(columnNames = "date", clustered = true),
    @TableIndex(columnNames = "group"),
    @TableIndex(columnNames = "orderId"),
    @TableIndex(columnNames = "status"),
    @TableIndex(columnNames = "customerId"),
})
@DependsOn(value = {
    City.class,
    Street.class,
    Region.class,
    MarketingSource.class,
    SurveyItemResponse.class
})
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@FrontSourceEntity(override = "payedSum ? sum(DeliverySaleItem::getDishDiscountSum")
public class Delivery extends SimpleDepartmentableEntity implements CachedEntityWithItems, WithAnonymized, WithCustomer, OrderBase, CalculationDelivery {

    private static final int MAX_OPINION_LENGTH = 1000;

    // Property constants name mapped fields for typed queries, and each string must match its
    // field name exactly, so renaming a field means renaming its string as well. For example,
    // CUSTOMER names the customer field, whose value is stored in the customerId column.
    public static final Property<Boolean> ANONYMIZED = new Property("anonymized");

    public static final ComparableProperty<Date> DATE = new ComparableProperty("date");

    public static final Property<DepartmentEntity> DEPARTMENT = new Property("department");

    public static final Property<String> CUSTOMER_PHONE_NUMBER = new Property("customerPhoneNumber");

    public static final ComparableProperty<Date> CLOSE_TIME = new ComparableProperty("closeTime");

    public static final ComparableProperty<Date> ACTUAL_TIME = new ComparableProperty("actualTime");

    public static final Property<Guid> ORDER_ID = new Property("orderId");

    public static final Property<Customer> CUSTOMER = new Property("customer");

    public static final EnumProperty<DeliveryStatus> STATUS = new EnumProperty<>("status");

    public static final Property<Boolean> IS_SELF_SERVICE = new Property("isSelfService");

    public static final Property<Double> LATITUDE = new Property("latitude");

    // Names the read-only courierId mirror, not the courier reference, so queries on it compare
    // against the raw column value.
    public static final Property<Guid> COURIER_ID = new Property("courierId");

    public static final Property<Guid> DELIVERY_OPERATOR_ID = new Property("deliveryOperatorId");

    /**
     * Признак анонимизации
     *
     */
    @DefaultBool(false)
    private boolean anonymized;

    /**
     * Структурное подразделение, на котором сделана доставка
     *
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private DepartmentEntity department;

    /**
     * Дата изначальной сделанной  доставки
     *
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date date;

    /**
     * Идентификатор источника
     *
     */
    @Nullable
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private Guid sourceId;

    /**
     * Идентификатор заказа, куда-то перемещённого
     *
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    @Nullable
    private Guid movedToDeliveryId;

    /**
     * Идентификатор заказа, откуда-то перемещённого
     *
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    @Nullable
    private Guid movedFromDeliveryId;

    /**
     * Идентификатор группы терминалов, куда-то перемещённого
     *
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    @Nullable
    private Guid movedToTerminalGroupId;

    /**
     * Идентификатор группы терминалов, откуда-то перемещённого
     *
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    @Nullable
    private Guid movedFromTerminalGroupId;


    /**
     * Идентификатор заказа.
     *
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    @Nullable
    private Guid orderId;

    /**
     * Заказ по самообслуживанию
     *
     */
    @DefaultBool(false)
    private boolean isSelfService = false;

    // The courier reference owns the courier column; a courier change is persisted only through
    // this field.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private User courier;

    // Read-only mirror of the courier column: with insertable and updatable false it is filled on
    // load but never written. setCourierId changes only the in-memory value, and getCourierId
    // ignores it whenever courier is set.
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    @Column(name = "courier", updatable = false, insertable = false)
    private Guid courierId;

    // Embedded and nullable; when it is null there is no external courier service data for the
    // order.
    @Embedded
    @DefaultNull
    @Nullable
    private DeliveryExternalCourierServiceData ecsData;
    /**
     * Признак того, что курьер был выбран вручную (через интерфейс приема доставок).
     *
     */
    @DefaultBool(false)
    private boolean isCourierSelectedManually = false;

    // Owns the deliveryOperator column, in the same way that courier owns its column.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private User deliveryOperator;

    // Read-only mirror of the deliveryOperator column, never inserted or updated;
    // getDeliveryOperatorId uses it only when deliveryOperator is null.
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    @Column(name = "deliveryOperator", updatable = false, insertable = false)
    private Guid deliveryOperatorId;

    /**
     * Текст, который пишет оператор
     *
     */
    @Column(length = 500)
    @DefaultString("")
    private String comment = "";

    /**
     * Порядковый номер доставки
     *
     */
    @DefaultNumber(0)
    private int number;

    /**
     * Время создания заказа
     *
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date createTime;

    /**
     * Время подтверждения заказа
     *
     */
    @DefaultNull
    @Nullable
    private Date confirmTime;

    // The stage timestamps from here down to cancelTime are all optional and start as null. Their
    // setters, where they exist, pass the value through DateUtils.copyDate, and their getters
    // return the stored field.
    @DefaultNull
    @Nullable
    private Date cookingStartedTime;

    @DefaultNull
    private Date printTime;

    @DefaultNull
    @Nullable
    private Date packedTime;

    @DefaultNull
    @Nullable
    private Date cookingFinishTime;

    @DefaultNull
    private Date sendTime;

    // Exposed through getActualTime as part of the implemented interface; setActualTime describes
    // it as the time of last activity on the order.
    @DefaultNull
    private Date actualTime;

    // isClosed never reads this value, because it decides from status alone, so a closed status
    // and a null closeTime can exist together.
    @DefaultNull
    private Date closeTime;

    @DefaultNull
    private Date billTime;

    @DefaultNull
    private Date cancelTime;

    /**
     * Рассчитанное время, когда заказ будет приготовлен
     *
     */
    @DefaultNull
    @Nullable
    private Date predictedCookingCompleteTime;

    /**
     * Рассчитанное время, когда заказ будет доставлен
     *
     */
    @DefaultNull
    @Nullable
    private Date predictedDeliveryTime;

    // Kept separate from predictedDeliveryTime; nothing in this class derives either one from the
    // other.
    @DefaultNull
    @Nullable
    private Date estimatedTimeOfArrival;

    /**
     * Время доставки в минутах
     *
     */
    @DefaultNull
    @Nullable
    private Long deliveryDurationInMinutes;

    /**
     * Время доставки в минутах у последнего терминала по умолчанию
     *
     */
    @DefaultNull
    @Nullable
    private Long lastDefaultTerminalDeliveryDurationInMinutes;

    /**
     * "К ближайшему возможному времени"
     *
     */
    @DefaultNull
    @Nullable
    private Boolean isAsap;

    /**
     * Флаг, указывающий, что счет успешно напечатан
     *
     */
    @DefaultBool(false)
    private boolean billPrinted = false;

    // Independent of billPrinted: each flag has its own setter, and this class does not keep the
    // two consistent.
    @DefaultBool(false)
    private boolean isPrintedBillActual = false;

    /**
     * Телефон покупателя
     *
     */
    @DefaultString("")
    private String customerPhoneNumber;

    // The extension is stored apart from customerPhoneNumber; neither setter reads or changes the
    // other field.
    @DefaultNull
    @Nullable
    private String customerPhoneExtension;

    // The contact name stays on the order even when no Customer entity is linked.
    @DefaultNull
    @Nullable
    private String customerName;

    /**
     * Email покупателя
     *
     */
    @DefaultString("")
    private String customerEmail;

    // Joined through the customerId column. getCustomer and getFrontCustomer both read this one
    // field, and setCustomer and setFrontCustomer both write it, so the two pairs are
    // interchangeable.
    @ManyToOne
    @JoinColumn(name = "customerId")
    @Nullable
    private Customer customer;

    /** Адрес доставки */
    @Nullable
    @Embedded
    @DefaultNull
    private DeliveryAddress address;

    /**
     * Статус доставки
     *
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DeliveryStatus status = DeliveryStatus.UNCONFIRMED;

    /** Причина отмены заказа */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private DeliveryCancelCause deliveryCancelCause;

    /**
     * Комментарий причины отмены заказа
     *
     */
    @DefaultNull
    @Nullable
    private String deliveryCancelComment;

    /**
     * Ревизия синхронизации
     *
     */
    @DefaultNumber(0)
    private int syncRevision;

    // Starts as an empty DeliveryProblem, so a new order returns a non-null problem; setProblem
    // stores whatever it is given without checking.
    @Embedded
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DeliveryProblem problem = new DeliveryProblem();

    // Names the final group field below, which is indexed and required.
    public static final Property<Group> GROUP = new Property("group");

    // Final, with no setter. The public constructor sets it; the no-argument constructor leaves it
    // null, and field access fills it when a stored row is loaded.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Group group;

    /**
     * Ключ источника.
     *
     */
    @Nullable
    @Column
    @DefaultNull
    protected String sourceKey;

    /**
     * Источник.
     *
     */
    @Nullable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private MarketingSource marketingSource;

    /** Число персон, для которых сделан заказ */
    @DefaultNumber(1)
    private int personsCount;

    /**
     * Признак разделения между персонами
     *
     */
    @DefaultBool(false)
    private boolean splitBetweenPersons;

    /**
     * Широта
     *
     */
    @Nullable
    @DefaultNull
    private Double latitude;

    /**
     * Долгота
     *
     */
    @Nullable
    @DefaultNull
    private Double longitude;

    /**
     * Название зоны, в которой находится заказ
     *
     */
    @Nullable
    @DefaultNull
    private String zone;

    /**
     * Индекс заказа в маршруте курьера
     *
     */
    @Nullable
    @DefaultNull
    private Integer indexInCourierRoute;

    /**
     * Признак того, что покупатель авторизован в iikoBiz
     *
     */
    @DefaultBool(false)
    private boolean isCustomerAuthorizedInIikoBiz;

    /**
     * Оплаченная сумма
     *
     */
    @DefaultNull
    private BigDecimal payedSum;

    // The average marks are plain stored values set through their setters; this class never
    // computes them from opinionMarks.
    @DefaultNull
    @Nullable
    private Double avgMark;

    @DefaultNull
    @Nullable
    private Double avgCourierMark;

    @DefaultNull
    @Nullable
    private Double avgOperatorMark;

    @DefaultNull
    @Nullable
    private Double avgFoodMark;

    // The column is limited to 1000 characters, and setOpinionComment cuts a longer string to that
    // length.
    @DefaultNull
    @Column(length = 1000)
    @Nullable
    private String opinionComment;

    // Owned collection mapped by deliveryId on the sale-item side, loaded eagerly, with all
    // operations and orphan deletion cascading. The field is final and the getter returns the live
    // set, so callers add or remove items in place and the persistence layer keeps tracking the
    // same collection instance.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "deliveryId")
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<DeliverySaleItem> deliverySaleItems = Sets.newHashSet();

    // One-way relation: the deliveryId join column lives on the survey response table. The field
    // is final and its getter returns the live set, as with sale items, and a response removed
    // from it is deleted as an orphan.
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @JoinColumn(name = "deliveryId")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<SurveyItemResponse> opinionMarks = Sets.newHashSet();

    // For the persistence layer only. It leaves the required fields null, and they hold no valid
    // values until a stored row has been loaded into the object.
    @ConstructorWithoutArgs
    protected Delivery() {
        // Takes a fresh id from Guid.next() just as the public constructor does; construction
        // never leaves the id empty.
        super(Guid.next());
        // The final group must be assigned in every constructor, so it is set to null here and
        // populated later by field access.
        this.group = null;
        this.date = null;
        this.createTime = null;
    }

    /**
     * Создаёт новый заказ.
     */
    public Delivery(@org.jetbrains.annotations.NotNull Date date, @org.jetbrains.annotations.NotNull Date createTime,
            @org.jetbrains.annotations.NotNull Group group) {
        super(Guid.next());
        // Both dates go through DateUtils before they are stored; the arguments are annotated
        // non-null, and their getters later return the stored fields.
        this.date = DateUtils.copyDateNotNull(date);
        this.createTime = DateUtils.copyDateNotNull(createTime);
        // group is final, so the value given here stays for the object's whole life.
        this.group = group;
    }

    @Override
    public boolean isAnonymized() {
        return anonymized;
    }

    // The count covers both eagerly loaded child sets, passed together to
    // CollectionsUtil.tryGetSize.
    public int getItemsCount() {
        return CollectionsUtil.tryGetSize(deliverySaleItems, opinionMarks);
    }

    public void setAnonymized(boolean anonymized) {
        this.anonymized = anonymized;
    }

    @Nullable
    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(@Nullable Double latitude) {
        this.latitude = latitude;
    }

    @Nullable
    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(@Nullable Double longitude) {
        this.longitude = longitude;
    }

    @Nullable
    public String getZone() {
        return zone;
    }

    public void setZone(@Nullable String zone) {
        this.zone = zone;
    }

    @Nullable
    @Override
    public Guid getOrderId() {
        return orderId;
    }

    @Nullable
    public Guid getMovedToDeliveryId() {
        return movedToDeliveryId;
    }

    public void setMovedToDeliveryId(@Nullable Guid movedToDeliveryId) {
        this.movedToDeliveryId = movedToDeliveryId;
    }

    @Nullable
    public Guid getMovedFromDeliveryId() {
        return movedFromDeliveryId;
    }

    public void setMovedFromDeliveryId(@Nullable Guid movedFromDeliveryId) {
        this.movedFromDeliveryId = movedFromDeliveryId;
    }

    @Nullable
    public Guid getMovedToTerminalGroupId() {
        return movedToTerminalGroupId;
    }

    public void setMovedToTerminalGroupId(@Nullable Guid movedToTerminalGroupId) {
        this.movedToTerminalGroupId = movedToTerminalGroupId;
    }

    @Nullable
    public Guid getMovedFromTerminalGroupId() {
        return movedFromTerminalGroupId;
    }

    public void setMovedFromTerminalGroupId(@Nullable Guid movedFromTerminalGroupId) {
        this.movedFromTerminalGroupId = movedFromTerminalGroupId;
    }

    // Three states: null means the flag was never set, while true and false are explicit choices.
    @Nullable
    public Boolean isAsap() {
        return isAsap;
    }

    /* nullable */
    public void setAsap(@Nullable Boolean asap) {
        isAsap = asap;
    }

    @Nullable
    public Date getEstimatedTimeOfArrival() {
        return estimatedTimeOfArrival;
    }

    public void setEstimatedTimeOfArrival(@Nullable Date estimatedTimeOfArrival) {
        // Like the other time setters, passes the value through DateUtils.copyDate before storing
        // it; null is accepted here.
        this.estimatedTimeOfArrival = DateUtils.copyDate(estimatedTimeOfArrival);
    }

    /**
     * Возвращает признак печати счета
     */
    public boolean getBillPrinted() {
        return billPrinted;
    }

    public void setBillPrinted(boolean billPrinted) {
        this.billPrinted = billPrinted;
    }

    // orderId is indexed and also exposed through the ORDER_ID property; null means the delivery
    // is not linked to an order.
    public void setOrderId(@Nullable Guid orderId) {
        this.orderId = orderId;
    }

    /**
     * Возвращает статус заказа
     */
    @org.jetbrains.annotations.NotNull
    @Override
    public DeliveryStatus getStatus() {
        return status;
    }

    // A new order starts as UNCONFIRMED. This setter accepts any status with no transition check,
    // and it sets none of the stage timestamps.
    public void setStatus(@org.jetbrains.annotations.NotNull DeliveryStatus status) {
        this.status = status;
    }

    // The result depends only on whether the current status is in DeliveryStatus.CLOSED_STATUSES;
    // no timestamp is consulted.
    public boolean isClosed() {
        return DeliveryStatus.CLOSED_STATUSES.contains(status);
    }

    /**
     * Возвращает дату открытия
     */
    @org.jetbrains.annotations.NotNull
    public Date getDate() {
        // Returns the stored Date itself, so changing the returned object changes this order's
        // date field.
        return date;
    }

    /**
     * Возвращает интерфейс к группе заведений, к которой принадлежит заказ.
     */
    @org.jetbrains.annotations.NotNull
    public Group getGroup() {
        return group;
    }

    /**
     * Возвращает время последнего редактирования.
     */
    @Override
    @Nullable
    public Date getActualTime() {
        return actualTime;
    }

    @Nullable
    public Date getSendTime() {
        return sendTime;
    }

    @Nullable
    public Date getCookingFinishTime() {
        return cookingFinishTime;
    }

    /**
     * Возвращает покупателя, которому принадлежит этот заказ (может быть null!).
     */
    @Nullable
    public Customer getFrontCustomer() {
        // Reads the same field as getCustomer.
        return this.customer;
    }

    public void setFrontCustomer(@Nullable Customer customer) {
        this.customer = customer;
    }

    /**
     * Возвращает имя покупателя в рамках заказа.
     * Покупатель при этом может быть не установлен.
     */
    @Nullable
    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(@Nullable String name) {
        this.customerName = name;
    }

    /**
     * Возвращает email покупателя в рамках заказа.
     */
    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    /**
     * Возвращает номер телефона покупателя, сделавшего заказ
     */
    /* nullable */
    public String getCustomerPhoneNumber() {
        // The field has no initializer, so a newly constructed order returns null here until
        // setCustomerPhoneNumber is called.
        return customerPhoneNumber;
    }

    public void setCustomerPhoneNumber(String customerPhoneNumber) {
        this.customerPhoneNumber = customerPhoneNumber;
    }

    @Nullable
    public String getCustomerPhoneExtension() {
        return customerPhoneExtension;
    }

    public void setCustomerPhoneExtension(@Nullable String customerPhoneExtension) {
        this.customerPhoneExtension = customerPhoneExtension;
    }

    // Overrides the inherited accessor pair and stores the department in this class's own field.
    @Override
    public void setDepartment(DepartmentEntity department) {
        this.department = department;
    }

    @Override
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Nullable
    public DeliveryAddress getAddress() {
        return address;
    }

    public void setAddress(@Nullable DeliveryAddress address) {
        this.address = address;
    }

    @Override
    @Nullable
    public Customer getCustomer() {
        return customer;
    }

    @Override
    public void setCustomer(@Nullable Customer customer) {
        this.customer = customer;
    }

    @org.jetbrains.annotations.NotNull
    public DeliveryProblem getProblem() {
        return problem;
    }

    public void setProblem(@org.jetbrains.annotations.NotNull DeliveryProblem problem) {
        this.problem = problem;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Nullable
    public Date getConfirmTime() {
        return confirmTime;
    }

    public void setConfirmTime(@Nullable Date confirmTime) {
        this.confirmTime = DateUtils.copyDate(confirmTime);
    }

    @Nullable
    public Date getPackedTime() {
        return packedTime;
    }

    public void setPackedTime(@Nullable Date packedTime) {
        this.packedTime = DateUtils.copyDate(packedTime);
    }

    @Nullable
    public String getSourceKey() {
        return sourceKey;
    }

    public void setSourceKey(@Nullable String sourceKey) {
        this.sourceKey = sourceKey;
    }

    @Nullable
    public MarketingSource getMarketingSource() {
        return marketingSource;
    }

    public void setMarketingSource(@Nullable MarketingSource marketingSource) {
        this.marketingSource = marketingSource;
    }

    // May be null even when getCourierId returns an id, because on load only the courierId mirror
    // may carry a value.
    public User getCourier() {
        return courier;
    }

    public void setCourier(User courier) {
        this.courier = courier;
    }

    @Nullable
    public DeliveryExternalCourierServiceData getEcsData() {
        return ecsData;
    }

    public void setEcsData(@Nullable DeliveryExternalCourierServiceData ecsData) {
        this.ecsData = ecsData;
    }

    @Nullable
    public User getDeliveryOperator() {
        return deliveryOperator;
    }

    public void setDeliveryOperator(@Nullable User deliveryOperator) {
        this.deliveryOperator = deliveryOperator;
    }

    // Returns the live owned set, not a copy; changes to it are persisted through the cascade.
    @org.jetbrains.annotations.NotNull
    public Set<DeliverySaleItem> getDeliverySaleItems() {
        return deliverySaleItems;
    }

    // Null until setPayedSum is called; no code here derives it from the sale items.
    public BigDecimal getPayedSum() {
        return payedSum;
    }

    public void setPayedSum(BigDecimal payedSum) {
        this.payedSum = payedSum;
    }

    public Date getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(Date closeTime) {
        // The argument is not annotated, but it goes through DateUtils.copyDate just like the
        // nullable time setters.
        this.closeTime = DateUtils.copyDate(closeTime);
    }

    @Nullable
    public Date getCancelTime() {
        return cancelTime;
    }

    public void setCancelTime(Date cancelTime) {
        // Sets only the timestamp; status, cause and comment for a cancellation each have their
        // own setters.
        this.cancelTime = DateUtils.copyDate(cancelTime);
    }

    public DeliveryCancelCause getDeliveryCancelCause() {
        return deliveryCancelCause;
    }

    @Nullable
    public String getDeliveryCancelComment() {
        return deliveryCancelComment;
    }

    public void setDeliveryCancelComment(@Nullable String deliveryCancelComment) {
        this.deliveryCancelComment = deliveryCancelComment;
    }

    public void setDeliveryCancelCause(DeliveryCancelCause deliveryCancelCause) {
        this.deliveryCancelCause = deliveryCancelCause;
    }

    public boolean isSelfService() {
        return isSelfService;
    }

    public boolean isPrintedBillActual() {
        return isPrintedBillActual;
    }

    public void setPrintedBillActual(boolean isPrintedBillActual) {
        this.isPrintedBillActual = isPrintedBillActual;
    }

    /** Устанавливает дату последней активности заказа */
    public void setActualTime(Date actualTime) {
        this.actualTime = DateUtils.copyDate(actualTime);
    }

    // Returns the live set, so removing an element from it causes orphan deletion on save.
    @org.jetbrains.annotations.NotNull
    public Set<SurveyItemResponse> getOpinionMarks() {
        return opinionMarks;
    }

    @Nullable
    public Double getAvgMark() {
        return avgMark;
    }

    @Nullable
    public Double getAvgCourierMark() {
        return avgCourierMark;
    }

    @Nullable
    public Double getAvgOperatorMark() {
        return avgOperatorMark;
    }

    @Nullable
    public Double getAvgFoodMark() {
        return avgFoodMark;
    }

    @Nullable
    public String getOpinionComment() {
        return opinionComment;
    }

    public void setOpinionComment(@Nullable String opinionComment) {
        this.opinionComment = opinionComment != null && opinionComment.length() > MAX_OPINION_LENGTH
                ? opinionComment.substring(0, MAX_OPINION_LENGTH) : opinionComment;
    }

    public void setAvgMark(@Nullable Double avgMark) {
        this.avgMark = avgMark;
    }

    public void setAvgCourierMark(@Nullable Double avgCourierMark) {
        this.avgCourierMark = avgCourierMark;
    }

    public void setAvgOperatorMark(@Nullable Double avgOperatorMark) {
        this.avgOperatorMark = avgOperatorMark;
    }

    public void setAvgFoodMark(@Nullable Double avgFoodMark) {
        this.avgFoodMark = avgFoodMark;
    }

    @Override
    public Guid getCourierId() {
        // Prefers the loaded reference. If courier is null and courierId holds X from the column,
        // it returns X; if courier is set, courierId is ignored, even when it is stale after
        // setCourierId.
        return courier == null ? courierId : courier.getId();
    }

    // Changes only the in-memory mirror, and only while courier is null does that reach
    // getCourierId; the column is not written from this field.
    public void setCourierId(Guid courierId) {
        this.courierId = courierId;
    }

    @Override
    public Guid getDeliveryOperatorId() {
        // Works like getCourierId: it returns the loaded operator's id when there is one, and the
        // column mirror otherwise.
        return deliveryOperator == null ? deliveryOperatorId : deliveryOperator.getId();
    }

    public void setDeliveryOperatorId(Guid deliveryOperatorId) {
        // Stores an in-memory value only; the deliveryOperator column is written through the
        // deliveryOperator reference.
        this.deliveryOperatorId = deliveryOperatorId;
    }
}
