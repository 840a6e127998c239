/*
 * The database lock this server held was lost: its row is gone or held by another server (given
 * when known), or renewing it failed.
 */
package resto.db.lock;

import org.jetbrains.annotations.Nullable;

public class DbLockStolenException extends Exception {

    @Nullable
    private final DBLock existingDbLock;

    public DbLockStolenException(@Nullable DBLock existingDbLock, @Nullable Throwable cause) {
        super(existingDbLock == null
                ? "Database lock is lost"
                : "Database lock is held by another server: " + existingDbLock.getInstanceId() + ", " + existingDbLock.getInfo(), cause);
        this.existingDbLock = existingDbLock;
    }

    @Nullable
    public DBLock getExistingDbLock() {
        return existingDbLock;
    }
}
