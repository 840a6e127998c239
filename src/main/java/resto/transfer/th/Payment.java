/*
 * Builds a payment record (record type code 3) from an order payment transaction and renders it as
 * one fixed-width text line. createByPaymentTransaction takes the first two characters of the
 * payment type name as the code and the transaction sum. It fills in the card number only for card
 * transactions. Currency 99, rate 1, balance 1, count 1 and status 0 are always written.
 */
package resto.transfer.th;

import java.math.BigDecimal;
import java.util.Formatter;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.CardOrderTransaction;
import resto.back.accounting.OrderPaymentTransaction;

class Payment extends Record {

    /** Код типа платежа */
    private String paymentTypeCode;
    /** Сумма платежа */
    private BigDecimal sum;
    /** Номер пластиковой карты */
    private String cardNumber = "0";

    Payment(String paymentTypeCode, BigDecimal sum) {
        this.paymentTypeCode = paymentTypeCode;
        this.sum = sum;
    }

    @Override
    byte getRecordTypeCode() {
        return 3;
    }

    @NotNull
    @Override
    String formatRecordBody(Formatter formatter) {
        // The sum is passed to %14.2f as a BigDecimal and rounded half-up to two decimals.
        // The rate prints in scientific notation, and
        // 1 becomes "1.000000000E+00".
        return formatter.format("%2s %19s %02d %14.2f %15.9E %9.2f %6d %02d",
                getPaymentTypeCode(), getCardNumber(),
                getCurrencyCode(), getSum(), getRate(), getBalance(),
                getCount(), getStatus()).toString();
    }

    private String getCardNumber() {
        return cardNumber;
    }

    private byte getCurrencyCode() {
        return 99;
    }

    private BigDecimal getRate() {
        return BigDecimal.ONE;
    }

    private BigDecimal getBalance() {
        return BigDecimal.ONE;
    }

    private int getCount() {
        return 1;
    }

    private byte getStatus() {
        return 0;
    }

    public String getPaymentTypeCode() {
        return paymentTypeCode;
    }

    public void setPaymentTypeCode(String paymentTypeCode) {
        this.paymentTypeCode = paymentTypeCode;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public static Payment createByPaymentTransaction(OrderPaymentTransaction ptx) {
        // substring(0, 2) throws StringIndexOutOfBoundsException when the payment type name is
        // shorter than two characters.
        Payment payment = new Payment(ptx.getPaymentType().getName().substring(0, 2), ptx.getSum());
        // The card number is replaced only for a CardOrderTransaction with a non-null number.
        // Every other payment keeps the default "0".
        if ((ptx instanceof CardOrderTransaction) && ((CardOrderTransaction)ptx).getCardNumber() != null) {
            payment.setCardNumber(((CardOrderTransaction)ptx).getCardNumber());
        }
        return payment;
    }
}
