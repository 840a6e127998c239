/*
 * Carries a customer's data in a flat form, where dates are already rendered as strings by
 * DateUtils.DATE_FORMAT and the consent flag becomes a three-state enum. The instances come from
 * the static factories: convert copies a full Customer, and the createCustomerDto overloads build
 * partial records with the notification flags set to true and the other fields at neutral
 * defaults. All of these funnel into one private constructor, which does the date formatting and
 * the phone-list copying. After construction, the setters take already formatted strings and plain
 * values unchanged.
 */
package resto.customer;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.customer.address.AddressDto;
import resto.front.Gender;
import resto.front.customer.Customer;
import resto.front.customer.CustomerPhone;
import resto.front.customer.PersonalDataStatus;
import resto.utils.DateUtils;

public class CustomerDto {

    @Nullable
    private UUID id;
    @Nullable
    private final String name;
    /**
     * The main phone. In convert this is the customer's first main phone, and it is never repeated
     * in additionalPhones.
     */
    private String phone;
    /**
     * The list is created when the object is built and is never replaced, so it is never null
     * despite the annotation. The getter returns this same list, so changes made through it stay
     * in the DTO.
     */
    @Nullable
    private final List<CustomerPhoneDto> additionalPhones = Lists.newArrayList();
    /**
     * The list starts empty, and no constructor or factory fills it. It changes only through the
     * live list that getAddresses returns.
     */
    @Nullable
    private final List<AddressDto> addresses = Lists.newArrayList();
    @Nullable
    private UUID externalId;
    @Nullable
    private final String surName;
    @Nullable
    private String nick;
    @Nullable
    private String comment;
    private boolean isDeleted;
    private String cardNumber;
    /**
     * This and the four personal-data date fields hold text formatted by DateUtils.DATE_FORMAT, or
     * null when the source date was null.
     */
    @Nullable
    private String birthday;
    @Nullable
    private String email;
    /**
     * The notification flags are boxed, so a value set through a setter may be null. The getters
     * differ in how they treat null.
     */
    private Boolean shouldReceivePromoActionsInfo;
    private Boolean shouldReceiveLoyaltyInfo;
    private Boolean shouldReceiveOrderStatusInfo;
    private String personalDataConsentFrom;
    private String personalDataConsentTo;
    private String personalDataProcessingFrom;
    private String personalDataProcessingTo;
    /**
     * The field initialisers give defaults, but the constructor always overwrites sex and
     * consentStatus with its arguments.
     */
    @NotNull
    private Gender sex = Gender.NOT_SPECIFIED;
    private boolean anonymized = false;
    @NotNull
    private PersonalDataConsentStatus consentStatus = PersonalDataConsentStatus.UNKNOWN;

    @Nullable
    private CustomerOrganizationDetailsInfoDto counteragentInfo;

    /**
     * Every factory passes through here. Each non-null Date is formatted into a string at once,
     * and the Date itself is not kept.
     */
    private CustomerDto(@Nullable UUID id,
                        boolean isDeleted,
                        @Nullable UUID externalId,
                        @Nullable String name,
                        @Nullable String surName,
                        @Nullable String nick,
                        @Nullable String comment,
                        @Nullable String phone,
                        @Nullable String cardNumber,
                        @Nullable String email,
                        @Nullable Collection<CustomerPhoneDto> additionalPhones,
                        @Nullable Date birthday,
                        boolean receivesPromotionalNotification,
                        boolean receivesLoyaltySystemNotifications,
                        boolean receivesOrderStatusNotifications,
                        @Nullable Date consentDateFrom,
                        @Nullable Date consentDateTo,
                        @Nullable Date processingDateFrom,
                        @Nullable Date processingDateTo,
                        @NotNull Gender gender,
                        boolean anonymized,
                        @NotNull PersonalDataConsentStatus consentStatus,
                        @Nullable CustomerOrganizationDetailsInfoDto counteragentInfo) {
        this.id = id;
        this.isDeleted = isDeleted;
        this.externalId = externalId;
        this.name = name;
        this.surName = surName;
        this.nick = nick;
        this.comment = comment;
        this.phone = phone;
        this.cardNumber = cardNumber;
        this.birthday = birthday != null ? DateUtils.DATE_FORMAT.format(birthday) : null;
        this.email = email;
        shouldReceivePromoActionsInfo = receivesPromotionalNotification;
        shouldReceiveLoyaltyInfo = receivesLoyaltySystemNotifications;
        shouldReceiveOrderStatusInfo = receivesOrderStatusNotifications;
        personalDataConsentFrom = consentDateFrom != null ? DateUtils.DATE_FORMAT.format(consentDateFrom) : null;
        personalDataConsentTo = consentDateTo != null ? DateUtils.DATE_FORMAT.format(consentDateTo) : null;
        personalDataProcessingFrom = processingDateFrom != null ? DateUtils.DATE_FORMAT.format(processingDateFrom) : null;
        personalDataProcessingTo = processingDateTo != null ? DateUtils.DATE_FORMAT.format(processingDateTo) : null;
        sex = gender;
        this.anonymized = anonymized;
        this.consentStatus = consentStatus;
        this.counteragentInfo = counteragentInfo;
        // A null collection leaves additionalPhones empty. Otherwise its elements are appended to
        // the list the field already holds.
        if (additionalPhones != null) {
            this.additionalPhones.addAll(additionalPhones);
        }
    }

