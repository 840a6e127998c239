/*
 * Persistent customer record: a Hibernate entity that holds identity, contact lists, personal-data
 * consent state, notification flags and revision stamps, plus helpers that search and format them.
 * The three element collections (addresses, phones, emails) are loaded eagerly from ordered join
 * tables. afterLoad and the three list getters remove null gaps from these lists, so code that
 * reads through the getters never sees a null element. The ComparableProperty constants give
 * mapped property paths for queries, and toStringForUser builds the one-line, optionally masked
 * description that is used for display and also as this entity's own string form.
 */
package resto.front.customer;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.CallbackException;
import org.hibernate.Session;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.Type;
import org.hibernate.classic.Lifecycle;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.CachedEntityWithItems;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DependsOn;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.db.loaders.WithAfterLoad;
import resto.db.upgrade.FillFactorGroup;
import resto.front.Gender;
import resto.front.User;
import resto.front.address.Address;
import resto.front.address.City;
import resto.front.address.Street;
import resto.front.card.DiscountCardType;
import resto.front.marketing.MarketingSource;
import resto.front.reserve.Region;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.replication.WithGlobalRevision;
import resto.utils.DateUtils;
import resto.utils.PhoneUtils;
import resto.utils.WithLocalRevision;
import resto.utils.collect.CollectionsUtil;
import resto.utils.entitylock.EntityLockingRequired;
import resto.utils.log4j.RestoLogger;

/**
 * Информация о клиенте
 */
