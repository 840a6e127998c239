/*
 * Converts one line of a returned incoming invoice into its export form. toExternal first copies
 * product, amount, container and store through inherited setters. It then copies the income
 * values, the VAT-inclusive price and sum, the VAT amount and rate, the product's alcohol class
 * code and the producer's legal-entity details. The VAT fields also have public setters, while the
 * income, producer and alcohol fields are written only by toExternal.
 */
package resto.transfer.documents;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.back.store.IncomingReturnedInvoiceItem;
import resto.db.DataClass;
import resto.front.User;

@DataClass
public class ExternalIncomingReturnedInvoiceItem extends ExternalProductDocumentItem {
    /**
     * Income price and sum are copied unchanged from the source item's income values.
     */
    private BigDecimal incomePrice;

    private BigDecimal incomeSum;

    /**
     * priceWithNds comes from the source's getPrice, while sumWithNds comes from
     * getSumAfterDiscount.
     */
    private BigDecimal priceWithNds;

    private BigDecimal sumWithNds;

    private BigDecimal nds;

    private BigDecimal ndsPercent;

    private String producerJurPersonName;

    private String producerJurPersonInn;

    private String producerJurPersonKpp;

    private String alcoCategoryCode;

    /**
     * Protected, so outside the package and subclasses instances come from toExternal.
     */
    protected ExternalIncomingReturnedInvoiceItem() {
    }

    @NotNull
    public static ExternalIncomingReturnedInvoiceItem toExternal(@NotNull IncomingReturnedInvoiceItem item) {
        ExternalIncomingReturnedInvoiceItem externalItem = new ExternalIncomingReturnedInvoiceItem();

        // item.getProduct() must be non-null here, because it is dereferenced again below for the
        // alcohol class.
        externalItem.setProduct(item.getProduct(), item.getAmount(), item.getContainerId());
        externalItem.setStore(item.getStore());
        externalItem.incomePrice = item.getIncomePrice();
        externalItem.incomeSum = item.getIncomeSum();
        externalItem.priceWithNds = item.getPrice();
        externalItem.sumWithNds = item.getSumAfterDiscount();
        externalItem.nds = item.getSumNds();
        externalItem.ndsPercent = item.getNdsPercent();
        // alcoCategoryCode stays null when the product has no alcohol class.
        if (item.getProduct().getAlcoholClass() != null) {
            externalItem.alcoCategoryCode = item.getProduct().getAlcoholClass().getCode();
        }

        User producer = item.getProducer();
        // Without a producer, name, INN and KPP all stay null.
        if (producer != null) {
            externalItem.producerJurPersonName = producer.getName();
            externalItem.producerJurPersonInn = producer.getTaxpayerIdNumber();
            externalItem.producerJurPersonKpp = producer.getAccountingReasonCode();
        }

        return externalItem;
    }

    public BigDecimal getPriceWithNds() {
        return priceWithNds;
    }

    public void setPriceWithNds(BigDecimal price) {
        this.priceWithNds = price;
    }

    public BigDecimal getSumWithNds() {
        return sumWithNds;
    }

    public void setSumWithNds(BigDecimal sum) {
        this.sumWithNds = sum;
    }

    public BigDecimal getNds() {
        return nds;
    }

    public void setNds(BigDecimal nds) {
        this.nds = nds;
    }

    public BigDecimal getNdsPercent() {
        return ndsPercent;
    }

    public void setNdsPercent(BigDecimal ndsPercent) {
        this.ndsPercent = ndsPercent;
    }
}
