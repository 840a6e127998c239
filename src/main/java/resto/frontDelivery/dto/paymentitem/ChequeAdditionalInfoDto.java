/*
 * Holds the receipt details attached to a payment item: whether a receipt is wanted, plus optional
 * phone, email, settlement place and retail address. Values are set once through a constructor and
 * afterwards only read, since the class has no setters.
 */
package resto.frontDelivery.dto.paymentitem;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class ChequeAdditionalInfoDto {
    private boolean needReceipt;
    @Nullable
    private String phone;
    @Nullable
    private String email;
    @Nullable
    private String settlementPlace;
    @Nullable
    private String retailAddress;

    @ConstructorWithoutArgs
    protected ChequeAdditionalInfoDto() {
        // The no-argument form sets every field explicitly to its default: no receipt requested
        // and every contact and place string null.
        needReceipt = false;
        phone = null;
        email = null;
        settlementPlace = null;
        retailAddress = null;
    }

    /**
     * Stores each argument as given; any of the strings may be null regardless of the needReceipt
     * value.
     */
    public ChequeAdditionalInfoDto(boolean needReceipt, @Nullable String phone, @Nullable String email, @Nullable String settlementPlace, @Nullable String retailAddress) {
        this.needReceipt = needReceipt;
        this.phone = phone;
        this.email = email;
        this.settlementPlace = settlementPlace;
        this.retailAddress = retailAddress;
    }

    public boolean isNeedReceipt() {
        return needReceipt;
    }

    @Nullable
    public String getPhone() {
        return phone;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    @Nullable
    public String getSettlementPlace() {
        return settlementPlace;
    }

    @Nullable
    public String getRetailAddress() {
        return retailAddress;
    }
}
