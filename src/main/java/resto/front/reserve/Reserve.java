/*
 * Holds a table reservation as a persistent entity: its planned date, table group and reserved
 * tables, guest count and duration, contact and card details, a status with guest arrival and
 * departure times, and eager-loaded banquet sale items. The public constructor stamps a fresh
 * Guid, the creation and modification info and the status NEW. setStatus keeps guestComing and
 * guestGoOut in step with status changes. save() overwrites the modification info (and fills a
 * missing creation info) from the current terminal session before it delegates persistence to
 * the superclass.
 */
package resto.front.reserve;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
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
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.BanquetSaleItem;
import resto.back.sales.OrderBase;
import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.SimpleDepartmentableEntity;
import resto.config.Group;
import resto.config.Table;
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
import resto.front.address.City;
import resto.front.address.Street;
import resto.front.card.DiscountCardType;
import resto.front.customer.Customer;
import resto.front.customer.WithAnonymized;
import resto.front.customer.WithCustomer;
import resto.utils.DateUtils;

/**
 * Field access means persistence reads and writes the fields directly, so the final fields and the
 * protected constructor's nulls are filled on load without setters. The clustered index on date
 * orders stored rows by planned start.
 */
@Entity
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@Access(AccessType.FIELD)
@TableIndexes({
        @TableIndex(columnNames = {"date"}, clustered = true),
        @TableIndex(columnNames = {"group"}),
        @TableIndex(columnNames = {"orderId"})})
@DependsOn({City.class, Street.class, Region.class})
@FrontSourceEntity(override = "payedSum ? sum(BanquetSaleItem::getDishDiscountSum")
public class Reserve extends SimpleDepartmentableEntity implements Serializable, WithAnonymized, WithCustomer, OrderBase {
    // These typed property handles name fields by string, so each literal must match its field
    // name exactly, and renaming a field needs the matching constant changed too.
    public static final Property<Boolean> ANONYMIZED = new Property<>("anonymized");
    public static final Property<DepartmentEntity> DEPARTMENT = new Property<>("department");
    public static final ComparableProperty<Guid> ORDER_ID = new ComparableProperty<>("orderId");
    public static final ComparableProperty<Date> DATE = new ComparableProperty<>("date");
    public static final Property<Group> GROUP = new Property<Group>("group");
    public static final EnumProperty<ReserveStatus> STATUS = new EnumProperty<>("status");
    public static final Property<Customer> CUSTOMER = new Property<>("customer");

    // Defaults to false for rows stored without the column. It is only read and written through
    // isAnonymized and setAnonymized.
    @DefaultBool(false)
    private boolean anonymized;

    /**
     * Подразделение, в котором произошла резервация
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private DepartmentEntity department;

    /**
     * Плановая дата начала резервации
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date date;

    /**
     * GUID связанного заказа
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid orderId;

    /**
     * Число гостей
     */
    private int guests;

    /**
     * Длительность резервации в минутах
     */
    private int durationMinutes;

    /**
     * Комментарий
     */
    @Column(length = 2000)
    private String comment;

    /**
     * Карта лояльности (имеющаяся у гостя)
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private DiscountCardType cardType;

    /**
     * Уведомлять ли сотрудников о неизмененности в статусе бронирования
     */
    private boolean shouldRemind;

    /**
     * Терминал, оператор и время создания.
     */
    @NotNull
    @Embedded
    @org.jetbrains.annotations.NotNull
    private OperationInfo created;

    /**
     * Терминал, оператор и время последнего изменения.
     */
    @NotNull
    @Embedded
    @org.jetbrains.annotations.NotNull
    private OperationInfo modified;

    /**
     * время прихода гостя
     */
    private Date guestComing;

    /**
     * время ухода гостя
     */
    private Date guestGoOut;

    /**
     * статус резервации
     */
    private ReserveStatus status;

    /**
     * номер карты
     */
    private String cardNumber = "";

    /**
     * тип деятельности
     */
    @DefaultString("")
    private String activityType = "";

    /**
     * Ревизия синхронизации
     */
    @DefaultNumber(0)
    @Type(type = "resto.db.hibernate.type.DefaultZeroIntegerType")
    private int syncRevision;

    /**
     * Флаг определяющий, является ли бронь резервацией под банкет
     */
    @DefaultBool(false)
    private boolean isBanquet;

