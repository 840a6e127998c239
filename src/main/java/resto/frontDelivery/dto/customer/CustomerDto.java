/*
 * Holds one customer's data: an identity fixed at construction, editable personal fields,
 * notification and personal-data consent flags, and three lists of phones, emails and addresses.
 * Identity is the customerId alone, so equals and hashCode ignore every other field. Scalar fields
 * change through setters, while the lists are final and filled by mutating what their getters
 * return. Every Date setter passes its argument through DateUtils.copyDate before storing it, and
 * the date getters return the stored field directly.
 */
package resto.frontDelivery.dto.customer;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.customer.CustomerOrganizationDetailsInfoDto;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.Gender;
import resto.front.customer.PersonalDataStatus;
import resto.frontDelivery.dto.marketing.MarketingSourceDto;
import resto.frontDelivery.dto.user.UserDto;
import resto.utils.DateUtils;

@DataClass
public class CustomerDto {
    /**
     * Final and the only field read by equals and hashCode, so two instances with the same id are
     * equal even when their names, phones or flags differ.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid customerId;
    private boolean deleted;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String customerName;
    private String customerSurname;
    private String customerNick;
    private String customerComment;
    private String customerCardNumber;
    private Date birthdate;
    /**
     * Должно быть удалено
     */
    @Deprecated
    @Nullable
    private Boolean receivesNotifications;
    /**
     * These nullable Boolean flags have three states, and null, meaning no value was set, is
     * distinct from false; the is- getters return the wrapper as is, so callers must handle null
     * before unboxing.
     */
    @Nullable
    private Boolean receivesOrderStatusNotifications;
    @Nullable
    private Boolean receivesLoyaltySystemNotifications;
    @Nullable
    private Boolean receivesPromotionalNotifications;
    @Nullable
    private Boolean personalDataConsent;
    @Nullable
    private PersonalDataStatus personalDataStatus;
    /**
     * The consent and processing periods are four independent nullable dates; no code here checks
     * that a From date comes before its To date.
     */
    @Nullable
    private Date consentDateFrom;
    @Nullable
    private Date consentDateTo;
    @Nullable
    private Date processingDateFrom;
    @Nullable
    private Date processingDateTo;
    private Gender gender;
    private Date lastOrderDate;
    private DiscountCardTypeDto discountCardType;
    @Nullable
    private CustomerIikoNetInfoDto iikoBizInfo;
    @Nullable
    private BlackListInfoDto blackListInfo;
    @Nullable
    private Date dateCreated;
    @DefaultNull
    @Nullable
    private MarketingSourceDto marketingSource;