    /**
     * The record has no id, is not deleted, and has all three notification flags set to true, with
     * gender and consent status at their unknown values.
     */
    public static CustomerDto createCustomerDto(@NotNull String name, @Nullable String surName, @NotNull String phone) {
        return new CustomerDto(null, false, null, name, surName, null, null, phone, null, null, null, null, true, true,
                true, null, null, null, null, Gender.NOT_SPECIFIED, false, PersonalDataConsentStatus.UNKNOWN, null);
    }

    /**
     * counteragentInfo must be non-null, because its name is read here for the DTO's name. It is
     * also stored whole as the counteragent details.
     */
    public static CustomerDto createCustomerDto(@Nullable UUID id, CustomerOrganizationDetailsInfoDto counteragentInfo) {
        return new CustomerDto(id, false, null, counteragentInfo.getName(), null, null, null, null, null, null, null,
                null,
                true, true, true, null, null, null, null, Gender.NOT_SPECIFIED, false, PersonalDataConsentStatus.UNKNOWN, counteragentInfo);
    }

    /**
     * Only identity, name and contact fields are filled in. The flags and statuses take the same
     * defaults as the other factories.
     */
    public static CustomerDto createCustomerDto(@NotNull UUID id, @Nullable UUID externalId, String name,
                                                @Nullable String surName, @Nullable String nick,
                                                @Nullable String comment, @Nullable String phone, @Nullable String email) {
        return new CustomerDto(id, false, externalId, name, surName, nick, comment, phone,
                null, email, null, null, true, true,
                true, null, null, null, null, Gender.NOT_SPECIFIED, false, PersonalDataConsentStatus.UNKNOWN, null);
    }

    public static CustomerDto convert(@NotNull Customer customer) {
        // externalId stays null unless the customer has the linked info object and that object
        // holds a non-null id.
        UUID externalId = null;
        if (customer.getIikoBizInfo() != null && customer.getIikoBizInfo().getIikoNetId() != null) {
            externalId = customer.getIikoBizInfo().getIikoNetId().toUUID();
        }
        return convert(customer, externalId);
    }

    public static CustomerDto convert(@NotNull Customer customer, @Nullable UUID externalId) {
        List<CustomerPhoneDto> additionalPhones = Lists.newArrayList();
        String firstMainPhone = customer.getFirstMainPhone();
        for (CustomerPhone customerPhone : customer.getPhones()) {
            // Numbers equal to the main phone, ignoring case, are left out, while all other
            // numbers are kept in order. With the phones "+100" and "+200" and main phone "+100",
            // the additional list is ["+200"].
            if (!customerPhone.getPhoneNumber().equalsIgnoreCase(firstMainPhone)) {
                additionalPhones.add(new CustomerPhoneDto(customerPhone.getPhoneNumber()));
            }
        }

        // The nullable consent Boolean maps as follows: null becomes UNKNOWN, true becomes GIVEN,
        // and false becomes REVOKED.
        PersonalDataConsentStatus personalDataConsentStatus;
        if (customer.getPersonalDataConsent() == null) {
            personalDataConsentStatus = PersonalDataConsentStatus.UNKNOWN;
        } else if (customer.getPersonalDataConsent()) {
            personalDataConsentStatus = PersonalDataConsentStatus.GIVEN;
        } else {
            personalDataConsentStatus = PersonalDataConsentStatus.REVOKED;
        }

        // The counteragent details are wrapped in a new DTO only when the customer has them.
        // Otherwise the field is null.
        CustomerOrganizationDetailsInfoDto counteragentInfo = customer.getCounteragentInfo() != null ?
                new CustomerOrganizationDetailsInfoDto(customer.getCounteragentInfo()) : null;

        // anonymized is true only when the personal-data status is ANONYMIZED, and any other
        // status gives false.
        return new CustomerDto(customer.getId().toUUID(), customer.isDeleted(), externalId, customer.getName(),
                customer.getSurname(),
                customer.getNick(), customer.getComment(),
                firstMainPhone, customer.getCardNumber(),
                customer.getFirstEmail(), additionalPhones, customer.getBirthdate(),
                customer.isReceivesPromotionalNotifications(), customer.isReceivesLoyaltySystemNotifications(),
                customer.isReceivesOrderStatusNotifications(),
                customer.getConsentDateFrom(), customer.getConsentDateTo(), customer.getProcessingDateFrom(),
                customer.getProcessingDateTo(), customer.getGender(),
                customer.getPersonalDataStatus() == PersonalDataStatus.ANONYMIZED, personalDataConsentStatus, counteragentInfo
        );
    }

