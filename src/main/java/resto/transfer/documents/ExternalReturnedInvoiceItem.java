/*
 * Represents one line of a returned invoice in transfer form: the inherited product, amount and
 * store, plus NDS-inclusive price, sum, tax and alcohol-producer details. toExternal fills it from
 * an internal item for export. fill reads a Properties row for import, and
 * ExternalReturnedInvoice.toInternal then turns it back into a ReturnedInvoiceItem using the sum,
 * percent and producer fields.
 */
package resto.transfer.documents;

import java.math.BigDecimal;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ReturnedInvoiceItem;
import resto.db.DataClass;
import resto.front.User;
import resto.transfer.documents.csv.ImportHelper;
import resto.transfer.documents.csv.ReturnedInvoiceField;

@DataClass
public class ExternalReturnedInvoiceItem extends ExternalProductDocumentItem {
    /**
     * On import only sumWithNds and ndsPercent are read; priceWithNds and nds are filled only by
     * toExternal.
     */
    private BigDecimal priceWithNds;
    private BigDecimal sumWithNds;
    private BigDecimal nds;
    private BigDecimal ndsPercent;

    /**
     * The producer details and alcohol category are null unless the source item or row supplies
     * them; toInternal passes them to the producer resolver.
     */
    private String producerJurPersonName;
    private String producerJurPersonInn;
    private String producerJurPersonKpp;
    private String alcoCategoryCode;

    @NotNull
    public static ExternalReturnedInvoiceItem toExternal(@NotNull ReturnedInvoiceItem item) {
        ExternalReturnedInvoiceItem externalIncomingInvoiceItem = new ExternalReturnedInvoiceItem();
        externalIncomingInvoiceItem.setProduct(item.getProduct(), item.getAmount(), item.getContainerId());
        externalIncomingInvoiceItem.setStore(item.getStore());
        externalIncomingInvoiceItem.priceWithNds = item.getPrice();
        externalIncomingInvoiceItem.sumWithNds = item.getSumAfterDiscount();
        externalIncomingInvoiceItem.nds = item.getSumNds();
        externalIncomingInvoiceItem.ndsPercent = item.getNdsPercent();

        if (item.getProduct().getAlcoholClass() != null) {
            externalIncomingInvoiceItem.alcoCategoryCode = item.getProduct().getAlcoholClass().getCode();
        }

        User producer = item.getProducer();
        if (producer != null) {
            externalIncomingInvoiceItem.producerJurPersonName = producer.getName();
            externalIncomingInvoiceItem.producerJurPersonInn = producer.getTaxpayerIdNumber();
            externalIncomingInvoiceItem.producerJurPersonKpp = producer.getAccountingReasonCode();
        }

        return externalIncomingInvoiceItem;
    }

    /**
     * Unlike the document's fill, it does not call super.fill; product code, amount and store code
     * are set directly from the row.
     */
    @Override
    public void fill(Properties row) {
        // Price and NDS amount are not read from the row and stay null; toInternal derives the
        // price without NDS from this sum and the NDS percent.
        sumWithNds = ImportHelper.getSum(row.getProperty(ReturnedInvoiceField.SUM_WITH_NDS.getName()));
        amount = ImportHelper.getAmount(row.getProperty(ReturnedInvoiceField.AMOUNT.getName()));
        ndsPercent = ImportHelper.getNds(row.getProperty(ReturnedInvoiceField.NDS_PERCENT.getName()));

        productCode = ImportHelper.safeTrim(row.getProperty(ReturnedInvoiceField.PRODUCT_CODE.getName()));
        setStoreCode(ImportHelper.safeTrim(row.getProperty(ReturnedInvoiceField.STORE_CODE.getName())));

        setProducerJurPersonName(ImportHelper.safeTrim(row.getProperty(ReturnedInvoiceField.ALCO_PRODUCER_JUR_PERSON_NAME.getName())));
        setProducerJurPersonInn(ImportHelper.safeTrim(row.getProperty(ReturnedInvoiceField.ALCO_PRODUCER_INN.getName())));
        setProducerJurPersonKpp(ImportHelper.safeTrim(row.getProperty(ReturnedInvoiceField.ALCO_PRODUCER_KPP.getName())));
        setAlcoCategoryCode(ImportHelper.safeTrim(row.getProperty(ReturnedInvoiceField.ALCO_CATEGORY_CODE.getName())));
    }

    public BigDecimal getPriceWithNds() {
        return priceWithNds;
    }

    public void setPriceWithNds(BigDecimal priceWithNds) {
        this.priceWithNds = priceWithNds;
    }

    public BigDecimal getSumWithNds() {
        return sumWithNds;
    }

    public void setSumWithNds(BigDecimal sumWithNds) {
        this.sumWithNds = sumWithNds;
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

    public String getProducerJurPersonName() {
        return producerJurPersonName;
    }

    public void setProducerJurPersonName(String producerJurPersonName) {
        this.producerJurPersonName = producerJurPersonName;
    }

    public String getProducerJurPersonInn() {
        return producerJurPersonInn;
    }

    public void setProducerJurPersonInn(String producerJurPersonInn) {
        this.producerJurPersonInn = producerJurPersonInn;
    }

    public String getProducerJurPersonKpp() {
        return producerJurPersonKpp;
    }

    public void setProducerJurPersonKpp(String producerJurPersonKpp) {
        this.producerJurPersonKpp = producerJurPersonKpp;
    }

    public String getAlcoCategoryCode() {
        return alcoCategoryCode;
    }

    public void setAlcoCategoryCode(String alcoCategoryCode) {
        this.alcoCategoryCode = alcoCategoryCode;
    }
}