    /**
     * Created empty with each instance and never replaced, and there is no setter; getPhones
     * returns this same list, so adding or removing through the getter changes this object.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<CustomerPhoneDto> phones = Lists.newArrayList();
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<CustomerEmailDto> emails = Lists.newArrayList();
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<AddressDto> addresses = Lists.newArrayList();

    @Nullable
    private UserDto linkedCounteragent;
    @Nullable
    private CustomerOrganizationDetailsInfoDto counteragentInfo;

    /**
     * Leaves customerId and customerName null despite their not-null markers; the other fields
     * keep Java defaults, so deleted is false, the Boolean flags are null and the lists are empty.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected CustomerDto() {
        this.customerId = null;
        this.customerName = null;
    }

    public CustomerDto(@org.jetbrains.annotations.NotNull Guid customerId,
            @org.jetbrains.annotations.NotNull String customerName) {
        this.customerId = customerId;
        this.customerName = customerName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison, unlike instanceof, means an instance of a subclass never equals
        // a plain CustomerDto with the same id.
        if (o == null || getClass() != o.getClass()) return false;

        CustomerDto that = (CustomerDto) o;

        // Dereferences customerId, so equals needs a non-null id on this instance, as set by the
        // two-argument constructor.
        if (!customerId.equals(that.customerId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Agrees with equals by hashing only customerId, so objects that are equal by id get the
        // same hash; like equals, it needs a non-null id.
        return customerId.hashCode();
    }

    @org.jetbrains.annotations.NotNull
    public Guid getCustomerId() {
        return customerId;
    }

    @org.jetbrains.annotations.NotNull
    public String getCustomerName() {
        return customerName;
    }

    /**
     * Stores the argument as given; the not-null rule is expressed only through the annotations.
     */
    public void setCustomerName(@org.jetbrains.annotations.NotNull String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerSurname() {
        return customerSurname;
    }

    public void setCustomerSurname(String customerSurname) {
        this.customerSurname = customerSurname;
    }

    public String getCustomerNick() {
        return customerNick;
    }

    public void setCustomerNick(String customerNick) {
        this.customerNick = customerNick;
    }

    public String getCustomerComment() {
        return customerComment;
    }

    public void setCustomerComment(String customerComment) {
        this.customerComment = customerComment;
    }

    public String getCustomerCardNumber() {
        return customerCardNumber;
    }

    public void setCustomerCardNumber(String customerCardNumber) {
        this.customerCardNumber = customerCardNumber;
    }

    /**
     * Returns the live backing list, so callers add phones through it; getEmails and getAddresses
     * work the same way.
     */
    @org.jetbrains.annotations.NotNull
    public List<CustomerPhoneDto> getPhones() {
        return phones;
    }

    @org.jetbrains.annotations.NotNull
    public List<CustomerEmailDto> getEmails() {
        return emails;
    }

    @org.jetbrains.annotations.NotNull
    public List<AddressDto> getAddresses() {
        return addresses;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public DiscountCardTypeDto getDiscountCardType() {
        return discountCardType;
    }

    public void setDiscountCardType(DiscountCardTypeDto discountCardType) {
        this.discountCardType = discountCardType;
    }

    @Nullable
    public BlackListInfoDto getBlackListInfo() {
        return blackListInfo;
    }

    public void setBlackListInfo(@Nullable BlackListInfoDto blackListInfo) {
        this.blackListInfo = blackListInfo;
    }

    @Nullable
    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(@Nullable Date dateCreated) {
        // Passes the date through DateUtils.copyDate before storing it, while getDateCreated
        // returns the stored field directly, so changes a caller makes to the returned Date reach
        // this object.
        this.dateCreated = DateUtils.copyDate(dateCreated);
    }

    @Nullable
    public MarketingSourceDto getMarketingSource() {
        return marketingSource;
    }

    public void setMarketingSource(@Nullable MarketingSourceDto marketingSource) {
        this.marketingSource = marketingSource;
    }

    @Nullable
    public CustomerIikoNetInfoDto getIikoBizInfo() {
        return iikoBizInfo;
    }

    public void setIikoBizInfo(@Nullable CustomerIikoNetInfoDto iikoBizInfo) {
        this.iikoBizInfo = iikoBizInfo;
    }

    @Nullable
    public UserDto getLinkedCounteragent() {
        return linkedCounteragent;
    }

    public void setLinkedCounteragent(@Nullable UserDto linkedCounteragent) {
        this.linkedCounteragent = linkedCounteragent;
    }

    public Date getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(Date birthdate) {
        // Follows the same pattern as setDateCreated, which every Date setter in this class uses;
        // Gender and the other object fields are stored as given.
        this.birthdate = DateUtils.copyDate(birthdate);
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    /**
     * @deprecated Должно быть удалено
     */
    @Deprecated
    @Nullable
    public Boolean isReceivesNotifications() {
        // Returns a Boolean wrapper from an is- getter; unboxing it in a condition throws
        // NullPointerException when no value was set.
        return receivesNotifications;
    }

    /**
     * @deprecated Должно быть удалено
     */
    @Deprecated
    public void setReceivesNotifications(@Nullable Boolean receivesNotifications) {
        this.receivesNotifications = receivesNotifications;
    }

    @Nullable
    public Boolean getPersonalDataConsent() {
        return personalDataConsent;
    }

    public void setPersonalDataConsent(@Nullable Boolean personalDataConsent) {
        this.personalDataConsent = personalDataConsent;
    }

    @Nullable
    public PersonalDataStatus getPersonalDataStatus() {
        return personalDataStatus;
    }

    public void setPersonalDataStatus(@Nullable PersonalDataStatus personalDataStatus) {
        this.personalDataStatus = personalDataStatus;
    }

    public Date getLastOrderDate() {
        return lastOrderDate;
    }

    public void setLastOrderDate(Date lastOrderDate) {
        this.lastOrderDate = DateUtils.copyDate(lastOrderDate);
    }

    @Nullable
    public Boolean isReceivesOrderStatusNotifications() {
        return receivesOrderStatusNotifications;
    }

    public void setReceivesOrderStatusNotifications(@Nullable Boolean receivesOrderStatusNotifications) {
        this.receivesOrderStatusNotifications = receivesOrderStatusNotifications;
    }

    @Nullable
    public Boolean isReceivesLoyaltySystemNotifications() {
        return receivesLoyaltySystemNotifications;
    }

    public void setReceivesLoyaltySystemNotifications(@Nullable Boolean receivesLoyaltySystemNotifications) {
        this.receivesLoyaltySystemNotifications = receivesLoyaltySystemNotifications;
    }

    @Nullable
    public Boolean isReceivesPromotionalNotifications() {
        return receivesPromotionalNotifications;
    }

    public void setReceivesPromotionalNotifications(@Nullable Boolean receivesPromotionalNotifications) {
        this.receivesPromotionalNotifications = receivesPromotionalNotifications;
    }

    @Nullable
    public Date getConsentDateFrom() {
        return consentDateFrom;
    }

    public void setConsentDateFrom(@Nullable Date consentDateFrom) {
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

    @Nullable
    public CustomerOrganizationDetailsInfoDto getCounteragentInfo() {
        return counteragentInfo;
    }

    /**
     * Stored independently of linkedCounteragent; either counteragent field may be null while the
     * other is set.
     */
    public void setCounteragentInfo(@Nullable CustomerOrganizationDetailsInfoDto counteragentInfo) {
        this.counteragentInfo = counteragentInfo;
    }
}
