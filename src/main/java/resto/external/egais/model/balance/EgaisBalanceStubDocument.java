/*
 * Numbering stand-in of EGAIS balance requests and the other EGAIS queries numbered with them: it carries the number, date and department of such a document for
 * the shared document numbering and is never stored itself.
 */
package resto.external.egais.model.balance;

import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentType;
import resto.db.DataClass;
import resto.db.Guid;
import resto.external.egais.model.numbers.EgaisAbstractStubDocument;

@DataClass
public class EgaisBalanceStubDocument extends EgaisAbstractStubDocument {

    // for deserialization
    protected EgaisBalanceStubDocument() {
    }

    public EgaisBalanceStubDocument(@Nullable Guid departmentId) {
        super(departmentId);
    }

    @Override
    public DocumentType getType() {
        return DocumentType.EGAIS_BALANCE_QUERY;
    }
}
