/*
 * Holds persisted settings for an external terminal: the payment type used for cash, an optional
 * payment type for cards and an optional preferred cooking place for external products. Every
 * setter follows the same order, calling updating() before the assignment and update() after it.
 */
package resto.config;

import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.User;
import resto.front.payment.PaymentType;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@DataClass
public class ExternalTerminalSettings extends PersistedEntity {

    /** Тип оплаты наличными. */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private PaymentType cashPaymentType;

    /** Тип оплаты по карте. */
    @Nullable
    private PaymentType cardPaymentType;

    /** Предпочтительное место приготовления для внешних продуктов. */
    @Nullable
    private CookingPlaceType cookingPlaceType;

    /**
     * Assigns no new id and leaves the fields null; only the public constructor assigns a fresh
     * Guid.
     */
    protected ExternalTerminalSettings() {
        cashPaymentType = null;
        cardPaymentType = null;
    }

    public ExternalTerminalSettings(@org.jetbrains.annotations.NotNull User cashier,
                                    @org.jetbrains.annotations.NotNull PaymentType cashPaymentType,
                                    @Nullable PaymentType cardPaymentType, @Nullable CookingPlaceType cookingPlaceType) {
        // Guid.next() gives every settings object built with this constructor a new id.
        super(Guid.next());
        this.cashPaymentType = cashPaymentType;
        this.cardPaymentType = cardPaymentType;
        this.cookingPlaceType = cookingPlaceType;
    }

    @org.jetbrains.annotations.NotNull
    public PaymentType getCashPaymentType() {
        return cashPaymentType;
    }

    public void setCashPaymentType(@org.jetbrains.annotations.NotNull PaymentType cashPaymentType) {
        // updating() runs before the field changes and update() after it; keep this bracket around
        // any new setter.
        updating();
        this.cashPaymentType = cashPaymentType;
        update();
    }

    @Nullable
    public PaymentType getCardPaymentType() {
        return cardPaymentType;
    }

    public void setCardPaymentType(@Nullable PaymentType cardPaymentType) {
        updating();
        this.cardPaymentType = cardPaymentType;
        update();
    }

    @Nullable
    public CookingPlaceType getCookingPlaceType() {
        return cookingPlaceType;
    }

    @org.jetbrains.annotations.NotNull
    public CookingPlaceType getCookingPlaceTypeStrict() {
        // Throws NullPointerException, with this object's toString in the message, when no cooking
        // place type is set; use getCookingPlaceType where a missing value is allowed.
        return Objects.requireNonNull(getCookingPlaceType(), "Default cooking place type for external products not set: "+this);
    }

    public void setCookingPlaceType(@Nullable CookingPlaceType cookingPlaceType) {
        updating();
        this.cookingPlaceType = cookingPlaceType;
        update();
    }

    @Override
    protected String toStringOverride() {
        // Appends the three fields to the base text, e.g. "[cashPaymentType=X,
        // cardPaymentType=null, cookingPlaceType=null]" when only the cash type is set.
        return super.toStringOverride() + "[" +
                "cashPaymentType=" + cashPaymentType +
                ", cardPaymentType=" + cardPaymentType +
                ", cookingPlaceType=" + cookingPlaceType +
                "]";
    }
}
