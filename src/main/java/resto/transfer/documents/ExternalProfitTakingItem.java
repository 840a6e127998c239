/*
 * Exchange row of a profit taking (the takings of a closed session): the sum taken by one payment
 * type, with the card slip and card holder of credit payments, the advance product, the kind of
 * activity (restaurant or delivery) and the department and legal entity it belongs to.
 */
package resto.transfer.documents;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.front.User;
import resto.front.payment.PaymentType;
import resto.transfer.documents.orders.ExternalTypeOfActivity;

@DataClass
public class ExternalProfitTakingItem extends ExternalStoreDocumentItem {

    private String paymentTypeCode;

    private String paymentTypeName;

    private BigDecimal sum;

    @DefaultNull
    @Nullable
    private String card;

    @DefaultNull
    @Nullable
    private String cardHolderCode;

    @DefaultNull
    @Nullable
    private String cardHolderName;

    @DefaultNull
    @Nullable
    private ExternalProductItem advanceProduct;

    @DefaultNull
    @Nullable
    private ExternalTypeOfActivity typeOfActivity;

    protected ExternalProfitTakingItem() {
    }

    public ExternalProfitTakingItem(@NotNull PaymentType paymentType, @NotNull BigDecimal sum) {
        this.paymentTypeCode = paymentType.getCode();
        this.paymentTypeName = paymentType.getName();
        this.sum = sum;
    }

    public String getPaymentTypeCode() {
        return paymentTypeCode;
    }

    public String getPaymentTypeName() {
        return paymentTypeName;
    }

    public BigDecimal getSum() {
        return sum;
    }

    @Nullable
    public String getCard() {
        return card;
    }

    public void setCard(@Nullable String card) {
        this.card = card;
    }

    public void setCardHolder(@Nullable User cardHolder) {
        this.cardHolderCode = cardHolder == null ? null : cardHolder.getCode();
        this.cardHolderName = cardHolder == null ? null : cardHolder.getName();
    }

    public void setAdvanceProduct(@Nullable Product advanceProduct) {
        this.advanceProduct = ExternalProductItem.toExternal(advanceProduct);
    }

    @Nullable
    public ExternalTypeOfActivity getTypeOfActivity() {
        return typeOfActivity;
    }

    public void setTypeOfActivity(@Nullable ExternalTypeOfActivity typeOfActivity) {
        this.typeOfActivity = typeOfActivity;
    }
}
