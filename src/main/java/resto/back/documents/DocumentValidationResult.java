/*
 * Outcome of saving or processing a document, returned to the client: the document number, whether
 * the operation went through, and otherwise the error (or, when warning is set, a warning the user
 * may confirm), a number the server suggests instead, and additional information naming the kind
 * of failure when it came from an exception.
 */
package resto.back.documents;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

@DataClass
public class DocumentValidationResult {

    @Nullable
    private String documentNumber;

    private boolean valid;

    private boolean warning;

    @Nullable
    private String errorMessage;

    @Nullable
    private String otherSuggestedNumber;

    @Nullable
    private String additionalInfo;

    protected DocumentValidationResult() {
    }

    public DocumentValidationResult(@Nullable String documentNumber, boolean valid) {
        this.documentNumber = documentNumber;
        this.valid = valid;
    }

    /** A failed result with the given error text. */
    public DocumentValidationResult(@Nullable String documentNumber, @Nullable String errorMessage) {
        this.documentNumber = documentNumber;
        this.valid = false;
        this.errorMessage = errorMessage;
    }

    /** A failed result for the exception that stopped the operation. */
    public DocumentValidationResult(@Nullable String documentNumber, @NotNull Exception e) {
        this(documentNumber, e.getMessage());
        this.additionalInfo = e.getClass().getSimpleName();
    }

    @Nullable
    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(@Nullable String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isWarning() {
        return warning;
    }

    public void setWarning(boolean warning) {
        this.warning = warning;
    }

    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(@Nullable String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Nullable
    public String getOtherSuggestedNumber() {
        return otherSuggestedNumber;
    }

    public void setOtherSuggestedNumber(@Nullable String otherSuggestedNumber) {
        this.otherSuggestedNumber = otherSuggestedNumber;
    }

    @Nullable
    public String getAdditionalInfo() {
        return additionalInfo;
    }

    @Override
    public String toString() {
        return String.format("DocumentValidationResult{number=%s, valid=%s, warning=%s, error=%s, suggested=%s}",
                documentNumber, valid, warning, errorMessage, otherSuggestedNumber);
    }
}
