/*
 * Stamps an entity with a global revision (a timestamp in whole seconds plus a fresh Guid) and
 * orders two revisions to decide whether a remote copy should replace the local one. Every
 * comparison goes through compareGlobalRevisions, which orders by timestamp first and by revision
 * id only on a tie. isShouldUpdate can change the remote entity's revision as a side effect.
 */
package resto.replication;

import java.time.Instant;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.TerminalSessionImpl;
import resto.db.Guid;

/**
 * @see WithGlobalRevision
 */
public class GlobalRevisionHelper {
    /**
     * The new timestamp is always strictly greater than the old one. If the operation clock has
     * not passed it (old 1000, now 1000), the stamp becomes 1001, so repeated updates within one
     * second still move forward. A new Guid is assigned on every call.
     */
    public static void updateGlobalRevision(@NotNull WithGlobalRevision entity) {
        long oldStamp = entity.getTimestamp();
        long newStamp = newOperationStamp();
        entity.setTimestamp(newStamp > oldStamp ? newStamp : oldStamp + 1);
        entity.setTimestampId(Guid.next());
    }

    public static long newOperationStamp() {
        // Turns the operation date's milliseconds into whole epoch seconds by dropping the
        // fraction (1500 ms gives 1), so two operations in the same second get equal stamps.
        return Instant.ofEpochMilli(TerminalSessionImpl.getOpDate().getTime()).getEpochSecond();
    }

    public static boolean hasGlobalRevision(@NotNull WithGlobalRevision entity) {
        // A timestamp of zero or below, or a missing id, counts as having no revision.
        return entity.getTimestamp() > 0 && entity.getTimestampId() != null;
    }

    public static boolean isNewerGlobalRevision(@NotNull WithGlobalRevision localEntity, @NotNull WithGlobalRevision remoteEntity) {
        return compareGlobalRevisions(localEntity, remoteEntity) < 0;
    }

    public static boolean isOlderGlobalRevision(@NotNull WithGlobalRevision localEntity, @NotNull WithGlobalRevision remoteEntity) {
        return compareGlobalRevisions(localEntity, remoteEntity) > 0;
    }

    public static boolean isSameGlobalRevision(@NotNull WithGlobalRevision localEntity, @NotNull WithGlobalRevision remoteEntity) {
        return compareGlobalRevisions(localEntity, remoteEntity) == 0;
    }

    /**
     * A negative result means local is older than remote. On equal timestamps an entity without an
     * id ranks above one with an id: local id null with remote id set gives +1, so local counts as
     * newer.
     */
    public static int compareGlobalRevisions(@NotNull WithGlobalRevision localEntity, @NotNull WithGlobalRevision remoteEntity) {
        int result = Long.compare(localEntity.getTimestamp(), remoteEntity.getTimestamp());
        if (result == 0) {
            if (localEntity.getTimestampId() == null && remoteEntity.getTimestampId() == null) { // у обоих нет идентификатора правки
                result = 0;
            } else if (localEntity.getTimestampId() == null) { // идентификаторы сравниваем только при равных штампах
                result = +1;
            } else if (remoteEntity.getTimestampId() == null) {
                result = -1;
            } else {
                result = localEntity.getTimestampId().compareTo(remoteEntity.getTimestampId());
            }
        }
        return result;
    }

    /**
     * Returns false only when the local revision is strictly newer. When there is no local entity,
     * or the revisions are equal, the remote entity gets a new revision before true is returned. A
     * strictly newer remote keeps its revision unchanged.
     */
    public static boolean isShouldUpdate(@Nullable WithGlobalRevision localEntity, @NotNull WithGlobalRevision remoteEntity) {
        if (localEntity != null && isOlderGlobalRevision(localEntity, remoteEntity)) {
            return false;
        } else {
            //Обновляем ревизию, если локальной сущности нет либо ревизии совпадают
            if (localEntity == null || isSameGlobalRevision(localEntity, remoteEntity)) {
                updateGlobalRevision(remoteEntity);
            }
            return true;
        }
    }
}