@SuppressWarnings({"NullableProblems", "RedundantThrows"})
@Entity
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@Access(AccessType.FIELD)
@DataClass
@Table(name = "Customer")
@TableIndexes(
        fillFactor = FillFactorGroup.SPARSE,
        value = {
                @TableIndex(columnNames = {"blackListInfo_inBlackList", "deleted", "revision"}),
                @TableIndex(columnNames = {"counteragentInfo_accountingReasonCode", "deleted"}, filteringCondition = "counteragentInfo_accountingReasonCode IS NOT NULL"),
                @TableIndex(columnNames = {"counteragentInfo_code", "deleted"}, filteringCondition = "counteragentInfo_code IS NOT NULL"),
                @TableIndex(columnNames = {"revision", "revisionPart", "id"}),
                @TableIndex(columnNames = "consentDateTo"),
                @TableIndex(columnNames = "processingDateTo")
        }
)
@DependsOn({City.class, Street.class, Region.class, MarketingSource.class, User.class})
@FrontSourceEntity
public class Customer extends CachedEntity implements Lifecycle, CachedEntityWithItems, EntityLockingRequired,
    WithAfterLoad, WithLocalRevision, WithGlobalRevision {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Used as the column length of comment. setComment stores the string exactly as passed and
    // does not check it against this limit.
    public static final int MAX_COMMENT_LENGTH = 500;

    // Property paths for typed queries. Each string must match a field name exactly, so renaming a
    // field without updating the string here breaks the queries that use it.
    public static final ComparableProperty<Boolean> DELETED = new ComparableProperty<>("deleted");
    public static final ComparableProperty<Date> DATE_CREATED = new ComparableProperty<>("dateCreated");
    // Dotted paths reach into embedded components. They map to the underscore columns named in the
    // table indexes, such as counteragentInfo_code, and those indexes only cover rows where the
    // value is not null.
    public static final ComparableProperty<String> COUNTERAGENT_CODE = new ComparableProperty<>("counteragentInfo.code");
    public static final ComparableProperty<String> COUNTERAGENT_ACCOUNT_REASON_CODE = new ComparableProperty<>("counteragentInfo.accountingReasonCode");
    public static final ComparableProperty<Guid> IIKO_BIZ_ID = new ComparableProperty<>("iikoBizInfo.iikoNetId");
    public static final ComparableProperty<Boolean> IS_IN_BLACK_LIST = new ComparableProperty<>("blackListInfo.inBlackList");
    // Pairs with the revision, revisionPart and id index, which supports scanning customers one
    // revision part at a time.
    public static final ComparableProperty<Integer> REVISION_PART_PROPERTY = new ComparableProperty<>("revisionPart");

    /**
     * Признак того, что клиент является удаленным
     */
    @Column
    private boolean deleted = false;

    /**
     * Признак предоставления клиентом согласие на обработку персональных данных.
     * null означает что согласие не проверялось
     */
    @Column
    @Nullable
    private Boolean personalDataConsent;

    /**
     * Статус персональных данных клиента
     */
    @Column(length = 10)
    @Enumerated(EnumType.STRING)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private PersonalDataStatus personalDataStatus;

    /**
     * Сроки предоставления согласия. Если null, значит – не указан.
     */
    @Nullable
    private Date consentDateFrom;
    // Upper bound of the consent period. It is indexed on its own, separate from the lower bound.
    @Nullable
    private Date consentDateTo;

    /**
     * Сроки обработки персональных данных. Если null, значит, не указана ни одна из дат
     */
    @Nullable
    private Date processingDateFrom;
    // Upper bound of the processing period. Like consentDateTo, it has its own single-column
    // index.
    @Nullable
    private Date processingDateTo;

    /**
     * Имя
     */
    @SuppressWarnings("NullableProblems")
    @Column
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String name;

    /**
     * Фамилия
     */
    @Column
    private String surname;

    /**
     * Ник
     */
    @Column
    private String nick;

    /**
     * Примечания
     */
    @Column(length = MAX_COMMENT_LENGTH)
    private String comment;

    /**
     * Номер дисконтной карты (код считывающего устройства)
     */
    @Column
    private String cardNumber;

    /**
     * Карта стоит в бухгалтерии как просто скидка или как специальный вид дисконтных карт
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private DiscountCardType discountCardType;

    /**
     * Адреса
     */
    @SuppressWarnings("FieldMayBeFinal")
    @ElementCollection(fetch = FetchType.EAGER)
    @JoinTable(name = "CustomersAddresses", joinColumns = @JoinColumn(name = "customerId"))
    @IndexColumn(name = "list_index")
    @Fetch(FetchMode.SUBSELECT)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<Address> addresses = Lists.newArrayList();

    /**
     * Телефоны
     */
    @SuppressWarnings("FieldMayBeFinal")
    @ElementCollection(fetch = FetchType.EAGER)
    @JoinTable(name = "CustomersPhones", joinColumns = @JoinColumn(name = "customerId"))
    @IndexColumn(name = "list_index")
    @Fetch(FetchMode.SUBSELECT)
    @TableIndexes(
            @TableIndex(columnNames = "phones_element_phoneNumber")
    )
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<CustomerPhone> phones = Lists.newArrayList();

    /**
     * Адреса электронной почты
     */
    @SuppressWarnings("FieldMayBeFinal")
    @ElementCollection(fetch = FetchType.EAGER)
    @JoinTable(name = "CustomersEmails", joinColumns = @JoinColumn(name = "customerId"))
    @IndexColumn(name = "list_index")
    @Fetch(FetchMode.SUBSELECT)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<CustomerEmail> emails = Lists.newArrayList();

    /**
     * Информация об организации контрагента
     */
    @Embedded
    @DefaultNull
    @Nullable
    private CustomerOrganizationDetailsInfo counteragentInfo;

    /**
     * Начальное значение баланса.
     */
    @Column
    @DefaultNumber(0)
    @Nullable
    private BigDecimal initialBalance;

    /**
     * Информация для отображения в iiko.biz
     */
    @Embedded
    @DefaultNull
    @Nullable
    private CustomerIikoNetInfo iikoBizInfo;

    /**
     * Информация о блокировке клиента.
     */
    @Embedded
    @DefaultNull
    @Nullable
    private BlackListInfo blackListInfo;

    /**
     * Канал маркетинга
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private MarketingSource marketingSource;

    /**
     * Дата создания клиента
     */
    @DefaultNull
    @Nullable
    private Date dateCreated;

    /**
     * Связанный сотрудник с клиентом
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User linkedCounteragent;

    /**
     * Последний раз в который клиент участвовал в опросе
     */
    @DefaultNull
    @Nullable
    private Date dateLatestSurvey;

    /**
     * Пол клиента
     */
    @org.jetbrains.annotations.NotNull
    private Gender gender = Gender.NOT_SPECIFIED;

    /**
     * Дата рождения
     */
    @DefaultNull
    @Nullable
    private Date birthdate;

    /**
     * Получает ли клиент уведомление о статусе заказа
     */
    @DefaultBool(true)
    private boolean receivesOrderStatusNotifications;

    /**
     * Получает ли клиент уведомление о бонусной системе
     */
    @DefaultBool(false)
    private boolean receivesLoyaltySystemNotifications;

    /**
     * Получает ли клиент промо уведомления
     */
    @DefaultBool(false)
    private boolean receivesPromotionalNotifications;

    /**
     * Дата последнего заказа
     */
    @DefaultNull
    @Nullable
    private Date lastOrderDate;

    /**
     * Часть, к которой принадлежит сущность
     */
    @DefaultNumber(0)
    private int revisionPart;

    /**
     * slave timestamp
     */
    @DefaultNumber(1)
    private long timestamp;

    // Nullable identifier stored with the GuidType mapping. It is read and written together with
    // timestamp through the overridden revision accessors.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid timestampId;

    @ConstructorWithoutArgs(publicInSharp = true)
    public Customer() {
        // Each instance gets a new id from Guid.next(). name and personalDataStatus are left null
        // here even though they carry NotNull constraints, so a caller must set both before the
        // entity passes validation.
        super(Guid.next());
        this.name = null;
        this.personalDataConsent = null;
        this.personalDataStatus = null;
    }

    /**
     * Создает клиента с указанными идентификатором, согласием на обработку ПД и именем.
     */
    public Customer(@org.jetbrains.annotations.NotNull Guid id, @Nullable Boolean personalDataConsent, @org.jetbrains.annotations.NotNull String name) {
        // The caller supplies the id here, unlike the no-arg constructor. The status is always set
        // to PROVIDED, and consent is stored as given, which includes null for "not checked".
        super(id);
        this.personalDataConsent = personalDataConsent;
        personalDataStatus = PersonalDataStatus.PROVIDED;
        this.name = name;
    }

    /**
     * Инициализация клиента именем
     */
    public Customer(@org.jetbrains.annotations.NotNull final String name) {
        // Chains to the no-arg constructor for a fresh id, then fills in the fields that
        // constructor leaves null. Consent stays null, meaning it has not been checked.
        this();
        this.name = name;
        this.personalDataConsent = null;
        this.personalDataStatus = PersonalDataStatus.PROVIDED;
    }

    @Override
    public int getItemsCount() {
        // Passes all three element collections to CollectionsUtil.tryGetSize, which reports the
        // item count for the CachedEntityWithItems contract.
        return CollectionsUtil.tryGetSize(addresses, phones, emails);
    }

    @Override
    public boolean onSave(Session s) throws CallbackException {
        // In the Hibernate classic Lifecycle contract, returning false means no veto, so save,
        // update and delete always go ahead unchanged.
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

    @Override
    public void onLoad(Session s, Serializable id) {
    }

    @Override
    public void afterLoad() {
        // This is the WithAfterLoad hook. It cleans all three collections once after loading and
        // reports each cleanup in the log, whereas the getters clean silently on every call.
        LOG.trace.format("Customer.afterLoad: %s", getId());
        fixCustomerNulls("addresses", addresses);
        fixCustomerNulls("phones", phones);
        fixCustomerNulls("emails", emails);
    }

    // Removes null elements from the list in place and keeps the order of the remaining items. An
    // empty list or a list with no nulls is left untouched and nothing is logged.
    private <T> void fixCustomerNulls(@org.jetbrains.annotations.NotNull String fieldName, @org.jetbrains.annotations.NotNull List<T> list) {
        int oldSize = list.size();
        // oldSize is recorded first so the number removed can be derived. For example, a phones
        // list of size 3 with one null becomes size 2, and the log line reports 1 null removed.
        boolean removed = list.removeIf(Objects::isNull);
        if (removed) {
            // Passing this formats the customer through toStringOverride, which masks the phone
            // and e-mail, so the warning does not log them in full.
            LOG.warn.format("Fixing gap in Customer.%s: %d null(s) removed: %s", fieldName, oldSize - list.size(), this);
        }
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Nullable
    public Boolean getPersonalDataConsent() {
        return personalDataConsent;
    }

    public void setPersonalDataConsent(@Nullable Boolean personalDataConsent) {
        this.personalDataConsent = personalDataConsent;
    }

    @org.jetbrains.annotations.NotNull
    public PersonalDataStatus getPersonalDataStatus() {
        return personalDataStatus;
    }

    public void setPersonalDataStatus(@org.jetbrains.annotations.NotNull PersonalDataStatus personalDataStatus) {
        this.personalDataStatus = personalDataStatus;
    }

    @Nullable
    public Date getConsentDateFrom() {
        return consentDateFrom;
    }

    public void setConsentDateFrom(@Nullable Date consentDateFrom) {
        // Stores the result of DateUtils.copyDate rather than the argument itself. The same
        // pattern is used in every Date setter, but the getters return the stored field directly.
        this.consentDateFrom = DateUtils.copyDate(consentDateFrom);
    }

    @Nullable
    public Date getConsentDateTo() {
        return consentDateTo;
    }

    public void setConsentDateTo(@Nullable Date consentDateTo) {
        this.consentDateTo = DateUtils.copyDate(consentDateTo);
    }

    @Nullable
    public Date getProcessingDateFrom() {
        return processingDateFrom;
    }

    public void setProcessingDateFrom(@Nullable Date processingDateFrom) {
        this.processingDateFrom = DateUtils.copyDate(processingDateFrom);
    }

    @Nullable
    public Date getProcessingDateTo() {
        return processingDateTo;
    }

    public void setProcessingDateTo(@Nullable Date processingDateTo) {
        this.processingDateTo = DateUtils.copyDate(processingDateTo);
    }

    @org.jetbrains.annotations.NotNull
    public String getName() {
        return name;
    }

    public void setName(@org.jetbrains.annotations.NotNull String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(@Nullable String surname) {
        this.surname = surname;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(@Nullable String nick) {
        this.nick = nick;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(@Nullable String cardNumber) {
        this.cardNumber = cardNumber;
    }

    @org.jetbrains.annotations.NotNull
    public List<CustomerPhone> getPhones() {
        // The null purge changes the live list on every call. The returned reference is the
        // entity's own list, so any change a caller makes to it changes the customer.
        phones.removeIf(p -> p == null); // проверяем на случай, если в бд засорен null
        return phones;
    }

    public void setPhones(@org.jetbrains.annotations.NotNull List<CustomerPhone> phones) {
        // Stores the caller's list reference as is and does not purge nulls. Nulls in it are only
        // removed by a later getter call or by afterLoad.
        this.phones = phones;
    }

    @org.jetbrains.annotations.NotNull
    public List<CustomerEmail> getEmails() {
        emails.removeIf(p -> p == null); // проверяем на случай, если в бд засорен null
        return emails;
    }

    public void setEmails(@org.jetbrains.annotations.NotNull List<CustomerEmail> emails) {
        this.emails = emails;
    }

    @Nullable
    public DiscountCardType getDiscountCardType() {
        return discountCardType;
    }

    public void setDiscountCardType(@Nullable DiscountCardType discountCardType) {
        this.discountCardType = discountCardType;
    }

    @org.jetbrains.annotations.NotNull
    public List<Address> getAddresses() {
        addresses.removeIf(p -> p == null); // проверяем на случай, если в бд засорен null
        return addresses;
    }

    public void setAddresses(@org.jetbrains.annotations.NotNull List<Address> addresses) {
        this.addresses = addresses;
    }

    @Nullable
    public CustomerOrganizationDetailsInfo getCounteragentInfo() {
        return counteragentInfo;
    }

    public void setCounteragentInfo(@Nullable CustomerOrganizationDetailsInfo counteragentInfo) {
        this.counteragentInfo = counteragentInfo;
    }

    /**
     * Исходная дата создания клиента.
     */
    @Nullable
    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(@Nullable Date dateCreated) {
        this.dateCreated = DateUtils.copyDate(dateCreated);
    }

    @Override
    protected String toStringOverride() {
        // Calls toStringForUser with masking turned on and no delivery fallback values, so the
        // default string form never shows a full main phone or main e-mail.
        return String.format("%s {%s}", super.toStringOverride(), toStringForUser(this, null, null, true));
    }

    // Builds the text in a fixed order: surname, name, first main phone, nick, first main e-mail,
    // card number, comment. Each part except the comment ends with a space. For example, a
    // customer with only a name and one main phone gives "<name> <phone template> ".
    public static String toStringForUser(@Nullable Customer customer, @Nullable String deliveryCustomerName, @Nullable String deliveryCustomerPhone, boolean maskPersonalData) {

        StringBuilder strCustomer = new StringBuilder();

        if (customer == null) {
            // With no customer, the text falls back to the delivery name and phone. The name is
            // optional, but the phone template is always added, and a null phone is printed by
            // String.format as the text "null".
            if (StringUtils.isNotEmpty(deliveryCustomerName)) {
                strCustomer.append(String.format("%s ", deliveryCustomerName));
            }
            // The phone number is placed into a localized template through String.format, so the
            // template must contain exactly one %s placeholder. The nick, e-mail and card
            // templates below follow the same rule.
            strCustomer.append(String.format(LocalizationUtil.getMessage(RestoServerResources.PhoneNumber), deliveryCustomerPhone));
            return strCustomer.toString();
        }

        // The surname check uses isNotEmpty while nick, card and comment use isNotBlank. A surname
        // made only of spaces is therefore still added, but a nick made only of spaces is skipped.
        if (StringUtils.isNotEmpty(customer.surname)) {
            strCustomer.append(String.format("%s ", customer.surname));
        }

        strCustomer.append(String.format("%s ", customer.name));
        // Loops over the raw field rather than getPhones, so no null purge happens here. The break
        // means only the first phone marked main is shown, even if several are marked.
        for (CustomerPhone phone : customer.phones) {
            if (phone != null && phone.isMain()) {
                // When maskPersonalData is true, the number goes through PhoneUtils.maskPhone
                // before it is formatted; otherwise it is shown unchanged.
                String phoneNumber = maskPersonalData ? PhoneUtils.maskPhone(phone.getPhoneNumber()) : phone.getPhoneNumber();
                strCustomer.append(String.format(LocalizationUtil.getMessage(RestoServerResources.PhoneNumber), phoneNumber));
                strCustomer.append(" ");
                break;
            }
        }
        if (StringUtils.isNotBlank(customer.nick)) {
            strCustomer.append(String.format(LocalizationUtil.getMessage(RestoServerResources.Nick), customer.nick));
            strCustomer.append(" ");
        }
        // Works like the phone loop: only the first e-mail marked main is shown, and it is masked
        // with PhoneUtils.maskEmail when maskPersonalData is true.
        for (CustomerEmail email : customer.emails) {
            if (email != null && email.isMain()) {
                String emailaddr = maskPersonalData ? PhoneUtils.maskEmail(email.getEmail()) : email.getEmail();
                strCustomer.append(String.format(LocalizationUtil.getMessage(RestoServerResources.Email), emailaddr));
                strCustomer.append(" ");
                break;
            }
        }
        if (StringUtils.isNotBlank(customer.cardNumber)) {
            strCustomer.append(String.format(LocalizationUtil.getMessage(RestoServerResources.CardNumber), customer.cardNumber));
            strCustomer.append(" ");
        }
        // The comment is added last, without a label and without a trailing space.
        if (StringUtils.isNotBlank(customer.comment)) {
            strCustomer.append(customer.comment);
        }

        return strCustomer.toString();
    }

    @Nullable
    public BigDecimal getInitialBalance() {
        return initialBalance;
    }

    public void setInitialBalance(@Nullable BigDecimal balance) {
        this.initialBalance = balance;
    }

    @Nullable
    public CustomerIikoNetInfo getIikoBizInfo() {
        return iikoBizInfo;
    }

    public void setIikoBizInfo(@Nullable CustomerIikoNetInfo iikoBizInfo) {
        this.iikoBizInfo = iikoBizInfo;
    }

    @Nullable
    public BlackListInfo getBlackListInfo() {
        return blackListInfo;
    }

    public void setBlackListInfo(@Nullable BlackListInfo blackListInfo) {
        this.blackListInfo = blackListInfo;
    }

    @Nullable
    public MarketingSource getMarketingSource() {
        return marketingSource;
    }

    public void setMarketingSource(@Nullable MarketingSource marketingSource) {
        this.marketingSource = marketingSource;
    }

    // Compares the numbers ignoring case but otherwise exactly as strings, with no normalization.
    // A number written with spaces or a different prefix is therefore not found. Going through
    // getPhones also purges nulls first.
    public boolean containsPhone(@org.jetbrains.annotations.NotNull String phone) {
        for (CustomerPhone customerPhone : getPhones()) {
            if (customerPhone.getPhoneNumber().equalsIgnoreCase(phone)) {
                return true;
            }
        }
        return false;
    }

    public boolean containsEmail(@org.jetbrains.annotations.NotNull String email) {
        for (CustomerEmail customerEmail : getEmails()) {
            // The e-mail match also ignores case only, so addresses that differ in surrounding
            // whitespace do not match.
            if (customerEmail.getEmail().equalsIgnoreCase(email)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public String getFirstMainPhone() {
        // Returns the number of the first phone flagged main, in list order, or null if no phone
        // is flagged main or the list is empty.
        for (CustomerPhone phone : getPhones()) {
            if (phone.isMain()) {
                return phone.getPhoneNumber();
            }
        }
        return null;
    }

    @Nullable
    public String getFirstEmail() {
        // Unlike getFirstMainPhone, this ignores the main flag and returns the first e-mail in
        // list order. It returns null only when the list is empty.
        return getEmails().stream().map(CustomerEmail::getEmail).findFirst().orElse(null);
    }

    @Nullable
    public User getLinkedCounteragent() {
        return linkedCounteragent;
    }

    public void setLinkedCounteragent(@Nullable User linkedCounteragent) {
        this.linkedCounteragent = linkedCounteragent;
    }

    @Nullable
    public Date getDateLatestSurvey() {
        return dateLatestSurvey;
    }

    public void setDateLatestSurvey(@Nullable Date dateLatestSurvey) {
        this.dateLatestSurvey = DateUtils.copyDate(dateLatestSurvey);
    }

    @org.jetbrains.annotations.NotNull
    public Gender getGender() {
        return gender;
    }

    public void setGender(@org.jetbrains.annotations.NotNull Gender gender) {
        this.gender = gender;
    }

    @Nullable
    public Date getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(@Nullable Date birthdate) {
        this.birthdate = DateUtils.copyDate(birthdate);
    }

    public boolean isReceivesAnyNotifications() {
        // True if at least one of the three notification flags is set.
        return receivesOrderStatusNotifications || receivesLoyaltySystemNotifications || receivesPromotionalNotifications;
    }

    public boolean isReceivesNotificationsAllSame() {
        // True only when all three flags agree. For example, true, true, true gives true and
        // false, false, false gives true, but true, false, false gives false.
        return (receivesOrderStatusNotifications && receivesLoyaltySystemNotifications && receivesPromotionalNotifications)
                || (!receivesOrderStatusNotifications && !receivesLoyaltySystemNotifications && !receivesPromotionalNotifications);
    }

    public boolean isReceivesOrderStatusNotifications() {
        return receivesOrderStatusNotifications;
    }

    public void setReceivesOrderStatusNotifications(boolean receivesOrderStatusNotifications) {
        this.receivesOrderStatusNotifications = receivesOrderStatusNotifications;
    }

    public boolean isReceivesLoyaltySystemNotifications() {
        return receivesLoyaltySystemNotifications;
    }

    public void setReceivesLoyaltySystemNotifications(boolean receivesLoyaltySystemNotifications) {
        this.receivesLoyaltySystemNotifications = receivesLoyaltySystemNotifications;
    }

    public boolean isReceivesPromotionalNotifications() {
        return receivesPromotionalNotifications;
    }

    public void setReceivesPromotionalNotifications(boolean receivesPromotionalNotifications) {
        this.receivesPromotionalNotifications = receivesPromotionalNotifications;
    }

    @Nullable
    public Date getLastOrderDate() {
        return lastOrderDate;
    }

    public void setLastOrderDate(@Nullable Date lastOrderDate) {
        this.lastOrderDate = DateUtils.copyDate(lastOrderDate);
    }

    // The value is stored as given and is not range-checked. Queries filter on it through
    // REVISION_PART_PROPERTY.
    public int getRevisionPart() {
        return revisionPart;
    }

    public void setRevisionPart(int revisionPart) {
        this.revisionPart = revisionPart;
    }

    @Override
    public long getTimestamp() {
        // Together with timestampId, these overrides satisfy the revision interfaces. The
        // timestamp field is declared with DefaultNumber(1).
        return timestamp;
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Nullable
    @Override
    public Guid getTimestampId() {
        return timestampId;
    }

    @Override
    public void setTimestampId(@Nullable Guid timestampId) {
        this.timestampId = timestampId;
    }
}
