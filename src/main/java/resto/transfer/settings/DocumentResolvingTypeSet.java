/*
 * Ready choices of how imported documents are matched to stored ones: by number only (no extra
 * matching types), or as the resolving configuration says (no set given, so the configuration
 * applies).
 */
package resto.transfer.settings;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public enum DocumentResolvingTypeSet {
    FIND_BY_NUMBER_ONLY {
        @Override
        public Set<DocumentResolvingType> get() {
            return Collections.unmodifiableSet(EnumSet.noneOf(DocumentResolvingType.class));
        }
    },
    USE_CONFIG {
        @Override
        public Set<DocumentResolvingType> get() {
            return null;
        }
    };

    /**
     * Набор типов наложения или null, если использовать настройки конфигурации.
     */
    @Nullable
    public abstract Set<DocumentResolvingType> get();
}
