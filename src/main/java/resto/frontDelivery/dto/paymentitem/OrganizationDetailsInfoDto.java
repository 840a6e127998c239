/*
 * Extends the customer organization details with the id of the customer they belong to. The full
 * constructor passes name, code, accounting reason code and address to the parent and fills the
 * parent's other four parameters with null, then records the customer id. Unlike the payment DTOs,
 * this object can have its customer id replaced later through the setter.
 */
package resto.frontDelivery.dto.paymentitem;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.customer.CustomerOrganizationDetailsInfoDto;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class OrganizationDetailsInfoDto extends CustomerOrganizationDetailsInfoDto {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid customerId;

    @ConstructorWithoutArgs
    protected OrganizationDetailsInfoDto() {
        // The no-argument form leaves customerId null, so getCustomerId returns null until
        // setCustomerId is called.
        customerId = null;
    }

    public OrganizationDetailsInfoDto(@org.jetbrains.annotations.NotNull Guid customerId, @org.jetbrains.annotations.NotNull String name, @Nullable String code, @Nullable String accountingReasonCode, @Nullable String address) {
        super(name, code, accountingReasonCode, null, null, address, null, null);
        this.customerId = customerId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getCustomerId() {
        return customerId;
    }

    public void setCustomerId(@org.jetbrains.annotations.NotNull Guid customerId) {
        this.customerId = customerId;
    }
}
