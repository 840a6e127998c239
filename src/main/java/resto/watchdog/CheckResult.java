/*
 * Holds the outcome of one check: a severity, an optional message, and a checker id that is set
 * after construction. Severity NORMAL counts as success, and SUCCESS is a shared NORMAL instance
 * with no message. Equality and hashing use only severity and message, so results from different
 * checkers compare equal. getKey pairs the checker id with the severity when both are needed.
 */
package resto.watchdog;

import com.google.common.base.Objects;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.DataClassEntityField;

@DataClassEntityField
public class CheckResult implements Serializable {
    public static final CheckResult SUCCESS = new CheckResult(ProblemSeverity.NORMAL, null);

    private final ProblemSeverity severity;
    @Nullable
    private final String message;
    private String checkerId;


    @SuppressWarnings("UnusedDeclaration")
    protected CheckResult() {
        this.severity = null;
        this.message = null;
    }

    public CheckResult(@NotNull ProblemSeverity severity, @Nullable String message) {
        // Every result built through this constructor therefore has a severity, which isSuccess
        // and getKey rely on.
        if (severity == null) {
            throw RestoException.format("severity == null", new Object[0]);
        }
        this.severity = severity;
        this.message = message;
    }

    public ProblemSeverity getSeverity() {
        return severity;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return severity == ProblemSeverity.NORMAL;
    }

    public String getCheckerId() {
        return checkerId;
    }

    public void setCheckerId(String checkerId) {
        this.checkerId = checkerId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // This uses an exact class match rather than instanceof, so an instance of a subclass
        // never equals a CheckResult even when its fields match.
        if (o == null || !o.getClass().equals(CheckResult.class)) return false;

        CheckResult that = (CheckResult) o;

        // checkerId is left out, keeping equals consistent with hashCode, which also ignores it.
        return Objects.equal(message, that.message)
                && severity == that.severity;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(severity, message);
    }

    @Override
    public String toString() {
        return severity + (message != null ? ": " + message : "");
    }

    /**
     * A new key is built on each call from the current checkerId, which stays null until
     * setCheckerId runs.
     */
    public CheckerIdAndSeverity getKey() {
        return new CheckerIdAndSeverity(checkerId, severity);
    }

    public static final class CheckerIdAndSeverity {
        private final String checkerId;
        private final ProblemSeverity severity;

        private CheckerIdAndSeverity(String checkerId, ProblemSeverity severity) {
            this.checkerId = checkerId;
            this.severity = severity;
        }

        public String getCheckerId() {
            return checkerId;
        }

        public ProblemSeverity getSeverity() {
            return severity;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(checkerId, severity);
        }

        @Override
        public boolean equals(Object obj) {
            // instanceof is false for null, so null is rejected here without a separate check.
            if (!(obj instanceof CheckerIdAndSeverity)) {
                return false;
            }

            CheckerIdAndSeverity k = (CheckerIdAndSeverity) obj;
            return Objects.equal(checkerId, k.checkerId) && severity == k.severity;
        }
    }
}
