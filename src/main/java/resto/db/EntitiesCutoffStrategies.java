/*
 * The cutoff strategies in use. "ByValue" strategies process the root object itself in full and cut
 * off, from the next level on, cached entities (or persisted entities only); the persisted-entity
 * strategy cuts persisted entities at every level, the root included. The pretty-print variants break
 * lines in the first levels of the XML; the class model strategy cuts nothing.
 */
package resto.db;

import org.jetbrains.annotations.NotNull;

public final class EntitiesCutoffStrategies {

    private static final int UNLIMITED = Integer.MAX_VALUE;

    private static final EntitiesCutoffStrategy PERSISTED_ENTITY = new CutoffStrategy(PersistedEntity.class, 0, 0);
    private static final EntitiesCutoffStrategy BY_VALUE_PERSISTED_ENTITY = new CutoffStrategy(PersistedEntity.class, 1, 0);
    private static final EntitiesCutoffStrategy BY_VALUE_CACHED_ENTITY = new CutoffStrategy(CachedEntity.class, 1, 0);
    private static final EntitiesCutoffStrategy BY_VALUE_CACHED_ENTITY_PRETTY_PRINT_2 = new CutoffStrategy(CachedEntity.class, 1, 2);
    private static final EntitiesCutoffStrategy BY_VALUE_PERSISTENT_ENTITY_PRETTY_PRINT_3 = new CutoffStrategy(PersistedEntity.class, 1, 3);
    private static final EntitiesCutoffStrategy CLASS_MODEL_GENERATION = new CutoffStrategy(null, 0, UNLIMITED);

    private EntitiesCutoffStrategies() {
    }

    /** Persisted entities are references at every level. */
    @NotNull
    public static EntitiesCutoffStrategy getPersistedEntityStrategy() {
        return PERSISTED_ENTITY;
    }

    /** The root in full, persisted entities below it as references. */
    @NotNull
    public static EntitiesCutoffStrategy getByValuePersistedEntityStrategy() {
        return BY_VALUE_PERSISTED_ENTITY;
    }

    /** The root in full, cached entities below it as references. */
    @NotNull
    public static EntitiesCutoffStrategy getByValueCachedEntityStrategy() {
        return BY_VALUE_CACHED_ENTITY;
    }

    @NotNull
    public static EntitiesCutoffStrategy getByValueCachedEntityPrettyPrint2() {
        return BY_VALUE_CACHED_ENTITY_PRETTY_PRINT_2;
    }

    @NotNull
    public static EntitiesCutoffStrategy getByValuePersistentEntityPrettyPrint3() {
        return BY_VALUE_PERSISTENT_ENTITY_PRETTY_PRINT_3;
    }

    /** Nothing is cut off, every level is broken into lines. */
    @NotNull
    public static EntitiesCutoffStrategy getClassModelGenerationStrategy() {
        return CLASS_MODEL_GENERATION;
    }

    private static final class CutoffStrategy implements EntitiesCutoffStrategy {
        /** Classes cut off from the level fullLevels on; null cuts nothing. */
        private final Class<?> cutClass;
        /** Levels processed in full before the cutting starts. */
        private final int fullLevels;
        /** Levels written with line breaks. */
        private final int prettyPrintLevels;
        /** The strategy of the next level; a strategy whose levels no longer change is its own inner one. */
        private final EntitiesCutoffStrategy inner;

        CutoffStrategy(Class<?> cutClass, int fullLevels, int prettyPrintLevels) {
            this.cutClass = cutClass;
            this.fullLevels = fullLevels;
            this.prettyPrintLevels = prettyPrintLevels;
            this.inner = fullLevels == 0 && (prettyPrintLevels == 0 || prettyPrintLevels == UNLIMITED)
                    ? this
                    : new CutoffStrategy(cutClass, Math.max(0, fullLevels - 1),
                            prettyPrintLevels == UNLIMITED ? UNLIMITED : Math.max(0, prettyPrintLevels - 1));
        }

        @Override
        public boolean needRecursiveProcessing(Class<?> cls) {
            return fullLevels > 0 || cutClass == null || !cutClass.isAssignableFrom(cls);
        }

        @Override
        public EntitiesCutoffStrategy getInnerStrategy() {
            return inner;
        }

        @Override
        public boolean isPrettyPrint() {
            return prettyPrintLevels > 0;
        }

        @Override
        public String toString() {
            return "CutoffStrategy{" + (cutClass == null ? "none" : cutClass.getSimpleName())
                    + ", full=" + fullLevels + ", pretty=" + prettyPrintLevels + '}';
        }
    }
}
