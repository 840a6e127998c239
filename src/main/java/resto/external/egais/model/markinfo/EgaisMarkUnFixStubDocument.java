/*
 * Numbering stand-in of EGAIS acts unfixing excise marks: it carries the number, date and department of such a document for
 * the shared document numbering and is never stored itself.
 */
package resto.external.egais.model.markinfo;

import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentType;
import resto.db.DataClass;
import resto.db.Guid;
import resto.external.egais.model.numbers.EgaisAbstractStubDocument;

@DataClass
public class EgaisMarkUnFixStubDocument extends EgaisAbstractStubDocument {

    // for deserialization
    protected EgaisMarkUnFixStubDocument() {
    }

    public EgaisMarkUnFixStubDocument(@Nullable Guid departmentId) {
        super(departmentId);
    }

    @Override
    public DocumentType getType() {
        return DocumentType.EGAIS_MARK_UNFIX;
    }
}
