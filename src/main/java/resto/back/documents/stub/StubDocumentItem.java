/*
 * An item type for stub documents whose identity, numbering and validation methods all throw
 * UnsupportedOperationException. StubDocument drops added items and returns none, so these methods
 * are not reached through it.
 */
package resto.back.documents.stub;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentItem;
import resto.db.DataClass;
import resto.db.Guid;
import resto.validate.SimpleValidationInfo;

@DataClass
public abstract class StubDocumentItem implements DocumentItem {
    @Override
    public Guid getId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getNum() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setNum(int n) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void validateBeforeProcessing(@NotNull SimpleValidationInfo validationInfo) {
        // Validation is unsupported as well, so no stub item can pass through item validation.
        throw new UnsupportedOperationException();
    }
}
