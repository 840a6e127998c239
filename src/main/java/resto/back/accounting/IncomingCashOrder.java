/*
 * Incoming cash order: the numbered document of money paid into a cash account (pay-ins). It is
 * never stored; its number is kept on the transaction it documents.
 */
package resto.back.accounting;

import resto.back.documents.DocumentType;
import resto.back.documents.stub.StubDocument;
import resto.db.DataClass;

@DataClass
public class IncomingCashOrder extends StubDocument {

    public static final CashOrderNumbersLoader NUMBERS_LOADER = new CashOrderNumbersLoader(TransactionType.PAYIN);

    @Override
    public DocumentType getType() {
        return DocumentType.INCOMING_CASH_ORDER;
    }
}
