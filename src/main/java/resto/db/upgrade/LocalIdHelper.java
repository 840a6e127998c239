/*
 * Computes the next localId for non-deleted entities of one concrete class: the highest existing
 * localId plus one.
 */
package resto.db.upgrade;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LocalIdHelper {

    public static int getNextLocalId(@NotNull XMLEntityDao xmlEntityDao, @NotNull String concreteClassName) {
        return getNextLocalId(xmlEntityDao.loadAllNotDeleted(concreteClassName));
    }

    public static int getNextLocalId(@NotNull List<XMLEntity> siblingEntities) {
        // Entities without a localId are skipped, so an empty list, or one where none has a
        // localId, gives 0 + 1 = 1.
        return siblingEntities.stream()
                .filter(x -> x.hasProperty("localId"))
                .map(x -> x.getProperty("localId").getIntValue())
                .max(Integer::compareTo)
                .orElse(0) + 1;
    }
}
