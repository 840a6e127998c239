/*
 * Maps a delivery order onto one database table that all of its subclasses share, with the dtype
 * column telling the concrete kinds apart. It exposes that table's columns and child collections
 * through plain accessors. Static Property constants name persistent fields for query filters, and
 * the table indexes pair those filtered columns with dtype. Child lists load eagerly by subselect
 * and follow the order through every persistence operation. The only cross-field logic is in
 * setDeliveryTerminal, which keeps the terminal relation and its raw identifier column in step,
 * plus three derived readers: closure, item count and discount total.
 */
package resto.delivery.order;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderType;
import resto.config.Conception;
import resto.db.CachedEntity;
import resto.db.CachedEntityWithItems;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.EnumProperty;
import resto.db.hibernate.Property;
import resto.db.upgrade.FillFactorGroup;
import resto.delivery.paymentitem.DeliveryPaymentItem;
import resto.delivery.terminal.DeliveryTerminal;
import resto.front.User;
import resto.front.address.DeliveryAddress;
import resto.front.customer.Customer;
import resto.front.delivery.DeliveryCancelCause;
import resto.front.delivery.DeliveryExternalCourierServiceData;
import resto.front.delivery.DeliveryProblem;
import resto.front.delivery.DeliveryStatus;
import resto.front.marketing.MarketingSource;
import resto.front.survey.SurveyItemResponse;
import resto.utils.DateUtils;
import resto.utils.collect.CollectionsUtil;

@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorColumn(name = "dtype", discriminatorType = DiscriminatorType.STRING, length = 5)
@TableIndexes(value = {
        @TableIndex(columnNames = "deliveryDate", clustered = true),
        @TableIndex(columnNames = "customerId"),
        @TableIndex(columnNames = "dtype"),
        @TableIndex(columnNames = {"courier", "deliveryStatus", "dtype"}),
        @TableIndex(columnNames = {"deliveryStatus", "dtype", "problem_hasProblem", "forceClosed"}),
        @TableIndex(columnNames = {"terminalId", "dtype", "forceClosed", "revision"}),
        @TableIndex(columnNames = {"terminalId", "deliveryStatus", "dtype"})
}, fillFactor = FillFactorGroup.SPARSE)
public abstract class AbstractDeliveryOrder extends CachedEntity implements CachedEntityWithItems {
    // Upper bound in characters for opinionComment, used as that column's declared length;
    // changing it changes the schema definition, while setOpinionComment itself neither checks nor
    // trims the text.
    public static final int MAX_OPINION_LENGTH = 1000;

    // Filter on the customer association; each Property constant holds the persistent field name
    // as a string, which the compiler does not check, so it must stay equal to the field it names.
    public static final Property<Customer> CUSTOMER = new Property<>("customer");

    /**
     * Фильтр по терминалу доставки
     */
    public static final Property<Guid> DELIVERY_TERMINAL_ID = new Property<>("terminalId");

    // Filter on the raw sourceId column, which is written only through setSourceId and is not tied
    // to any association in this class.
    public static final Property<Guid> SOURCE_ID = new Property<>("sourceId");

    // Enum-typed filter on deliveryStatus, the leading column of the (deliveryStatus, dtype,
    // problem_hasProblem, forceClosed) index declared on the class.
    public static final EnumProperty<DeliveryStatus> DELIVERY_STATUS = new EnumProperty<>("deliveryStatus");

    // Filter on phoneNumber, which the full constructor requires and stores exactly as passed.
    public static final Property<String> DELIVERY_PHONE_NUMBER = new Property<>("phoneNumber");

    /**
     * Фильтр по времени доставки заказа
     */
    public static final ComparableProperty<Date> DELIVERY_DATE = new ComparableProperty<>("deliveryDate");

    // Comparable filter that reaches into the embedded problem value by the dotted path
    // problem.hasProblem; the problem_hasProblem column in the class indexes holds the same flag.
    public static final ComparableProperty<Boolean> DELIVERY_HAS_PROBLEM = new ComparableProperty<>("problem.hasProblem");

    // Filter on the identifier of the node that last changed the order, written only through
    // setLastModifyDeliveryNode.
    public static final Property<Guid> LAST_MODIFY_TERMINAL_NODE = new Property<>("lastModifyDeliveryNode");

    /**
     * Фильтр по выбранному курьеру
     */
    public static final Property<User> COURIER = new Property<>("courier");

    // Comparable filter on cancelTime, so queries can pick orders cancelled before or after a
    // given moment; the field stays null until setCancelTime is called.
    public static final ComparableProperty<Date> CANCEL_TIME = new ComparableProperty<>("cancelTime");

    // Comparable filter on forceClosed. Nothing in this class links that flag to deliveryStatus,
    // so isClosed can be false while forceClosed is true, and the other way round.
    public static final ComparableProperty<Boolean> FORCE_CLOSED = new ComparableProperty<>("forceClosed");


    /**
     * Информация о клиенте
     */
    @ManyToOne
    @JoinColumn(name = "customerId")
    protected @Nullable Customer customer;

    /**
     * Идентификатор терминала доставки
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private @Nullable Guid terminalId;

    /**
     * Терминал доставки
     */
    @DefaultNull
    @Nullable
    @ManyToOne
    @JoinColumn(name = "terminalId", insertable = false, updatable = false, referencedColumnName = "id")
    protected DeliveryTerminal deliveryTerminal;

    /**
     * Источник, по которому зашла заявка
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private @Nullable Guid sourceId;


    /**
     * Идентификатор доставки, в которую перемещен заказ
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private @Nullable Guid movedToDeliveryId;

    /**
     * Идентификатор доставки, из которой перемещен заказ
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private @Nullable Guid movedFromDeliveryId;

    /**
     * Идентификатор подразделения, в которое переместили доставку
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private @Nullable Guid movedToTerminalGroupId;

    /**
     * Идентификатор подразделения, из которого переместили доставку
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private @Nullable Guid movedFromTerminalGroupId;


    /**
     * Идентификатор заказа в подразделении
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid orderId;


    /**
     * Статус заказа доставки
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected DeliveryStatus deliveryStatus;

    /**
     * Номер телефона клиента
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected String phoneNumber;

    /**
     * Добавочный номер телефона
     */
    @DefaultNull
    protected @Nullable String phoneExtension;

    /**
     * Имя клиента
     */
    @DefaultNull
    private @Nullable String customerName;

