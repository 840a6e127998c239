/*
 * Holds the outcome of a settings request with its correlation id: either a settings response or
 * an exception type, never both and never neither. Callers build it through the two newInstance
 * factories, then check isSuccess or use getters that fall back to a caller-given default.
 */
package resto.evoservices.uoc.handshake;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;

public class SettingsResponseWrapper {
    @NotNull
    private String correlationId;
    @Nullable
    private ExceptionTypeUoc exceptionType;
    @Nullable
    private SettingsResponse response;

    /**
     * Throws if both or neither are set; a null passed to a factory therefore fails here.
     */
    private SettingsResponseWrapper(@NotNull String correlationId, @Nullable ExceptionTypeUoc exceptionType, @Nullable SettingsResponse response) {
        if (exceptionType == null && response == null) {
            throw RestoException.format("Fields exceptionType, response are empty. One of them should not be empty");
        }
        if (exceptionType != null && response != null) {
            throw RestoException.format("Fields exceptionType, response are not empty. One of them should be empty");
        }
        this.correlationId = correlationId;
        this.exceptionType = exceptionType;
        this.response = response;

    }

    @NotNull
    public String getCorrelationId() {
        return this.correlationId;
    }

    @Nullable
    public ExceptionTypeUoc getExceptionType() {
        return this.exceptionType;
    }

    @Nullable
    public SettingsResponse getResponse() {
        return this.response;
    }

    /**
     * Uses defaultValue when there is no response or its period is null, e.g. a failed wrapper
     * with default 5 returns 5.
     */
    public int getSchedulePeriodInMinutes(int defaultValue) {
        return this.response != null && this.response.getSendUpdatesPeriodInMinutes() != null ? this.response.getSendUpdatesPeriodInMinutes().intValue() : defaultValue;
    }

    @Nullable
    public String getIikoWebAddress(@Nullable String defaultValue) {
        // The default applies only without a response; a present response returns its address even
        // if null.
        return this.response == null ? defaultValue : this.response.getIikoWebAddress();
    }

    /**
     * Given the constructor's check, true exactly when built with a response.
     */
    public boolean isSuccess() {
        return this.exceptionType == null && this.response != null;
    }

    public static SettingsResponseWrapper newInstance(@NotNull String correlationId, @NotNull SettingsResponse response) {
        return new SettingsResponseWrapper(correlationId, null, response);
    }

    public static SettingsResponseWrapper newInstance(@NotNull String correlationId, @NotNull ExceptionTypeUoc exceptionType) {
        return new SettingsResponseWrapper(correlationId, exceptionType, null);
    }
}