    // Stored through the XML-serializable type under the given className and fieldName parameters
    // rather than as a relation. The field is final and has no setter, so tables are only added
    // through addReservedTables or through mutation of the set from getReservedTables.
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "Reserve"),
                    @Parameter(name = "fieldName", value = "reservedTables")
            }
    )
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<Table> reservedTables = new HashSet<>();

    // Loaded eagerly and cascaded with delete-orphan, so every persistence operation flows to the
    // items, and an item removed from this set is deleted when the reservation is saved. The child
    // side holds the link in its reserveId property.
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "reserveId")
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @org.jetbrains.annotations.NotNull
    private Set<BanquetSaleItem> banquetSaleItems = new HashSet<>();

    @org.jetbrains.annotations.NotNull
    public Set<BanquetSaleItem> getBanquetSaleItems() {
        // Returns the live set, not a copy, so adding or removing items here changes what the
        // cascade persists or deletes.
        return banquetSaleItems;
    }

    /**
     * Причина отмены бронирования
     */
    private ReserveCancelCause cancelCause = null;

    /**
     * Группа столов, на которую производится резервация
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Group group;

    /**
     * Телефон, по которому можно связаться с клиентом для подтверждения заказа
     */
    @DefaultString("")
    private String customerPhoneNumber;

    /**
     * Electronic mail  по которому можно связаться с клиентом для подтверждения заказа
     */
    @DefaultString("")
    private String customerEmail;

    /**
     * Клиент
     */
    @DefaultNull
    @ManyToOne
    @JoinColumn(name = "customerId")
    private Customer customer;

    /**
     * Номер заказа
     */
    @DefaultString("")
    private String orderNumber = "";

    /**
     * Сумма предоплаты
     */
    @DefaultNull
    private BigDecimal payedSum;

    // Defaults to 0 for rows that lack the column.
    @DefaultNumber(0)
    private int number;

    /**
     * Внешний идентификатор
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid externalId;

    /**
     * Защитный конструктор
     * Обязательно указываются все поля при создании!
     */
    @ConstructorWithoutArgs
    protected Reserve() {
        // Начальные данные - защитные прочерки
        date = null;
        // group is final, so every constructor must assign it. Null here is only a placeholder
        // until persistence fills the field on load.
        group = null;
        created = null;
        modified = null;
    }

    // Both arguments are required. The Guid comes from Guid.next(), so each instance built this
    // way gets a new identity, while the no-arg constructor leaves identity to the loader.
    public Reserve(@org.jetbrains.annotations.NotNull Date date, @org.jetbrains.annotations.NotNull Group group) {
        super(Guid.next());
        this.date = DateUtils.copyDateNotNull(date);
        // Two separate getOperationInfo calls fill modified and created. Neither can be left null,
        // because both fields are marked not-null.
        this.modified = TerminalSessionImpl.getOperationInfo();
        this.created = TerminalSessionImpl.getOperationInfo();
        // A new reservation starts as NEW, which counts as active in isActive.
        this.status = ReserveStatus.NEW;
        this.group = group;
    }

    /**
     * Определяет количество позиций в заказе.
     */
    public int getItemsCount() {
        // Returns the constant 0 whatever banquetSaleItems contains.
        return 0;
    }


    @Override
    public boolean isAnonymized() {
        return anonymized;
    }

    public void setAnonymized(boolean anonymized) {
        this.anonymized = anonymized;
    }

    public void addReservedTables(Collection<Table> tables) {
        // Duplicates collapse because the target is a HashSet, so adding a table that is already
        // reserved has no effect.
        reservedTables.addAll(tables);
    }

    public boolean isActive() {
        // Only NEW and EATING count as active. CLOSED, any other status and a null status all give
        // false.
        return status == ReserveStatus.EATING || status == ReserveStatus.NEW;
    }

    public boolean isNew() {
        return status == ReserveStatus.NEW;
    }

    public void setStatus(ReserveStatus status) {
        // Setting the same status again is a no-op, so the arrival and departure times are not
        // stamped a second time.
        if (this.status != status) {
            this.status = status;
            // Entering EATING records the arrival time from the session's operation date and
            // clears any earlier departure. For example, NEW to EATING sets guestComing, EATING to
            // CLOSED then sets guestGoOut, and reopening to EATING resets guestComing and clears
            // guestGoOut.
            if (this.status == ReserveStatus.EATING) {
                guestComing = TerminalSessionImpl.getOpDate();
                guestGoOut = null;
            } else if (this.status == ReserveStatus.CLOSED) {
                // Other transitions, including to a null status, leave both timestamps untouched.
                guestGoOut = TerminalSessionImpl.getOpDate();
            }
        }
    }

    @Override
    public void save() {
        // modified is replaced on every save, while created is only filled when it is still
        // missing. They are assigned before super.save() so the persisted row carries
        // them.
        if (created == null) {
            created = TerminalSessionImpl.getOperationInfo();
        }
        modified = TerminalSessionImpl.getOperationInfo();
        super.save();
    }

    @Override
    @Nullable
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Override
    public void setDepartment(DepartmentEntity department) {
        this.department = department;
    }

    @org.jetbrains.annotations.NotNull
    public Date getDate() {
        return date;
    }

    public void setDate(@org.jetbrains.annotations.NotNull Date date) {
        // Unlike the constructor, this path uses copyDate, not copyDateNotNull. Callers are
        // expected to pass a non-null date, but the body does not check it.
        this.date = DateUtils.copyDate(date);
    }

    @Override
    public Guid getOrderId() {
        return orderId;
    }

    public void setOrderId(Guid orderId) {
        this.orderId = orderId;
    }

    public int getGuests() {
        return guests;
    }

    public void setGuests(int guests) {
        this.guests = guests;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public void setDurationMinutes(int durationMinutes) {
        this.durationMinutes = durationMinutes;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public DiscountCardType getCardType() {
        return cardType;
    }

    public void setCardType(DiscountCardType cardType) {
        this.cardType = cardType;
    }

    public boolean isShouldRemind() {
        return shouldRemind;
    }

    public void setShouldRemind(boolean shouldRemind) {
        this.shouldRemind = shouldRemind;
    }

    @org.jetbrains.annotations.NotNull
    public OperationInfo getCreated() {
        return created;
    }

    public void setCreated(@org.jetbrains.annotations.NotNull OperationInfo created) {
        // save() keeps whatever is set here and only fills it when it is null.
        this.created = created;
    }

    @org.jetbrains.annotations.NotNull
    public OperationInfo getModified() {
        return modified;
    }

    public void setModified(@org.jetbrains.annotations.NotNull OperationInfo modified) {
        this.modified = modified;
    }

    public Date getGuestComing() {
        return guestComing;
    }

    public void setGuestComing(Date guestComing) {
        // Also set by setStatus when the status becomes EATING, so a manual value is replaced on
        // the next transition to EATING.
        this.guestComing = DateUtils.copyDate(guestComing);
    }

    public Date getGuestGoOut() {
        return guestGoOut;
    }

    public void setGuestGoOut(Date guestGoOut) {
        // Also set by setStatus on CLOSED and cleared on EATING.
        this.guestGoOut = DateUtils.copyDate(guestGoOut);
    }

    public ReserveStatus getStatus() {
        // There is no plain setter apart from setStatus, which also maintains the guest
        // timestamps.
        return status;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public int getSyncRevision() {
        return syncRevision;
    }

    public void setSyncRevision(int syncRevision) {
        this.syncRevision = syncRevision;
    }

    public boolean isBanquet() {
        return isBanquet;
    }

    public void setIsBanquet(boolean isBanquet) {
        this.isBanquet = isBanquet;
    }

    @org.jetbrains.annotations.NotNull
    public Set<Table> getReservedTables() {
        // Returns the live set backing the serialized column, and changes to it are stored with
        // the reservation.
        return reservedTables;
    }

    public void setBanquetSaleItems(@org.jetbrains.annotations.NotNull Set<BanquetSaleItem> banquetSaleItems) {
        // Replaces the collection reference itself, not its contents. Eager loading and orphan
        // deletion act on whichever set is current at save time.
        this.banquetSaleItems = banquetSaleItems;
    }

    public ReserveCancelCause getCancelCause() {
        return cancelCause;
    }

    public void setCancelCause(ReserveCancelCause cancelCause) {
        this.cancelCause = cancelCause;
    }

    @org.jetbrains.annotations.NotNull
    public Group getGroup() {
        // group is final and has no setter, so a reservation's table group is fixed once it is
        // constructed.
        return group;
    }

    public String getCustomerPhoneNumber() {
        // Has no field initializer, so a newly built instance returns null until it is set. Stored
        // rows without the column default to an empty string.
        return customerPhoneNumber;
    }

    public void setCustomerPhoneNumber(String customerPhoneNumber) {
        this.customerPhoneNumber = customerPhoneNumber;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    @Override
    @Nullable
    public Customer getCustomer() {
        // Nullable: the link to a customer is optional and defaults to null in storage.
        return customer;
    }

    @Override
    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public BigDecimal getPayedSum() {
        // Null means no prepayment has been recorded, so callers must handle null before doing
        // arithmetic.
        return payedSum;
    }

    public void setPayedSum(BigDecimal payedSum) {
        this.payedSum = payedSum;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        // Stored as-is. Nothing in this class assigns or checks a sequence for it.
        this.number = number;
    }
}
