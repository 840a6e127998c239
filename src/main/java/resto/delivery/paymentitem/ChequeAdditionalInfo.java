/*
 * Embeddable value carrying extra cheque details for a delivery payment: whether a receipt is
 * wanted, the contact phone and e-mail, and the settlement place and address. Values are set once
 * through the constructor and only read afterwards, because there are no setters. Equality is by
 * value over all five fields.
 */
package resto.delivery.paymentitem;

import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultNull;

/**
 * Дополнительные данные для чека доставки.
 */

@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
public class ChequeAdditionalInfo {

	/**
	 * Column widths for settlementPlace and retailAddress. Nothing in this class checks input
	 * against them.
	 */
	public static final int MAX_SETTLEMENT_PLACE_LENGTH = 255;
	public static final int MAX_RETAIL_ADDRESS_LENGTH = 256;

    // Нужен ли чек
    @DefaultNull
    @Column
    private @Nullable Boolean needReceipt;

	// Поле "Телефон"
	@DefaultNull
	@Column
	private @Nullable String phone;

	// Поле "E-mail"
	@DefaultNull
	@Column
	private @Nullable String email;

	// Поле "Место расчетов"
	@DefaultNull
	@Column(length = MAX_SETTLEMENT_PLACE_LENGTH)
	private @Nullable String settlementPlace;

	// Поле "Адрес расчетов"
	@DefaultNull
	@Column(length = MAX_RETAIL_ADDRESS_LENGTH)
	private @Nullable String retailAddress;

	protected ChequeAdditionalInfo() {
	}

	public ChequeAdditionalInfo(boolean needReceipt,
                                @Nullable String phone,
                                @Nullable String email,
                                @Nullable String settlementPlace,
                                @Nullable String retailAddress) {
        // needReceipt is a nullable Boolean, but the constructor takes a primitive, so an instance
        // built here always holds a non-null value. Null arises only from the no-argument
        // constructor or from a stored null.
        this.needReceipt = needReceipt;
		this.phone = phone;
		this.email = email;
		this.settlementPlace = settlementPlace;
		this.retailAddress = retailAddress;
	}

	/**
	 * Unboxes needReceipt, and requireNonNull throws NullPointerException when it is null instead
	 * of falling back to a default.
	 */
	public boolean isNeedReceiptStrict() {
	    return Objects.requireNonNull(needReceipt);
    }

	public @Nullable String getPhone() {
		return phone;
	}

	public @Nullable String getEmail() {
		return email;
	}

	public @Nullable String getSettlementPlace() {
		return settlementPlace;
	}

	public @Nullable String getRetailAddress() {
		return retailAddress;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The getClass comparison makes instances of different classes unequal even when their
		// field values match.
		if (o == null || getClass() != o.getClass()) return false;
		ChequeAdditionalInfo that = (ChequeAdditionalInfo) o;
		return Objects.equals(needReceipt, that.needReceipt) &&
				Objects.equals(phone, that.phone) &&
				Objects.equals(email, that.email) &&
				Objects.equals(settlementPlace, that.settlementPlace) &&
				Objects.equals(retailAddress, that.retailAddress);
	}

	@Override
	public int hashCode() {
		return Objects.hash(needReceipt, phone, email, settlementPlace, retailAddress);
	}
}
