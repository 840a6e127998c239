/*
 * Numbering stand-in of incoming payment orders: the order number of a scheduled incoming paid
 * into a cash account. It is never stored: it only carries the department whose numbering the
 * next number is taken from.
 */
package resto.back.payments.schedule;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.back.documents.stub.StubDocument;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;

@DataClass
public class IncomingScheduledPaymentOrderStubDocument extends StubDocument {

    // for deserialization
    protected IncomingScheduledPaymentOrderStubDocument() {
    }

    public IncomingScheduledPaymentOrderStubDocument(@NotNull DepartmentEntity department) {
        setDepartments(Collections.singleton(department));
    }

    @Override
    public DocumentType getType() {
        return DocumentType.INCOMING_SCHEDULED_PAYMENT_ORDER;
    }
}
