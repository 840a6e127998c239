/*
 * Outgoing cash order: the numbered document of money paid out of a cash account (pay-outs). It
 * is never stored; its number is kept on the transaction it documents.
 */
package resto.back.accounting;

import resto.back.documents.DocumentType;
import resto.back.documents.stub.StubDocument;
import resto.db.DataClass;

@DataClass
public class OutgoingCashOrder extends StubDocument {

    public static final CashOrderNumbersLoader NUMBERS_LOADER = new CashOrderNumbersLoader(TransactionType.PAYOUT);

    @Override
    public DocumentType getType() {
        return DocumentType.OUTGOING_CASH_ORDER;
    }
}
