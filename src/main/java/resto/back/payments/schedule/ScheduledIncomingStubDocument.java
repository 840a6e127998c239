/*
 * Numbering stand-in of scheduled incomings: the number of a generated scheduled incoming. It is
 * never stored: it only carries the department whose numbering the next number is taken from.
 */
package resto.back.payments.schedule;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.back.documents.stub.StubDocument;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;

@DataClass
public class ScheduledIncomingStubDocument extends StubDocument {

    // for deserialization
    protected ScheduledIncomingStubDocument() {
    }

    public ScheduledIncomingStubDocument(@NotNull DepartmentEntity department) {
        setDepartments(Collections.singleton(department));
    }

    @Override
    public DocumentType getType() {
        return DocumentType.SCHEDULED_INCOMING;
    }
}
