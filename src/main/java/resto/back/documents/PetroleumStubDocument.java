/*
 * Stand-in document of the obsolete fuel documents (fuel acceptance and fuel gaging): it only
 * carries which of the two kinds it numbers; nothing of it is stored.
 */
package resto.back.documents;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.stub.StubDocument;
import resto.db.DataClass;

@DataClass
public class PetroleumStubDocument extends StubDocument {

    @NotNull
    private DocumentType type = DocumentType.FUEL_ACCEPTANCE;

    // for deserialization
    protected PetroleumStubDocument() {
    }

    public PetroleumStubDocument(@NotNull DocumentType type) {
        this.type = type;
    }

    @Override
    public DocumentType getType() {
        return type;
    }
}
