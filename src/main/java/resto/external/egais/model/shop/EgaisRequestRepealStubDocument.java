/*
 * Numbering stand-in of EGAIS repeal requests: it carries the number, date and department of such a document for
 * the shared document numbering and is never stored itself.
 */
package resto.external.egais.model.shop;

import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentType;
import resto.db.DataClass;
import resto.db.Guid;
import resto.external.egais.model.numbers.EgaisAbstractStubDocument;

@DataClass
public class EgaisRequestRepealStubDocument extends EgaisAbstractStubDocument {

    // for deserialization
    protected EgaisRequestRepealStubDocument() {
    }

    public EgaisRequestRepealStubDocument(@Nullable Guid departmentId) {
        super(departmentId);
    }

    @Override
    public DocumentType getType() {
        return DocumentType.EGAIS_REQUEST_REPEAL;
    }
}
