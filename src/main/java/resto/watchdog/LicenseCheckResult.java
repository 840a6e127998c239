/*
 * Result of the license check that also carries the seconds left until the license expires (null
 * when unknown or already expired). Two such results are equal when severity and message match,
 * so the seconds ticking down do not count as a new problem for the notification interval.
 */
package resto.watchdog;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LicenseCheckResult extends CheckResult {
    @Nullable
    private final Integer expireSeconds;

    @SuppressWarnings("UnusedDeclaration")
    protected LicenseCheckResult() {
        this.expireSeconds = null;
    }

    public LicenseCheckResult(@NotNull ProblemSeverity severity, @Nullable String message, @Nullable Integer expireSeconds) {
        super(severity, message);
        this.expireSeconds = expireSeconds;
    }

    @Nullable
    public Integer getExpireSeconds() {
        return expireSeconds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != LicenseCheckResult.class) return false;

        LicenseCheckResult that = (LicenseCheckResult) o;
        return getSeverity() == that.getSeverity() && Objects.equal(getMessage(), that.getMessage());
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
