/*
 * Outcome of sending an e-mail as the front gets it: whether it failed and the error text.
 */
package resto.frontnet.email;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class EmailSendingResultDto {

    private boolean error;
    @Nullable
    private String errorText;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected EmailSendingResultDto() {
    }

    public EmailSendingResultDto(boolean error, @Nullable String errorText) {
        this.error = error;
        this.errorText = errorText;
    }

    public boolean isError() {
        return error;
    }

    @Nullable
    public String getErrorText() {
        return errorText;
    }
}
