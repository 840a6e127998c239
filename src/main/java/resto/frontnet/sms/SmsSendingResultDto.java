/*
 * Outcome of sending a text message as the front gets it: whether it failed, the error text,
 * whether it went as a push message, and whether it failed because the SMS balance is empty.
 */
package resto.frontnet.sms;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class SmsSendingResultDto {

    private boolean error;
    @Nullable
    private String errorText;
    private boolean sentByPush;
    private boolean zeroSmsBalance;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected SmsSendingResultDto() {
    }

    public SmsSendingResultDto(boolean error, @Nullable String errorText, boolean sentByPush, boolean zeroSmsBalance) {
        this.error = error;
        this.errorText = errorText;
        this.sentByPush = sentByPush;
        this.zeroSmsBalance = zeroSmsBalance;
    }

    public boolean isError() {
        return error;
    }

    @Nullable
    public String getErrorText() {
        return errorText;
    }

    public boolean isSentByPush() {
        return sentByPush;
    }

    public boolean isZeroSmsBalance() {
        return zeroSmsBalance;
    }
}
