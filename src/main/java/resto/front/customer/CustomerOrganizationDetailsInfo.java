/*
 * Stores an organization's details for a customer as columns embedded in an owning persistent
 * entity: a name, several codes, a responsible person, a free-text address and two optional nested
 * value objects. Every field may be null and has its own getter and setter, so any subset can be
 * filled or changed after construction. Equality, hashing and the text form all cover the same
 * eight fields. The nested objects take part through their own equals, hashCode and toString.
 */
package resto.front.customer;

import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultNull;

/**
 * Field access makes the provider read and write the private fields directly rather than going
 * through the getters and setters.
 */
@Access(AccessType.FIELD)
@Embeddable
@DataClassEntityField
public class CustomerOrganizationDetailsInfo {

    /**
     * Column length applied to name, code, accountingReasonCode, financiallyResponsiblePerson and
     * address; it is public, so other code can refer to the same limit.
     */
    public static final int MAX_COUNTERAGENT_LENGTH = 4000;

    @Nullable
    @Column(length = MAX_COUNTERAGENT_LENGTH)
    private String name;

    @Nullable
    @DefaultNull
    @Column(length = MAX_COUNTERAGENT_LENGTH)
    private String code;

    @Nullable
    @DefaultNull
    @Column(length = MAX_COUNTERAGENT_LENGTH)
    private String accountingReasonCode;

    @Nullable
    @Column(length = MAX_COUNTERAGENT_LENGTH)
    @DefaultNull
    private String financiallyResponsiblePerson;

    @Nullable
    @DefaultNull
    private String recipientCode;

    @Nullable
    @DefaultNull
    @Column(length = MAX_COUNTERAGENT_LENGTH)
    private String address;

    /**
     * Structured address kept alongside the free-text address; the two are stored and compared
     * independently, and nothing here keeps them consistent.
     */
    @Nullable
    @DefaultNull
    @Embedded
    private CustomerOrganizationDetailsFullAddress fullAddress;

    /**
     * The overrides map the nested projectCode and tenderCode to the columns
     * counteragentInfo_projectCode and counteragentInfo_tenderCode in the owning table, rather
     * than the column names those fields would otherwise get.
     */
    @Nullable
    @DefaultNull
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "projectCode", column = @Column(name = "counteragentInfo_projectCode")),
            @AttributeOverride(name = "tenderCode", column = @Column(name = "counteragentInfo_tenderCode"))
    })
    private CustomerPublicOrganizationDetailsInfo publicAuthorityInfo;

    /**
     * Protected no-argument constructor for the persistence provider; it leaves every field null.
     */
    protected CustomerOrganizationDetailsInfo() {
    }

    /**
     * Parameter order puts recipientCode before financiallyResponsiblePerson, unlike the field
     * order, so positional callers must follow this signature; every argument may be null and is
     * stored as given.
     */
    public CustomerOrganizationDetailsInfo(@Nullable String name,
                                           @Nullable String code,
                                           @Nullable String accountingReasonCode,
                                           @Nullable String recipientCode,
                                           @Nullable String financiallyResponsiblePerson,
                                           @Nullable String address,
                                           @Nullable CustomerOrganizationDetailsFullAddress fullAddress,
                                           @Nullable CustomerPublicOrganizationDetailsInfo publicAuthorityInfo) {
        this.name = name;
        this.code = code;
        this.accountingReasonCode = accountingReasonCode;
        this.recipientCode = recipientCode;
        this.financiallyResponsiblePerson = financiallyResponsiblePerson;
        this.address = address;
        this.fullAddress = fullAddress;
        this.publicAuthorityInfo = publicAuthorityInfo;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public void setCode(@Nullable String code) {
        this.code = code;
    }

    @Nullable
    public String getCode() {
        return code;
    }

    public void setAccountingReasonCode(@Nullable String accountingReasonCode) {
        this.accountingReasonCode = accountingReasonCode;
    }

    @Nullable
    public String getAccountingReasonCode() {
        return accountingReasonCode;
    }

    public void setRecipientCode(@Nullable String recipientCode) {
        this.recipientCode = recipientCode;
    }

    @Nullable
    public String getRecipientCode() {
        return recipientCode;
    }

    @Nullable
    public String getFinanciallyResponsiblePerson() {
        return financiallyResponsiblePerson;
    }

    public void setFinanciallyResponsiblePerson(@Nullable String financiallyResponsiblePerson) {
        this.financiallyResponsiblePerson = financiallyResponsiblePerson;
    }

    public void setAddress(@Nullable String address) {
        this.address = address;
    }

    @Nullable
    public String getAddress() {
        return address;
    }

    @Nullable
    public CustomerOrganizationDetailsFullAddress getFullAddress() {
        return fullAddress;
    }

    public void setFullAddress(@Nullable CustomerOrganizationDetailsFullAddress fullAddress) {
        this.fullAddress = fullAddress;
    }

    @Nullable
    public CustomerPublicOrganizationDetailsInfo getPublicAuthorityInfo() {
        return publicAuthorityInfo;
    }

    public void setPublicAuthorityInfo(@Nullable CustomerPublicOrganizationDetailsInfo publicAuthorityInfo) {
        this.publicAuthorityInfo = publicAuthorityInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a subclass instance never equals an instance of this
        // class, even when every field matches.
        if (o == null || getClass() != o.getClass()) return false;
        CustomerOrganizationDetailsInfo that = (CustomerOrganizationDetailsInfo) o;
        // Objects.equals treats two nulls as equal, so two instances with every field null compare
        // equal.
        return Objects.equals(name, that.name) &&
                Objects.equals(code, that.code) &&
                Objects.equals(accountingReasonCode, that.accountingReasonCode) &&
                Objects.equals(recipientCode, that.recipientCode) &&
                Objects.equals(financiallyResponsiblePerson, that.financiallyResponsiblePerson) &&
                Objects.equals(address, that.address) &&
                Objects.equals(fullAddress, that.fullAddress) &&
                Objects.equals(publicAuthorityInfo, that.publicAuthorityInfo);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the eight fields that equals compares, so equal objects always get equal
        // hash codes.
        return Objects.hash(name, code, accountingReasonCode, recipientCode, financiallyResponsiblePerson, address, fullAddress, publicAuthorityInfo);
    }

    @Override
    public String toString() {
        // A null text field prints as 'null' inside the quotes, which cannot be told apart from
        // the literal text null; the nested objects print through their own toString, without
        // quotes.
        return "CustomerOrganizationDetailsInfo{" +
                "name='" + name + '\'' +
                ", code='" + code + '\'' +
                ", accountingReasonCode='" + accountingReasonCode + '\'' +
                ", financiallyResponsiblePerson='" + financiallyResponsiblePerson + '\'' +
                ", recipientCode='" + recipientCode + '\'' +
                ", address='" + address + '\'' +
                ", fullAddress=" + fullAddress +
                ", publicAuthorityInfo=" + publicAuthorityInfo +
                '}';
    }
}
