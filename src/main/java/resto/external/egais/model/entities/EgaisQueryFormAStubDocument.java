/*
 * Numbering stand-in of EGAIS requests for a form A (certificate 1): it carries the number, date and department of such a document for
 * the shared document numbering and is never stored itself.
 */
package resto.external.egais.model.entities;

import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentType;
import resto.db.DataClass;
import resto.db.Guid;
import resto.external.egais.model.numbers.EgaisAbstractStubDocument;

@DataClass
public class EgaisQueryFormAStubDocument extends EgaisAbstractStubDocument {

    // for deserialization
    protected EgaisQueryFormAStubDocument() {
    }

    public EgaisQueryFormAStubDocument(@Nullable Guid departmentId) {
        super(departmentId);
    }

    @Override
    public DocumentType getType() {
        return DocumentType.EGAIS_QUERY_FORM_A;
    }
}