    /**
     * Адрес почты клиента
     */
    @DefaultNull
    protected @Nullable String emailAddress;

    /**
     * Комментарий
     */
    @DefaultNull
    @Column(length = 500)
    protected @Nullable String comment;

    /**
     * Сумма заказа
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected BigDecimal orderSum;

    /**
     * Адрес доставки
     */
    @Embedded
    protected @Nullable DeliveryAddress address;

    /**
     * Время доставки
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Date deliveryDate;

    /**
     * Время доставки было выбрано вручную для заказа, полученного из внешней системы
     */
    @Nullable
    @DefaultNull
    private Boolean isDeliveryDateSelectedManuallyForExternalOrder;

    /**
     * Проблема доставки
     */
    @Embedded
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DeliveryProblem problem = new DeliveryProblem();

    /**
     * Причина отмены заказа
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private @Nullable DeliveryCancelCause deliveryCancelCause;

    /**
     * Комментарий к отмене заказа
     */
    @DefaultNull
    private @Nullable String deliveryCancelComment;

    /**
     * Номер заказа доставки
     */
    protected @Nullable String deliveryNumber;

    /**
     * Нода, последней изменившая заказ доставки
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    protected @Nullable Guid lastModifyDeliveryNode;

    /**
     * Тип заказа
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private OrderType orderType;

    /**
     * Признак самовывоза
     */
    @Deprecated
    @DefaultBool(false)
    private boolean isSelfService;

    /**
     * Курьер доставки
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User courier;

    /**
     * Курьер и информация о нем из внешней службы доставки
     */
    @Embedded
    @DefaultNull
    private @Nullable DeliveryExternalCourierServiceData ecsData;

    /**
     * True, если курьер был выбран вручную
     */
    @DefaultBool(false)
    private boolean isCourierSelectedManually = false;

    /**
     * Оператор доставки
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private @Nullable User deliveryOperator;

    /**
     * Концепция
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Conception conception;

    /**
     * Маркетинговый источник, с которого пришел клиент
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private @Nullable MarketingSource marketingSource;

    /**
     * Время создания заявки
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date createdTime;

    /**
     * Время подтверждения заказа
     */
    @DefaultNull
    private @Nullable Date confirmTime;

    /**
     * Время печати
     */
    @DefaultNull
    private @Nullable Date printTime;

    /**
     * Время упаковки заказа
     */
    @DefaultNull
    private @Nullable Date packedTime;

    /**
     * Время окончания готовки
     */
    @DefaultNull
    private @Nullable Date cookingFinishTime;

    /**
     * Время печати счета
     */
    @DefaultNull
    private @Nullable Date billTime;

    /**
     * Время передачи курьеру
     */
    @DefaultNull
    private @Nullable Date sendTime;

    /**
     * Фактическое время доставки заказа
     */
    @DefaultNull
    private @Nullable Date actualTime;

    /**
     * Время нормального закрытия заказа
     */
    @DefaultNull
    private @Nullable Date closeTime;

    /**
     * Время отмены заказа
     */
    @DefaultNull
    private @Nullable Date cancelTime;

    /**
     * Время принудительного закрытия заказа
     */
    @DefaultNull
    private @Nullable Date forceCloseTime;

    /**
     * Время последнего изменения заказа
     */
    @DefaultNull
    private @Nullable Date lastModifyDate;

    /**
     * Прогнозируемое время завершения готовки
     */
    @DefaultNull
    private @Nullable Date predictedCookingCompleteTime;

    /**
     * Прогнозируемое время доставки
     */
    @DefaultNull
    private @Nullable Date predictedDeliveryTime;


    /**
     * Ожидаемое время прибытия курьера
     */
    @DefaultNull
    private @Nullable Date estimatedTimeOfArrival;

    /**
     * Время доставки (в минутах)
     */
    @Nullable
    @DefaultNull
    private Long deliveryDurationInMinutes;


    /**
     * Идентификатор заказа во внешней системе
     */
    @DefaultNull
    @Column
    protected @Nullable String sourceKey;

    /**
     * Количество персон
     */
    @DefaultNumber(1)
    protected int personsCount;

    /**
     * Признак разделения заказа между персонами
     */
    protected boolean splitBetweenPersons;

    /**
     * Широта в градусах
     */
    @DefaultNull
    protected @Nullable Double latitude;

    /**
     * Долгота в градусах
     */
    @DefaultNull
    protected @Nullable Double longitude;


    /**
     * Название зоны доставки
     */
    @DefaultNull
    private @Nullable String zone;

    /**
     * Индекс заказа в маршруте курьера
     */
    @DefaultNull
    private @Nullable Integer indexInCourierRoute;

    /**
     * Признак авторизации клиента в iikoBiz
     */
    @DefaultBool(false)
    private boolean isCustomerAuthorizedInIikoBiz = false;

    /**
     * Отзыв о заказе, оставленный на сайте
     */
    @DefaultNull
    @Column(length = MAX_OPINION_LENGTH)
    private @Nullable String opinionComment;

    /**
     * Средняя оценка заказа
     */
    @DefaultNull
    private @Nullable Double avgMark;

    /**
     * Средняя оценка качества доставки
     */
    @DefaultNull
    private @Nullable Double avgCourierMark;

    /**
     * Средняя оценка работы оператора
     */
    @DefaultNull
    private @Nullable Double avgOperatorMark;

    /**
     * Средняя оценка качества еды в заказе
     */
    @DefaultNull
    private @Nullable Double avgFoodMark;

    /**
     * Заказ закрыт принудительно
     */
    @DefaultBool(false)
    private boolean forceClosed = false;

    /**
     * Позиции заказа
     */
    @Fetch(FetchMode.SUBSELECT)
    @OneToMany(mappedBy = "deliveryOrder", cascade = {CascadeType.ALL}, fetch = FetchType.EAGER)
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected List<DeliveryOrderItem> items = Lists.newArrayList();

    /**
     * Платежные операции
     */
    @Fetch(FetchMode.SUBSELECT)
    @OneToMany(mappedBy = "deliveryOrder", cascade = {CascadeType.ALL}, fetch = FetchType.EAGER)
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected List<DeliveryPaymentItem> paymentItems = Lists.newArrayList();

