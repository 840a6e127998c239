/*
 * Severity of a watchdog check result, declared from the mildest to the gravest so that the
 * natural (declaration) order picks the worse one; priority gives the same order as a number.
 */
package resto.watchdog;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableEnum;

@DataClassEntityField
public enum ProblemSeverity implements LocalizableEnum {
    NORMAL(0),
    WARNING(1),
    ERROR(2),
    FATAL(3);

    private final int priority;

    ProblemSeverity(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
