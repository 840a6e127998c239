/*
 * Groups the counterparty details attached to a payment item into an embeddable value whose five
 * parts become columns of the owning entity's table. Every part is optional, each string column is
 * declared with length MAX_COUNTERAGENT_LENGTH, and instances compare by value across all five
 * fields.
 */
package resto.delivery.paymentitem;

import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.hibernate.annotations.Type;

import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.Guid;

@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
public class OrganizationDetailsInfo {
    public static final int MAX_COUNTERAGENT_LENGTH = 4000;
    @Type(type = "resto.db.hibernate.type.GuidType")
    @org.jetbrains.annotations.Nullable
    private Guid customerId;
    @Column(length = MAX_COUNTERAGENT_LENGTH)
    @org.jetbrains.annotations.Nullable
    private String name;
    @Column(length = MAX_COUNTERAGENT_LENGTH)
    @DefaultNull
    @org.jetbrains.annotations.Nullable
    private String code;
    @Column(length = MAX_COUNTERAGENT_LENGTH)
    @DefaultNull
    @org.jetbrains.annotations.Nullable
    private String accountingReasonCode;
    @Column(length = MAX_COUNTERAGENT_LENGTH)
    @DefaultNull
    @org.jetbrains.annotations.Nullable
    private String address;

    /**
     * Used by the persistence layer to create an instance before it fills the fields directly, as
     * field access is declared.
     */
    protected OrganizationDetailsInfo() {
    }

    /**
     * Stores each argument as given, with no trimming and no length check against
     * MAX_COUNTERAGENT_LENGTH.
     */
    public OrganizationDetailsInfo(@org.jetbrains.annotations.Nullable Guid customerId, @org.jetbrains.annotations.Nullable String name,
                                   @org.jetbrains.annotations.Nullable String code, @org.jetbrains.annotations.Nullable String accountingReasonCode,
                                   @org.jetbrains.annotations.Nullable String address) {
        this.customerId = customerId;
        this.name = name;
        this.code = code;
        this.accountingReasonCode = accountingReasonCode;
        this.address = address;
    }

    @org.jetbrains.annotations.Nullable
    public Guid getCustomerId() {
        return customerId;
    }

    public void setCustomerId(@org.jetbrains.annotations.Nullable Guid customerId) {
        this.customerId = customerId;
    }

    public void setName(@org.jetbrains.annotations.Nullable String name) {
        this.name = name;
    }

    @org.jetbrains.annotations.Nullable
    public String getName() {
        return name;
    }

    public void setCode(@org.jetbrains.annotations.Nullable String code) {
        this.code = code;
    }

    @org.jetbrains.annotations.Nullable
    public String getCode() {
        return code;
    }

    public void setAccountingReasonCode(@org.jetbrains.annotations.Nullable String accountingReasonCode) {
        this.accountingReasonCode = accountingReasonCode;
    }

    @org.jetbrains.annotations.Nullable
    public String getAccountingReasonCode() {
        return accountingReasonCode;
    }

    public void setAddress(@org.jetbrains.annotations.Nullable String address) {
        this.address = address;
    }

    @org.jetbrains.annotations.Nullable
    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes instead of using instanceof means an instance of a subclass
        // never equals a plain OrganizationDetailsInfo, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        OrganizationDetailsInfo that = (OrganizationDetailsInfo) o;
        // Objects.equals treats two nulls as equal, so two instances with every field null are
        // equal. A single difference, such as address set on one side and null on the other, makes
        // them unequal.
        return Objects.equals(customerId, that.customerId) &&
                Objects.equals(name, that.name) &&
                Objects.equals(code, that.code) &&
                Objects.equals(accountingReasonCode, that.accountingReasonCode) &&
                Objects.equals(address, that.address);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal instances always hash alike.
        // The hash changes whenever a setter changes a field, so an instance should not be mutated
        // while it is held in a hash-based collection.
        return Objects.hash(customerId, name, code, accountingReasonCode, address);
    }
}