    /**
     * Список гостей, указанных в заказе
     */
    @Fetch(FetchMode.SUBSELECT)
    @OneToMany(mappedBy = "deliveryOrder", cascade = {CascadeType.ALL}, fetch = FetchType.EAGER)
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected List<DeliveryOrderGuest> guests = Lists.newArrayList();

    /**
     * Список информации о комбо
     */
    @Fetch(FetchMode.SUBSELECT)
    @OneToMany(mappedBy = "deliveryOrder", cascade = {CascadeType.ALL}, fetch = FetchType.EAGER)
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected List<DeliveryOrderComboInfo> combos = Lists.newArrayList();

    /**
     * Оценки из отзыва
     */
    @Fetch(FetchMode.SUBSELECT)
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "deliveryOrderId")
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected final List<SurveyItemResponse> opinionMarks = Lists.newArrayList();

    /**
     * Скидки заказа
     */
    @Fetch(FetchMode.SUBSELECT)
    @OneToMany(mappedBy = "deliveryOrder", cascade = {CascadeType.ALL}, fetch = FetchType.EAGER)
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected List<DeliveryDiscount> discounts = Lists.newArrayList();

    /**
     * Ручные Примененные Условия
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @JoinTable(name = "DeliveryAppliedManualCondition", joinColumns = {@JoinColumn(name = "deliveryOrderId")})
    @Fetch(FetchMode.SUBSELECT)
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected final List<AppliedManualCondition> appliedManualConditions = Lists.newArrayList();

    /**
     * Хеш последнего ограничения, для которого верифицировался заказ
     */
    @DefaultNull
    private @Nullable String lastVerifiedDeliveryRestrictionsHash;

    /**
     * Время доставки у клиента (в минутах)
     * для последнего дефолтного терминального ограничения
     */
    @DefaultNull
    private @Nullable Long lastDefaultTerminalDeliveryDurationInMinutes;

    /**
     * Заказ как можно скорее или нет
     */
    @DefaultNull
    private @Nullable Boolean isAsap;

    // Coupon code taken from the constructor or its setter; nullable and stored without any
    // validation.
    @DefaultNull
    private @Nullable String iikoCard5Coupon;

    /**
     * ID реферера
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid referrerId;

    // Free-form extra data string supplied through the constructor or setCustomApiData; this class
    // never parses or inspects it.
    @DefaultNull
    @Nullable
    private String customApiData;

    /**
     * Конструктор класса {@link resto.delivery.order.AbstractDeliveryOrder}
     *
     * @param id                              Идентификатор
     * @param customer                        Клиент
     * @param orderType                       Тип заказа
     * @param deliveryStatus                  Статус заказа
     * @param phoneNumber                     Номер телефона клиента
     * @param orderSum                        Сумма заказа
     * @param address                         Адрес доставки
     * @param deliveryDate                    Время доставки
     * @param createdTime                     Время создания заказа
     * @param deliveryNumber                  Номер заказа доставки
     * @param iikoCard5Coupon                 иикокарт купон
     * @param customApiData                   Дополнительные данные
     * @param referrerId                      ID реферера
     */
    protected AbstractDeliveryOrder(@org.jetbrains.annotations.NotNull Guid id,
                                    @Nullable Customer customer,
                                    @org.jetbrains.annotations.NotNull OrderType orderType,
                                    @org.jetbrains.annotations.NotNull DeliveryStatus deliveryStatus,
                                    @org.jetbrains.annotations.NotNull String phoneNumber,
                                    @org.jetbrains.annotations.NotNull BigDecimal orderSum,
                                    @Nullable DeliveryAddress address,
                                    @org.jetbrains.annotations.NotNull Date deliveryDate,
                                    @org.jetbrains.annotations.NotNull Date createdTime,
                                    @Nullable String deliveryNumber,
                                    @Nullable String iikoCard5Coupon,
                                    @Nullable String customApiData,
                                    @Nullable Guid referrerId) {
        // Passes the identifier to CachedEntity; the rest of the body only copies arguments into
        // fields, and the NotNull annotations on the parameters are not checked here.
        super(id);
        this.customer = customer;
        this.orderType = orderType;
        this.deliveryStatus = deliveryStatus;
        this.phoneNumber = phoneNumber;
        this.orderSum = orderSum;
        this.address = address;
        // Both required dates pass through DateUtils.copyDateNotNull instead of being stored by
        // reference, the same route setDeliveryDate and setCreatedTime take.
        this.deliveryDate = DateUtils.copyDateNotNull(deliveryDate);
        this.createdTime = DateUtils.copyDateNotNull(createdTime);
        this.deliveryNumber = deliveryNumber;
        this.iikoCard5Coupon = iikoCard5Coupon;
        this.customApiData = customApiData;
        // Fields not assigned here keep their initializers: problem is a fresh DeliveryProblem,
        // the child lists are empty, and forceClosed and the manual-selection flags are false.
        // personsCount is 0, and every timestamp besides createdTime and deliveryDate is null
        // until its setter runs.
        this.referrerId = referrerId;
    }

    // No-argument constructor that JPA needs to build instances when loading rows. It assigns
    // nothing, so required fields such as deliveryStatus, phoneNumber, orderSum and orderType stay
    // null until the persistence layer fills them. problem and the child lists still get their
    // field initializers.
    @ConstructorWithoutArgs
    protected AbstractDeliveryOrder() {
    }

    /**
     * Количество элементов в коллекциях заказа
     *
     * @return Количество элементов
     */
    public int getItemsCount() {
        // Passes only items, paymentItems, guests and opinionMarks to CollectionsUtil.tryGetSize;
        // combos, discounts and appliedManualConditions are not part of this count, so a new child
        // collection changes it only if it is added to this call.
        return CollectionsUtil.tryGetSize(this.items, this.paymentItems, this.guests, this.opinionMarks);
    }

    /**
     * Проверка на завершенность доставки
     *
     * @return признак завершен или нет
     */
    public boolean isClosed() {
        // Closure depends only on whether deliveryStatus is a member of
        // DeliveryStatus.CLOSED_STATUSES; forceClosed, closeTime and cancelTime are not consulted.
        return DeliveryStatus.CLOSED_STATUSES.contains(deliveryStatus);
    }


    /**
     * Возвращает платежные операции
     *
     * @return Платежные операции
     */
    public @org.jetbrains.annotations.NotNull List<DeliveryPaymentItem> getPaymentItems() {
        // Returns the live mapped list, not a copy, so callers add or remove payment items on it
        // directly. Because the mapping uses mappedBy deliveryOrder, a new payment item is linked
        // in the database through its own deliveryOrder field, not through membership in this
        // list.
        return paymentItems;
    }

    /**
     * Возвращает идентификатор ноды, которая последней изменила заказ
     *
     * @return Идентификатор ноды
     */
    public @Nullable Guid getLastModifyDeliveryNode() {
        // Plain read of the node identifier that the LAST_MODIFY_TERMINAL_NODE filter queries.
        return lastModifyDeliveryNode;
    }

    /**
     * Устанавливает идентификатор ноды, которая последней изменила заказ
     *
     * @param lastModifyDeliveryNode Идентификатор ноды
     */
    public void setLastModifyDeliveryNode(@Nullable Guid lastModifyDeliveryNode) {
        // Stores the identifier as given and leaves lastModifyDate alone; callers that record a
        // change set that time separately through setLastModifyDate.
        this.lastModifyDeliveryNode = lastModifyDeliveryNode;
    }

    // Live item list shared with Hibernate. As with the other mappedBy collections, each
    // DeliveryOrderItem must point to this order in its deliveryOrder field for the link to be
    // saved. Cascade ALL persists and removes items together with the order.
    public @org.jetbrains.annotations.NotNull List<DeliveryOrderItem> getItems() {
        return items;
    }

    // Live guest list, mapped and cascaded the same way as items; its size counts toward
    // getItemsCount.
    public @org.jetbrains.annotations.NotNull List<DeliveryOrderGuest> getGuests() {
        return guests;
    }

    /**
     * Список информации о комбо
     */
    public @org.jetbrains.annotations.NotNull List<DeliveryOrderComboInfo> getCombos() {
        // Live combo list, mapped like items, but left out of getItemsCount.
        return combos;
    }

    public @Nullable Customer getCustomer() {
        // Customer association joined through the indexed customerId column; null for orders with
        // no linked customer record.
        return customer;
    }

    public void setCustomer(@Nullable Customer customer) {
        // Replaces only the association; customerName, phoneNumber and emailAddress are separate
        // columns and are not refreshed from the new customer.
        this.customer = customer;
    }

    /**
     * Возвращает статус заявки
     */
    public @org.jetbrains.annotations.NotNull DeliveryStatus getDeliveryStatus() {
        // Status read by isClosed and matched by the DELIVERY_STATUS filter; a constructed order
        // always has one, while a loaded one gets it from the row.
        return deliveryStatus;
    }

    /**
     * Задает статус заявки
     *
     * @param deliveryStatus Статус заявки
     */
    public void setDeliveryStatus(@org.jetbrains.annotations.NotNull DeliveryStatus deliveryStatus) {
        // Only assigns the status. closeTime, cancelTime, confirmTime and forceClosed are not
        // touched, so code that moves an order between states must update those fields itself.
        this.deliveryStatus = deliveryStatus;
    }

    /**
     * Возвращает телефон заказчика
     */
    public @org.jetbrains.annotations.NotNull String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Задает телефон заказчика
     */
    public void setPhoneNumber(@org.jetbrains.annotations.NotNull String phoneNumber) {
        // Stores the number as passed, with no normalisation; the DELIVERY_PHONE_NUMBER filter
        // compares against this stored form.
        this.phoneNumber = phoneNumber;
    }

    public @Nullable String getPhoneExtension() {
        return phoneExtension;
    }

    public void setPhoneExtension(@Nullable String phoneExtension) {
        // The extension lives in its own column and is not merged into phoneNumber.
        this.phoneExtension = phoneExtension;
    }

    public @Nullable String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(@Nullable String customerName) {
        // The name is stored separately from the customer association, so it may differ from the
        // linked customer's data.
        this.customerName = customerName;
    }

    /**
     * Возвращает адрес электронной почты заказчика
     *
     * @return Адрес электронной почты заказчика
     */
    public @Nullable String getEmailAddress() {
        return emailAddress;
    }

    /**
     * Задает адрес электронной почты заказчика
     *
     * @param emailAddress Адрес электронной почты заказчика
     */
    public void setEmailAddress(@Nullable String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * Возвращает комментарий к заказу
     *
     * @return Комментарий к заказу
     */
    public @Nullable String getComment() {
        return comment;
    }

    /**
     * Задает комментарий к заказу
     *
     * @param value Комментарий к заказу
     */
    public void setComment(@Nullable String value) {
        // The comment column is declared with length 500; this setter does not enforce that limit.
        comment = value;
    }

    /**
     * Возвращает общую сумму заказа
     */
    public @org.jetbrains.annotations.NotNull BigDecimal getOrderSum() {
        return orderSum;
    }

    /**
     * Задает общую сумму заказа
     */
    public void setOrderSum(@org.jetbrains.annotations.NotNull BigDecimal orderSum) {
        // Stores the sum as given. It is not recomputed from items or discounts, and
        // getTotalDiscountOrIncreaseSum is computed separately from the discount list.
        this.orderSum = orderSum;
    }

    /**
     * Возвращает адрес доставки
     */
    public @Nullable DeliveryAddress getAddress() {
        // Embedded value, so its parts are columns of this order's own table rather than a
        // separate entity.
        return address;
    }

    /**
     * Задает адрес доставки
     */
    public void setAddress(@Nullable DeliveryAddress address) {
        this.address = address;
    }

    /**
     * Возвращает время доставки
     */
    public @org.jetbrains.annotations.NotNull Date getDeliveryDate() {
        // Returns the stored instance itself, so a caller that mutates the returned Date changes
        // this order's delivery time as well.
        return deliveryDate;
    }

    /**
     * Задает время доставки
     */
    public void setDeliveryDate(@org.jetbrains.annotations.NotNull Date deliveryDate) {
        // Routes the value through DateUtils.copyDateNotNull, as the constructor does, rather than
        // keeping the caller's reference.
        this.deliveryDate = DateUtils.copyDateNotNull(deliveryDate);
    }

    /**
     * Возвращает признак, что время доставки выбрано вручную для заказа из внешней системы
     */
    public @Nullable Boolean isDeliveryDateSelectedManuallyForExternalOrder() {
        // Three-state flag: null when it was never set, which matches its column default,
        // otherwise an explicit true or false; callers unboxing it must handle null.
        return isDeliveryDateSelectedManuallyForExternalOrder;
    }

    /**
     * Задает признак, что время доставки выбрано вручную для заказа из внешней системы
     */
    public void setDeliveryDateSelectedManuallyForExternalOrder(@Nullable Boolean deliveryDateSelectedManuallyForExternalOrder) {
        isDeliveryDateSelectedManuallyForExternalOrder = deliveryDateSelectedManuallyForExternalOrder;
    }

    /**
     * Возвращает номер заказа доставки
     */
    public @Nullable String getDeliveryNumber() {
        return deliveryNumber;
    }

    public void setDeliveryNumber(@Nullable String deliveryNumber) {
        // The delivery number is optional both here and in the full constructor, so readers of
        // getDeliveryNumber must allow null.
        this.deliveryNumber = deliveryNumber;
    }

    /**
     * Возвращает проблему
     */
    public @org.jetbrains.annotations.NotNull DeliveryProblem getProblem() {
        // Never null on an instance built by either constructor, because the field starts as a new
        // DeliveryProblem; its hasProblem flag is what DELIVERY_HAS_PROBLEM filters on.
        return problem;
    }

    /**
     * Задает проблему
     */
    public void setProblem(@org.jetbrains.annotations.NotNull DeliveryProblem problem) {
        // Replaces the whole embedded problem object; callers must pass a non-null value, since
        // getProblem and the DELIVERY_HAS_PROBLEM filter both assume one is present.
        this.problem = problem;
    }

    public @Nullable DeliveryCancelCause getDeliveryCancelCause() {
        return deliveryCancelCause;
    }

    public void setDeliveryCancelCause(@Nullable DeliveryCancelCause deliveryCancelCause) {
        // Stored as a reference entity; setting a cause does not change deliveryStatus or
        // cancelTime.
        this.deliveryCancelCause = deliveryCancelCause;
    }

    public @Nullable String getDeliveryCancelComment() {
        return deliveryCancelComment;
    }

    public void setDeliveryCancelComment(@Nullable String deliveryCancelComment) {
        this.deliveryCancelComment = deliveryCancelComment;
    }

    /**
     * Возвращает тип заказа
     */
    public @org.jetbrains.annotations.NotNull OrderType getOrderType() {
        // Required order type stored as a reference entity; the full constructor takes it as a
        // non-null argument.
        return orderType;
    }


    public void setOrderType(@org.jetbrains.annotations.NotNull OrderType orderType) {
        this.orderType = orderType;
    }

    // Reads the deprecated self-service flag, which defaults to false; it is a separate column,
    // not derived from orderType.
    public boolean isSelfService() {
        return isSelfService;
    }

    public void setSelfService(boolean isSelfService) {
        this.isSelfService = isSelfService;
    }

    /**
     * Возвращает курьера
     *
     * @return Курьер
     */
    public @Nullable User getCourier() {
        // Courier stored as a reference entity and used as the leading column of the (courier,
        // deliveryStatus, dtype) index behind the COURIER filter.
        return courier;
    }

    /**
     * Задает курьера
     *
     * @param courier Курьер
     */
    public void setCourier(@Nullable User courier) {
        // Assigns the courier without touching isCourierSelectedManually, ecsData or
        // indexInCourierRoute; code that picks a courier by hand sets the manual flag separately.
        this.courier = courier;
    }

    /**
     * Возвращает данные курьера из внешней службы доставки
     */
    public @Nullable DeliveryExternalCourierServiceData getEcsData() {
        // Embedded data about a courier from an external service, kept alongside courier; neither
        // field is derived from the other in this class.
        return ecsData;
    }

    /**
     * Задает данные курьера из внешней службы доставки
     */
    public void setEcsData(@Nullable DeliveryExternalCourierServiceData ecsData) {
        this.ecsData = ecsData;
    }

    public boolean isCourierSelectedManually() {
        return isCourierSelectedManually;
    }

    public void setCourierSelectedManually(boolean isCourierSelectedManually) {
        // The flag starts as false and changes only through this setter.
        this.isCourierSelectedManually = isCourierSelectedManually;
    }

    /**
     * Возвращает оператора доставки
     *
     * @return Оператор доставки
     */
    public @Nullable User getDeliveryOperator() {
        return deliveryOperator;
    }

    /**
     * Задает оператора доставки
     *
     * @param operator Оператор доставки
     */
    public void setDeliveryOperator(@Nullable User operator) {
        // Stores the operator reference as given; nothing else in the order depends on it here.
        this.deliveryOperator = operator;
    }

    /**
     * Возвращает время отправки курьеру
     *
     * @return Время отправки курьеру
     */
    public @Nullable Date getSendTime() {
        return sendTime;
    }

    /**
     * Задает время отправки курьеру
     *
     * @param sendTime Время отправки курьеру
     */
    public void setSendTime(@Nullable Date sendTime) {
        // Nullable timestamps go through DateUtils.copyDate, which takes the nullable argument,
        // while the required dates use copyDateNotNull.
        this.sendTime = DateUtils.copyDate(sendTime);
    }

    /**
     * Возвращает время создания заказа
     */
    public @org.jetbrains.annotations.NotNull Date getCreatedTime() {
        // Returns the stored instance, not a copy, like getDeliveryDate.
        return createdTime;
    }

    /**
     * Задает время создания заказа
     */
    public void setCreatedTime(@org.jetbrains.annotations.NotNull Date createdTime) {
        // Required time, routed through copyDateNotNull as in the constructor.
        this.createdTime = DateUtils.copyDateNotNull(createdTime);
    }

    /**
     * Возвращает время подтверждения заказа
     */
    public @Nullable Date getConfirmTime() {
        // The lifecycle timestamps from here on are independent fields. No setter checks their
        // order against the others, so, for example, confirmTime can be set after sendTime.
        return confirmTime;
    }

    /**
     * Задает время подтверждения заказа
     */
    public void setConfirmTime(@Nullable Date confirmTime) {
        // Nullable time, routed through DateUtils.copyDate like the other optional timestamps.
        this.confirmTime = DateUtils.copyDate(confirmTime);
    }

    /**
     * Возвращает время печати
     */
    public @Nullable Date getPrintTime() {
        return printTime;
    }

    /**
     * Задает время печати
     */
    public void setPrintTime(@Nullable Date printTime) {
        // Print time, stored separately from billTime.
        this.printTime = DateUtils.copyDate(printTime);
    }

    /**
     * Возвращает время упаковки заказа
     */
    public @Nullable Date getPackedTime() {
        return packedTime;
    }

    /**
     * Задает время упаковки заказа
     */
    public void setPackedTime(@Nullable Date packedTime) {
        // Packing time; no setter here links it to cookingFinishTime or sendTime.
        this.packedTime = DateUtils.copyDate(packedTime);
    }

    /**
     * Возвращает время окончания готовки
     */
    public @Nullable Date getCookingFinishTime() {
        return cookingFinishTime;
    }

    /**
     * Задает время окончания готовки
     */
    public void setCookingFinishTime(@Nullable Date cookingFinishTime) {
        // Actual cooking finish, kept separate from predictedCookingCompleteTime.
        this.cookingFinishTime = DateUtils.copyDate(cookingFinishTime);
    }

    /**
     * Возвращает время печати счета
     */
    public @Nullable Date getBillTime() {
        return billTime;
    }

    /**
     * Задает время печати счета
     */
    public void setBillTime(@Nullable Date billTime) {
        // Bill print time, independent of printTime.
        this.billTime = DateUtils.copyDate(billTime);
    }

    /**
     * Возвращает фактическое время доставки
     */
    public @Nullable Date getActualTime() {
        return actualTime;
    }

    /**
     * Задает фактическое время доставки
     */
    public void setActualTime(@Nullable Date actualTime) {
        // Actual delivery moment, kept separate from deliveryDate, predictedDeliveryTime and
        // estimatedTimeOfArrival.
        this.actualTime = DateUtils.copyDate(actualTime);
    }

    /**
     * Возвращает время закрытия заказа
     */
    public @Nullable Date getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(@Nullable Date closeTime) {
        // closeTime is written only here, and isClosed ignores it and reads deliveryStatus
        // instead.
        this.closeTime = DateUtils.copyDate(closeTime);
    }

    /**
     * Возвращает время отмены заказа
     */
    public @Nullable Date getCancelTime() {
        return cancelTime;
    }

    public void setCancelTime(@Nullable Date cancelTime) {
        // Value read by the CANCEL_TIME filter; routed through DateUtils.copyDate like the other
        // nullable times.
        this.cancelTime = DateUtils.copyDate(cancelTime);
    }

    public @Nullable Date getLastModifyDate() {
        return lastModifyDate;
    }

    public void setLastModifyDate(@Nullable Date lastModifyDate) {
        // Time of the last change, set independently of lastModifyDeliveryNode.
        this.lastModifyDate = DateUtils.copyDate(lastModifyDate);
    }

    public Conception getConception() {
        // Conception is stored as a reference entity; the setter accepts null, so this getter can
        // return null.
        return conception;
    }

    public void setConception(@Nullable Conception conception) {
        this.conception = conception;
    }

    /**
     * Возвращает идентификатор в сторонней системе
     */
    public @Nullable String getSourceKey() {
        return sourceKey;
    }

    /**
     * Задает идентификатор в сторонней системе
     */
    public void setSourceKey(@Nullable String externalKey) {
        // The parameter named externalKey is stored into sourceKey, the order's identifier in an
        // outside system; sourceId is a different, Guid-typed field.
        this.sourceKey = externalKey;
    }

    /**
     * Возвращает количество гостей
     */
    public int getPersonsCount() {
        return personsCount;
    }

    /**
     * Задает количество гостей
     */
    public void setPersonsCount(int personsCount) {
        // No range check, so zero or negative counts are stored as given; new orders hold 0 here
        // because neither constructor assigns this field.
        this.personsCount = personsCount;
    }

    public boolean isSplitBetweenPersons() {
        return splitBetweenPersons;
    }

    public void setSplitBetweenPersons(boolean splitBetweenPersons) {
        // Plain flag that defaults to false; nothing in this class reads it together with
        // personsCount or guests.
        this.splitBetweenPersons = splitBetweenPersons;
    }

    public @Nullable Double getLatitude() {
        return latitude;
    }

    public void setLatitude(@Nullable Double latitude) {
        // Latitude and longitude are independent nullable degree values; setting one neither
        // clears nor requires the other, and neither is taken from address.
        this.latitude = latitude;
    }

    public @Nullable Double getLongitude() {
        return longitude;
    }

    public void setLongitude(@Nullable Double longitude) {
        this.longitude = longitude;
    }

    /**
     * Возвращает название зоны доставки.
     *
     * @return Название зоны доставки
     */
    public @Nullable String getZone() {
        return zone;
    }

    public void setZone(@Nullable String zone) {
        // Zone name stored as free text, not checked against address or coordinates.
        this.zone = zone;
    }

    /**
     * Возвращает индекс заказа в маршруте курьера.
     *
     * @return Индекс заказа в маршруте курьера.
     */
    public @Nullable Integer getIndexInCourierRoute() {
        return indexInCourierRoute;
    }

    public void setIndexInCourierRoute(@Nullable Integer indexInCourierRoute) {
        // Position in the courier's route, null when unset; it is not renumbered or cleared when
        // setCourier changes the courier.
        this.indexInCourierRoute = indexInCourierRoute;
    }

    /**
     * Возвращает терминал доставки
     */
    public @Nullable DeliveryTerminal getDeliveryTerminal() {
        // Relation mapped onto the terminalId column in read-only mode; its database value comes
        // from the terminalId field, which setDeliveryTerminal keeps in step.
        return deliveryTerminal;
    }

    public void setDeliveryTerminal(@Nullable DeliveryTerminal deliveryTerminal) {
        // The relation is declared with insertable and updatable set to false, so Hibernate writes
        // the terminalId column only from the terminalId field. This setter therefore updates
        // both, so that the change is saved and the DELIVERY_TERMINAL_ID filter sees it.
        this.deliveryTerminal = deliveryTerminal;
        if (deliveryTerminal != null) {
            // Example: passing a terminal whose id is G stores G in terminalId. Passing null
            // clears terminalId, and isExternalNotAssigned then returns true.
            terminalId = deliveryTerminal.getId();
        } else {
            terminalId = null;
        }
    }

    /**
     * Не назначен ли заказ на терминал доставки
     */
    public boolean isExternalNotAssigned() {
        // Checks the relation object, not terminalId; after setDeliveryTerminal the two always
        // agree.
        return deliveryTerminal == null;
    }


    public @Nullable Long getDeliveryDurationInMinutes() {
        return deliveryDurationInMinutes;
    }

    public void setDeliveryDurationInMinutes(@Nullable Long deliveryDurationInMinutes) {
        // Minutes stored as given, with no conversion or range check.
        this.deliveryDurationInMinutes = deliveryDurationInMinutes;
    }

    public @Nullable MarketingSource getMarketingSource() {
        return marketingSource;
    }

    public void setMarketingSource(@Nullable MarketingSource marketingSource) {
        // Marketing source stored as a reference entity, independent of sourceId and sourceKey.
        this.marketingSource = marketingSource;
    }


    public @Nullable Guid getSourceId() {
        return sourceId;
    }

    public void setSourceId(@Nullable Guid sourceId) {
        // Value matched by the SOURCE_ID filter; independent of sourceKey and marketingSource.
        this.sourceId = sourceId;
    }


    /**
     * Возвращает идентификатор заявки, в экземпляр которой перенесена данная
     */
    public @Nullable Guid getMovedToDeliveryId() {
        return movedToDeliveryId;
    }

    /**
     * Задает идентификатор заявки, в экземпляр которой перенесена данная
     */
    public void setMovedToDeliveryId(@Nullable Guid movedToDeliveryId) {
        // Set when the order is moved out to another delivery; nothing here sets
        // movedFromDeliveryId on the target order.
        this.movedToDeliveryId = movedToDeliveryId;
    }

    /**
     * Возвращает идентификатор экземпляра заявки, из которой была перенесена данная
     */
    public @Nullable Guid getMovedFromDeliveryId() {
        return movedFromDeliveryId;
    }

    /**
     * Задает идентификатор экземпляра заявки, из которой была перенесена данная
     */
    public void setMovedFromDeliveryId(@Nullable Guid movedFromDeliveryId) {
        // Back-reference to the delivery this one was moved from, stored as a bare identifier with
        // no association.
        this.movedFromDeliveryId = movedFromDeliveryId;
    }

    /**
     * Возвращает идентификатор подразделения, в который доставка была перенесена
     */
    public @Nullable Guid getMovedToTerminalGroupId() {
        return movedToTerminalGroupId;
    }

    /**
     * Задает идентификатор подразделения, в который доставка была перенесена
     */
    public void setMovedToTerminalGroupId(@Nullable Guid movedToTerminalGroupId) {
        // Target terminal group of a move, stored as a bare identifier separate from terminalId.
        this.movedToTerminalGroupId = movedToTerminalGroupId;
    }

    /**
     * Возвращает идентификатор подразделения, из которого доставка была перенесена
     */
    public @Nullable Guid getMovedFromTerminalGroupId() {
        return movedFromTerminalGroupId;
    }

    /**
     * Задает идентификатор подразделения, из которого доставка была перенесена
     */
    public void setMovedFromTerminalGroupId(@Nullable Guid movedFromTerminalGroupId) {
        // Source terminal group of a move; set only through this setter.
        this.movedFromTerminalGroupId = movedFromTerminalGroupId;
    }

    /**
     * Возвращает признак, является ли заказ как можно скорее или нет
     */
    public @Nullable
    Boolean isAsap() {
        // Three states: null when never set, otherwise true or false, so callers unboxing the
        // result must handle null.
        return isAsap;
    }

    /**
     * Задает признак, является ли заказ как можно скорее или нет
     */
    public void setAsap(@Nullable Boolean asap) {
        isAsap = asap;
    }

    public @Nullable Guid getOrderId() {
        return orderId;
    }

    public void setOrderId(@Nullable Guid orderId) {
        // Order identifier held as a bare Guid; nothing in this class links it to items or to any
        // association.
        this.orderId = orderId;
    }

    /**
     * Возвращает признак авторизации клиента в iikoBiz
     */
    public boolean isCustomerAuthorizedInIikoBiz() {
        return isCustomerAuthorizedInIikoBiz;
    }

    /**
     * Задает признак авторизации клиента в iikoBiz
     */
    public void setCustomerAuthorizedInIikoBiz(boolean isCustomerAuthorizedInIikoBiz) {
        // Plain flag that defaults to false and changes only through this setter.
        this.isCustomerAuthorizedInIikoBiz = isCustomerAuthorizedInIikoBiz;
    }

    /**
     * @return Прогнозируемое время, в которое должен быть доставлен заказ.
     */
    public @Nullable Date getPredictedDeliveryTime() {
        return predictedDeliveryTime;
    }

    /**
     * Сохраняет прогнозируемое время, в которое должен быть доставлен заказ.
     */
    public void setPredictedDeliveryTime(@Nullable Date predictedDeliveryTime) {
        // Predicted time, routed through DateUtils.copyDate; it does not change deliveryDate.
        this.predictedDeliveryTime = DateUtils.copyDate(predictedDeliveryTime);
    }

    /**
     * Возвращает ожидаемое время прибытия курьера
     */
    public @Nullable Date getEstimatedTimeOfArrival() {
        return estimatedTimeOfArrival;
    }

    public void setEstimatedTimeOfArrival(@Nullable Date estimatedTimeOfArrival) {
        // Routed through DateUtils.copyDate like the other nullable times.
        this.estimatedTimeOfArrival = DateUtils.copyDate(estimatedTimeOfArrival);
    }

    /**
     * Возвращает прогнозируемое время завершения готовки
     */
    public @Nullable Date getPredictedCookingCompleteTime() {
        return predictedCookingCompleteTime;
    }

    /**
     * Сохраняет прогнозируемое время завершения готовки
     */
    public void setPredictedCookingCompleteTime(@Nullable Date predictedCookingCompleteTime) {
        // Prediction kept separate from the actual cookingFinishTime.
        this.predictedCookingCompleteTime = DateUtils.copyDate(predictedCookingCompleteTime);
    }


    /**
     * Средняя оценка заказа
     */
    public @Nullable Double getAvgMark() {
        return avgMark;
    }

    public void setAvgMark(@Nullable Double avgMark) {
        // The averages are stored as given and are not recomputed from opinionMarks.
        this.avgMark = avgMark;
    }

    /**
     * Средняя оценка качества доставки
     */
    public @Nullable Double getAvgCourierMark() {
        return avgCourierMark;
    }

    public void setAvgCourierMark(@Nullable Double avgCourierMark) {
        this.avgCourierMark = avgCourierMark;
    }

    /**
     * Средняя оценка работы оператора
     */
    public @Nullable Double getAvgOperatorMark() {
        return avgOperatorMark;
    }

    public void setAvgOperatorMark(@Nullable Double avgOperatorMark) {
        this.avgOperatorMark = avgOperatorMark;
    }

    /**
     * Средняя оценка качества еды в заказе
     */
    public @Nullable Double getAvgFoodMark() {
        return avgFoodMark;
    }

    public void setAvgFoodMark(@Nullable Double avgFoodMark) {
        this.avgFoodMark = avgFoodMark;
    }

    /**
     * Оценки из отзыва
     *
     * @return когда нет отзыва - пустой список
     */
    public @org.jetbrains.annotations.NotNull List<SurveyItemResponse> getOpinionMarks() {
        // A final list with no setter, so the same instance stays attached. Unlike the mappedBy
        // collections, this side owns the deliveryOrderId join column, so adding a response to
        // this list is what links it when changes are flushed.
        return opinionMarks;
    }

    /**
     * Скидки заказа
     */
    public @org.jetbrains.annotations.NotNull List<DeliveryDiscount> getDiscounts() {
        return discounts;
    }

    public void setDiscounts(@org.jetbrains.annotations.NotNull List<DeliveryDiscount> discounts) {
        // Replaces the list reference itself; getTotalDiscountOrIncreaseSum reads whichever list
        // is current when it runs.
        this.discounts = discounts;
    }

    /**
     * Оставленный на сайте отзыв
     *
     * @return текст отзыва
     */
    public @Nullable String getOpinionComment() {
        return opinionComment;
    }

    public void setOpinionComment(@Nullable String opinionComment) {
        // Not trimmed to MAX_OPINION_LENGTH here, even though that value sets the column's
        // declared length.
        this.opinionComment = opinionComment;
    }

    /**
     * @return закрыт ли заказ принудительно. См. <code>forceClosed</code>
     */
    public boolean isForceClosed() {
        // Independent of deliveryStatus; forceClosed appears in two class indexes, one beside
        // deliveryStatus and one beside terminalId and revision.
        return forceClosed;
    }

    /**
     * Задает признак принудительного закрытия. См. <code>forceClosed</code>
     *
     * @param isForceClosed Признак принудительного закрытия
     */
    public void setForceClosed(boolean isForceClosed) {
        // Only sets the flag; forceCloseTime is written separately through setForceCloseTime.
        this.forceClosed = isForceClosed;
    }

    /**
     * Хеш последнего ограничения, для которого верифицировался заказ.
     * @return хеш последнего ограничения
     */
    public @Nullable String getLastVerifiedDeliveryRestrictionsHash() {
        // Opaque string that this class stores but never computes or compares.
        return lastVerifiedDeliveryRestrictionsHash;
    }

    /**
     * Хеш последнего ограничения, для которого верифицировался заказ.
     * @param lastVerifiedDeliveryRestrictionsHash хеш последнего верифицируемого ограничения
     */
    public void setLastVerifiedDeliveryRestrictionsHash(@Nullable String lastVerifiedDeliveryRestrictionsHash) {
        this.lastVerifiedDeliveryRestrictionsHash = lastVerifiedDeliveryRestrictionsHash;
    }

    /**
     * Время доставки у клиента (в минутах)
     * для последнего дефолтного терминального ограничения
     * @param lastDefaultTerminalDeliveryDurationInMinutes время доставки
     */
    public void setLastDefaultTerminalDeliveryDurationInMinutes(
            @Nullable Long lastDefaultTerminalDeliveryDurationInMinutes) {
        // Stores the duration as given, separate from deliveryDurationInMinutes.
        this.lastDefaultTerminalDeliveryDurationInMinutes = lastDefaultTerminalDeliveryDurationInMinutes;
    }

    /**
     * Время доставки у клиента (в минутах)
     * для последнего дефолтного терминального ограничения
     *
     * @return время доставки
     */
    public @Nullable Long getLastDefaultTerminalDeliveryDurationInMinutes() {
        return lastDefaultTerminalDeliveryDurationInMinutes;
    }

    /**
     * Время принудительного завершения заказа
     *
     * @return время принудительного завершения
     */
    public @Nullable Date getForceCloseTime() {
        return forceCloseTime;
    }

    /**
     * @param forceCloseTime время принудительного завершения
     */
    public void setForceCloseTime(@Nullable Date forceCloseTime) {
        // Stores the given Date as is, while the other nullable time setters pass their argument
        // through DateUtils.copyDate.
        this.forceCloseTime = forceCloseTime;
    }

    /**
     * @return Общая сумма скидки или надбавки по {@link #discounts} на заказ
     */
    public BigDecimal getTotalDiscountOrIncreaseSum() {
        // Starts from BigDecimal.ZERO, so an empty discount list yields zero.
        BigDecimal discountOrIncreaseSum = BigDecimal.ZERO;
        for (DeliveryDiscount discount : getDiscounts()) {
            // Adds each discount's amount exactly as returned: for example, 10.00 and -2.50 give
            // 7.50, with the result's scale being the larger scale of the two operands. A null
            // amount makes BigDecimal.add throw NullPointerException.
            discountOrIncreaseSum = discountOrIncreaseSum.add(discount.getDiscountOrIncreaseSum());
        }
        return discountOrIncreaseSum;
    }

    /**
     * Ручные Примененные Условия
     */
    public List<AppliedManualCondition> getAppliedManualConditions() {
        // Live element collection stored in the DeliveryAppliedManualCondition table, keyed by
        // deliveryOrderId; the list is final, has no setter, and is changed in place.
        return appliedManualConditions;
    }

    public @Nullable String getIikoCard5Coupon() {
        return iikoCard5Coupon;
    }

    public void setIikoCard5Coupon(@Nullable String iikoCard5Coupon) {
        // Coupon stored as given, independent of discounts and orderSum.
        this.iikoCard5Coupon = iikoCard5Coupon;
    }

    public @Nullable Guid getReferrerId() {
        return referrerId;
    }

    public void setReferrerId(@Nullable Guid referrerId) {
        // Referrer stored as a bare identifier with no association.
        this.referrerId = referrerId;
    }

    public @Nullable String getCustomApiData() {
        return customApiData;
    }

    public void setCustomApiData(@Nullable String customApiData) {
        // Replaces the free-form data string without inspecting it.
        this.customApiData = customApiData;
    }
}
