/*
 * The columns of an imported incoming invoice file, one row per invoice line with the invoice header
 * repeated; getName gives the column name a row is read by.
 */
package resto.transfer.documents.csv;

public enum IncomingInvoiceField {
    ALCO_CATEGORY_CODE("alcoCategoryCode"),
    ALCO_PRODUCER_INN("alcoProducerInn"),
    ALCO_PRODUCER_JUR_PERSON_NAME("alcoProducerJurPersonName"),
    ALCO_PRODUCER_KPP("alcoProducerKpp"),
    AMOUNT("amount"),
    COMMENT("comment"),
    CONCEPTION_CODE("conceptionCode"),
    CONCEPTION_NAME("conceptionName"),
    CUSTOMS_DECLARATION_NUMBER("customsDeclarationNumber"),
    DATE("date"),
    DUE_DATE("dueDate"),
    INCOMING_DATE("incomingDate"),
    INCOMING_NUMBER("incomingNumber"),
    INVOICE("invoice"),
    NDS_PERCENT("ndsPercent"),
    NUMBER("number"),
    OPERATION("operation"),
    PAYMENT_DATE("paymentDate"),
    PROCESSED("processed"),
    PRODUCT_CODE("productCode"),
    STAFF_CODE("staffCode"),
    STORE_CODE("storeCode"),
    SUM_WITH_NDS("sumWithNds"),
    SUPPLIER_CODE("supplierCode"),
    SUPPLIER_INN("supplierInn"),
    TRANSPORT_INVOICE_NUMBER("transportInvoiceNumber");

    private final String name;

    IncomingInvoiceField(String name) {
        this.name = name;
    }

    /**
     * Имя колонки в загружаемом файле.
     */
    public String getName() {
        return name;
    }
}
