/*
 * Concrete base for EntitiesUpdate filters. It stores a change id and a class-to-predicate map
 * supplied by a subclass, and implements downgrade by handing that map to the shared Helper.
 */
package resto.back.compatibility;

import java.util.Map;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;

/**
 * Фильтр EntitiesUpdate с заданными классами и предикатами на основе XMLValue.
 */
public abstract class DowngradableRawEntitiesUpdateFilter implements BaseDowngradableRawEntitiesUpdateFilter {
    @NotNull
    private final String changeId;

    @NotNull
    protected final Map<String, Predicate<XMLValue>> filteredClassesAndPredicates;

    /**
     * The map is stored as given. A null predicate for a class means every item of that class with
     * an r value is dropped.
     */
    protected DowngradableRawEntitiesUpdateFilter(@NotNull String changeId,
                                                  @NotNull Map<String, Predicate<XMLValue>> filteredClassesAndPredicates) {
        this.filteredClassesAndPredicates = filteredClassesAndPredicates;
        this.changeId = changeId;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entitiesUpdate) {
        return Helper.downgrade(entitiesUpdate, filteredClassesAndPredicates);
    }

    @NotNull
    @Override
    public String getChangeId() {
        return changeId;
    }
}
