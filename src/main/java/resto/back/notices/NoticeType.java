/*
 * Lists the notice kinds, each with a mixed-case name, and maps those names back to constants.
 */
package resto.back.notices;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.WithEnumDbString;

@DataClassEntityField
public enum NoticeType implements WithEnumDbString {
    OLAP("Olap"),
    EVENTS("Events"),
    MEDICAL_ANALYSIS("MedicalAnalysis");

    private static final Map<String, NoticeType> NOTICE_TYPE_MAP = new HashMap<>();

    static {
        for (NoticeType value : NoticeType.values()) {
            NOTICE_TYPE_MAP.put(value.name, value);
        }
    }

    @NotNull
    private final String name;

    NoticeType(@NotNull String name) {
        this.name = name;
    }

    /**
     * Returns the constant's Java name such as OLAP, not its mixed-case name.
     */
    @Override
    public String getEnumDbString() {
        return this.toString();
    }

    @NotNull
    public String getName() {
        return name;
    }

    /**
     * Looks up by the mixed-case name, so getValue("Olap") gives OLAP, while an unknown name or
     * null gives null.
     */
    public static NoticeType getValue(String name) {
        return NOTICE_TYPE_MAP.get(name);
    }
}
