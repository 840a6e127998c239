/*
 * Exception raised when a service call is stopped by an interrupt, carrying the interrupted thread
 * and, when known, the thread that caused it. The message is resolved from resId and args through
 * LocalizationUtil and passed for both message parameters of DisplayableException, under
 * ErrorGroup.BACK.
 */
package resto.core;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.Err;
import resto.ErrorGroup;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;

/** исключение о прерванном вызове сервиса */
public class InterruptedServiceCallException extends DisplayableException {

    private final @Nullable Thread killerThread;
    private final @NotNull Thread interruptedThread;

    public InterruptedServiceCallException(boolean warning, @Nullable Thread killerThread, @NotNull Thread interruptedThread, @NotNull Throwable cause, @NotNull LocalizedMessages resId, Object... args) {
        super(Err.class, cause, ErrorGroup.BACK, null, resId, warning, LocalizationUtil.getMessage(resId, args), LocalizationUtil.getMessage(resId, args));
        this.killerThread = killerThread;
        this.interruptedThread = interruptedThread;
    }

    /**
     * Used when the interrupting thread is unknown, for example by
     * DefaultThreadInterrupter.assertInterrupted, which passes no cause; killerThread is then
     * null.
     */
    public InterruptedServiceCallException(boolean warning, @NotNull Thread interruptedThread, @Nullable Throwable cause, @NotNull LocalizedMessages resId, Object... args) {
        super(Err.class, cause, ErrorGroup.BACK, null, resId, warning, LocalizationUtil.getMessage(resId, args), LocalizationUtil.getMessage(resId, args));
        this.killerThread = null;
        this.interruptedThread = interruptedThread;
    }

    public @Nullable Thread getKillerThread() {
        return this.killerThread;
    }

    public @NotNull Thread getInterruptedThread() {
        return interruptedThread;
    }
}
