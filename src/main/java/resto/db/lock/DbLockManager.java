/*
 * Contract for locks kept in the database under a Guid, where every operation runs on a Connection
 * the caller supplies, as does initialize. Callers can fetch, acquire, renew and release a lock;
 * renewal and release report a lost lock through DbLockStolenException. The manager can also fire
 * system events.
 */
package resto.db.lock;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.Guid;
import resto.server.SystemEventType;

public interface DbLockManager {

    void initialize(@NotNull Connection conn);

    /**
     * Метод пытается прочесть существующую блокировку.
     */
    @Nullable
    DBLock fetchExistingLock(@NotNull Connection conn, @NotNull Guid dbLockId)
            throws SQLException, RestoException;

    @NotNull
    DBLock acquireLock(@NotNull Connection conn, @NotNull Guid dbLockId)
            throws SQLException, RestoException;

    /**
     * Обновляет блокировку, которая должна быть изначально прочитана или получена.
     * Если блокировка была утеряна, выбрасывает исключение {@link DbLockStolenException},
     * в другом случае возвращает ту же блокировку, но обновленную.
     */
    @NotNull
    DBLock renewLock(@NotNull Connection conn, @NotNull Guid dbLockId)
            throws SQLException, DbLockStolenException;

    void releaseLock(@NotNull Connection conn, @NotNull Guid dbLockId)
            throws SQLException, DbLockStolenException;

    /**
     * Forwards an empty parameter string to the two-argument form, which every implementation must
     * provide.
     */
    default void fireSystemEvent(@NotNull SystemEventType type) {
        fireSystemEvent(type, "");
    }

    void fireSystemEvent(@NotNull SystemEventType type, @NotNull String parameter);

}