    @Nullable
    public UUID getId() {
        return id;
    }

    public void setId(@Nullable UUID id) {
        this.id = id;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Nullable
    public UUID getExternalId() {
        return externalId;
    }

    public void setExternalId(@Nullable UUID externalId) {
        this.externalId = externalId;
    }

    @Nullable
    public List<CustomerPhoneDto> getAdditionalPhones() { return additionalPhones; }

    @Nullable
    public List<AddressDto> getAddresses() { return addresses; }

    @Nullable
    public String getSurName() {
        return surName;
    }

    @Nullable
    public String getNick() {
        return nick;
    }

    public void setNick(@Nullable String nick) {
        this.nick = nick;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    @Nullable
    public String getBirthday() {
        return birthday;
    }

    /**
     * The text is stored as given, with no parsing against DateUtils.DATE_FORMAT, unlike the
     * constructor path.
     */
    public void setBirthday(@Nullable String birthday) {
        this.birthday = birthday;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    public void setEmail(@Nullable String email) {
        this.email = email;
    }

    /**
     * Null counts as true here, so the promotions flag reads as enabled until it is explicitly set
     * to false.
     */
    public boolean isShouldReceivePromoActionsInfo() {
        return shouldReceivePromoActionsInfo == null || shouldReceivePromoActionsInfo;
    }

    public void setShouldReceivePromoActionsInfo(boolean shouldReceivePromoActionsInfo) {
        this.shouldReceivePromoActionsInfo = shouldReceivePromoActionsInfo;
    }

    @NotNull
    public Gender getSex() {
        return sex;
    }

    public void setSex(@NotNull Gender sex) {
        this.sex = sex;
    }

    public boolean isAnonymized() {
        return anonymized;
    }

    public void setAnonymized(boolean anonymized) {
        this.anonymized = anonymized;
    }

    @NotNull
    public PersonalDataConsentStatus getConsentStatus() {
        return consentStatus;
    }

    public void setConsentStatus(@NotNull PersonalDataConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }

    /**
     * Unlike the promotions getter, this returns the boxed value, which may be null if the setter
     * was given null.
     */
    public Boolean isShouldReceiveLoyaltyInfo() {
        return shouldReceiveLoyaltyInfo;
    }

    public Boolean isShouldReceiveOrderStatusInfo() {
        return shouldReceiveOrderStatusInfo;
    }

    public void setShouldReceiveLoyaltyInfo(Boolean shouldReceiveLoyaltyInfo) {
        this.shouldReceiveLoyaltyInfo = shouldReceiveLoyaltyInfo;
    }

    public String getPersonalDataConsentFrom() {
        return personalDataConsentFrom;
    }

    public void setPersonalDataConsentFrom(String personalDataConsentFrom) {
        this.personalDataConsentFrom = personalDataConsentFrom;
    }

    public String getPersonalDataConsentTo() {
        return personalDataConsentTo;
    }

    public void setPersonalDataConsentTo(String personalDataConsentTo) {
        this.personalDataConsentTo = personalDataConsentTo;
    }

    public String getPersonalDataProcessingFrom() {
        return personalDataProcessingFrom;
    }

    public void setPersonalDataProcessingFrom(String personalDataProcessingFrom) {
        this.personalDataProcessingFrom = personalDataProcessingFrom;
    }

    public String getPersonalDataProcessingTo() {
        return personalDataProcessingTo;
    }

    public void setPersonalDataProcessingTo(String personalDataProcessingTo) {
        this.personalDataProcessingTo = personalDataProcessingTo;
    }

    /**
     * This returns the same field as isShouldReceiveOrderStatusInfo, under a second accessor name.
     */
    public Boolean getShouldReceiveOrderStatusInfo() {
        return shouldReceiveOrderStatusInfo;
    }

    public void setShouldReceiveOrderStatusInfo(Boolean shouldReceiveOrderStatusInfo) {
        this.shouldReceiveOrderStatusInfo = shouldReceiveOrderStatusInfo;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    /**
     * Only the flag on this DTO changes; the customer it was built from is not touched.
     */
    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    @Nullable
    public CustomerOrganizationDetailsInfoDto getCounteragentInfo() {
        return counteragentInfo;
    }

    public void setCounteragentInfo(@Nullable CustomerOrganizationDetailsInfoDto counteragentInfo) {
        this.counteragentInfo = counteragentInfo;
    }
}
