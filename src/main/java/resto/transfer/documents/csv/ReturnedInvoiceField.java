/*
 * The columns of an imported returned (outgoing return) invoice file, one row per invoice line with the invoice header
 * repeated; getName gives the column name a row is read by.
 */
package resto.transfer.documents.csv;

public enum ReturnedInvoiceField {
    ALCO_CATEGORY_CODE("alcoCategoryCode"),
    ALCO_PRODUCER_INN("alcoProducerInn"),
    ALCO_PRODUCER_JUR_PERSON_NAME("alcoProducerJurPersonName"),
    ALCO_PRODUCER_KPP("alcoProducerKpp"),
    AMOUNT("amount"),
    COMMENT("comment"),
    CONCEPTION_CODE("conceptionCode"),
    DATE("date"),
    INCOMING_INVOICE_DATE("incomingInvoiceDate"),
    INCOMING_INVOICE_NUMBER("incomingInvoiceNumber"),
    NDS_PERCENT("ndsPercent"),
    NUMBER("number"),
    PROCESSED("processed"),
    PRODUCT_CODE("productCode"),
    STORE_CODE("storeCode"),
    SUM_WITH_NDS("sumWithNds"),
    SUPPLIER_CODE("supplierCode"),
    WRITEOFF_ACCOUNT_CODE("writeoffAccountCode");

    private final String name;

    ReturnedInvoiceField(String name) {
        this.name = name;
    }

    /**
     * Имя колонки в загружаемом файле.
     */
    public String getName() {
        return name;
    }
}
