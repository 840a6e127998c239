/*
 * Holds a customer's organization details as one mutable object: a required name, optional codes,
 * responsible person and free-text address, plus an optional structured full address and
 * public-authority part, each held in its own DTO type. An instance is built in one of three ways.
 * It can be copied from a CustomerOrganizationDetailsInfo, which converts the nested parts into
 * their DTOs. It can be filled directly from values. Or the protected no-argument constructor can
 * leave it empty for filling through the setters. CustomerSearcher reads getCode and
 * getAccountingReasonCode from it to collect counteragent customers.
 */
package resto.customer;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.front.customer.CustomerOrganizationDetailsFullAddress;
import resto.front.customer.CustomerOrganizationDetailsInfo;
import resto.front.customer.CustomerPublicOrganizationDetailsInfo;

@DataClass
public class CustomerOrganizationDetailsInfoDto {
    /**
     * Name is the only field declared non-null, for both bean validation and static analysis. The
     * no-argument constructor still leaves it null until setName is called.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String name;
    @Nullable
    private String code;
    @Nullable
    private String accountingReasonCode;
    @Nullable
    private String recipientCode;
    @DefaultNull
    @Nullable
    private String financiallyResponsiblePerson;
    @Nullable
    private String address;
    /**
     * The structured address is copied independently of the free-text address field, so either one
     * may be present without the other.
     */
    @Nullable
    private CustomerOrganizationDetailsFullAddressDto fullAddress;
    @Nullable
    private CustomerPublicOrganizationDetailsInfoDto publicAuthorityInfo;

    /**
     * Every field starts null, including name, so an instance made this way breaks the name
     * NotNull constraint until it is filled in.
     */
    @ConstructorWithoutArgs
    protected CustomerOrganizationDetailsInfoDto() {
        name = null;
        code = null;
        accountingReasonCode = null;
        recipientCode = null;
        financiallyResponsiblePerson = null;
        address = null;
        fullAddress = null;
        publicAuthorityInfo = null;
    }

    /**
     * Copies the scalar fields straight from info and rebuilds the nested parts as new DTOs. info
     * must not be null, because its getters are called unconditionally.
     */
    public CustomerOrganizationDetailsInfoDto(@org.jetbrains.annotations.NotNull CustomerOrganizationDetailsInfo info) {
        name = info.getName();
        code = info.getCode();
        accountingReasonCode = info.getAccountingReasonCode();
        recipientCode = info.getRecipientCode();
        financiallyResponsiblePerson = info.getFinanciallyResponsiblePerson();
        address = info.getAddress();
        // The local variable shadows the field. Postcode, country, region, city, street and house
        // are passed by position, so their order must match the
        // CustomerOrganizationDetailsFullAddressDto constructor. Without a full address on info,
        // the field keeps its default null.
        final CustomerOrganizationDetailsFullAddress fullAddress = info.getFullAddress();
        if (fullAddress != null) {
            this.fullAddress = new CustomerOrganizationDetailsFullAddressDto(fullAddress.getPostCode(),
                    fullAddress.getCountry(), fullAddress.getRegion(), fullAddress.getCity(),
                    fullAddress.getStreet(), fullAddress.getHouse());
        }
        // Also passed by position, project code first and tender code second. An absent
        // public-authority part leaves the field null.
        final CustomerPublicOrganizationDetailsInfo publicAuthorityInfo = info.getPublicAuthorityInfo();
        if (publicAuthorityInfo != null) {
            this.publicAuthorityInfo = new CustomerPublicOrganizationDetailsInfoDto(publicAuthorityInfo.getProjectCode(),
                    publicAuthorityInfo.getTenderCode());
        }
    }

    /**
     * Stores the given references as they are, so the nested DTOs are shared with the caller
     * rather than copied.
     */
    public CustomerOrganizationDetailsInfoDto(@org.jetbrains.annotations.NotNull String name,
                                              @Nullable String code,
                                              @Nullable String accountingReasonCode,
                                              @Nullable String recipientCode,
                                              @Nullable String financiallyResponsiblePerson,
                                              @Nullable String address,
                                              @Nullable CustomerOrganizationDetailsFullAddressDto fullAddress,
                                              @Nullable CustomerPublicOrganizationDetailsInfoDto publicAuthorityInfo) {
        this.name = name;
        this.code = code;
        this.accountingReasonCode = accountingReasonCode;
        this.recipientCode = recipientCode;
        this.financiallyResponsiblePerson = financiallyResponsiblePerson;
        this.address = address;
        this.fullAddress = fullAddress;
        this.publicAuthorityInfo = publicAuthorityInfo;
    }

    @org.jetbrains.annotations.NotNull
    public String getName() {
        return name;
    }

    /**
     * No null check is made here; the annotation only states the contract.
     */
    public void setName(@org.jetbrains.annotations.NotNull String name) {
        this.name = name;
    }

    @Nullable
    public String getCode() {
        return code;
    }

    public void setCode(@Nullable String code) {
        this.code = code;
    }

    @Nullable
    public String getAccountingReasonCode() {
        return accountingReasonCode;
    }

    public void setAccountingReasonCode(@Nullable String accountingReasonCode) {
        this.accountingReasonCode = accountingReasonCode;
    }

    @Nullable
    public String getRecipientCode() {
        return recipientCode;
    }

    public void setRecipientCode(@Nullable String recipientCode) {
        this.recipientCode = recipientCode;
    }

    @Nullable
    public String getFinanciallyResponsiblePerson() {
        return financiallyResponsiblePerson;
    }

    public void setFinanciallyResponsiblePerson(@Nullable String financiallyResponsiblePerson) {
        this.financiallyResponsiblePerson = financiallyResponsiblePerson;
    }

    @Nullable
    public String getAddress() {
        return address;
    }

    public void setAddress(@Nullable String address) {
        this.address = address;
    }

    @Nullable
    public CustomerOrganizationDetailsFullAddressDto getFullAddress() {
        return fullAddress;
    }

    public void setFullAddress(@Nullable CustomerOrganizationDetailsFullAddressDto fullAddress) {
        this.fullAddress = fullAddress;
    }

    @Nullable
    public CustomerPublicOrganizationDetailsInfoDto getPublicAuthorityInfo() {
        return publicAuthorityInfo;
    }

    public void setPublicAuthorityInfo(@Nullable CustomerPublicOrganizationDetailsInfoDto publicAuthorityInfo) {
        this.publicAuthorityInfo = publicAuthorityInfo;
    }
}
