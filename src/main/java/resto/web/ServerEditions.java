/*
 * Maps edition names, plus an optional legacy alias per constant, to enum constants, so an edition
 * string can be checked against a given edition.
 */
package resto.web;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum ServerEditions {
    RMS("IIKO_RMS"),
    CHAIN("IIKO_CHAIN");

    /**
     * Filled once in the static block with each constant's name and, when present, its legacy
     * alias.
     */
    private static final Map<String, ServerEditions> ALIAS_MAP;
    static {
        ALIAS_MAP = new HashMap<>();
        for (ServerEditions edition : ServerEditions.values()) {
            ALIAS_MAP.put(edition.name(), edition);
            if (edition.legacyAlias != null) {
                ALIAS_MAP.put(edition.legacyAlias, edition);
            }
        }
    }

    @Nullable
    private final String legacyAlias;

    ServerEditions() {
        this.legacyAlias = null;
    }

    ServerEditions(@NotNull String legacyAlias) {
        this.legacyAlias = legacyAlias;
    }

    /**
     * Unknown names and null find no entry, so the result is false.
     */
    public boolean isCompatibleWith(@Nullable String editionName) {
        final ServerEditions edition = ALIAS_MAP.get(editionName);
        return (this == edition);
    }
}
