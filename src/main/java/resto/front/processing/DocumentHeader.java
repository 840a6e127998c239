/*
 * Base class for document headers used as keys. Every header compares and hashes by incoming date,
 * conception and session id, and each subclass adds its own fields through getHashKeys and
 * specificEquals. hashCode and equals are final, so the shared fields are always included.
 * Subclasses must keep getHashKeys consistent with specificEquals, or equal headers could hash
 * differently.
 */
package resto.front.processing;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.time.ZonedDateTime;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.config.Conception;
import resto.db.Guid;

public abstract class DocumentHeader {

    @NotNull
    private final ZonedDateTime dateIncoming;
    @Nullable
    private final Conception conception;
    private final Guid sessionId;

    protected DocumentHeader(@NotNull ZonedDateTime dateIncoming, @Nullable Conception conception, Guid sessionId) {
        this.dateIncoming = dateIncoming;
        this.conception = conception;
        this.sessionId = sessionId;
    }

    @NotNull
    public ZonedDateTime getDateIncoming() {
        return dateIncoming;
    }

    @Nullable
    public Conception getConception() {
        return conception;
    }

    public Guid getSessionId() {
        return sessionId;
    }

    @NotNull
    protected abstract List<Object> getHashKeys();

    protected abstract boolean specificEquals(Object obj);

    @Override
    public final int hashCode() {
        List<Object> keys = Lists.newArrayList(getDateIncoming(), getConception(), getSessionId());
        keys.addAll(getHashKeys());
        // Guava hashes the array in order, so the shared fields come first and the subclass keys
        // follow in their own order.
        return Objects.hashCode(keys.toArray());
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Any DocumentHeader subclass passes this check, so specificEquals must itself reject
        // headers of another type.
        if (!(obj instanceof DocumentHeader that)) {
            return false;
        }
        return Objects.equal(getDateIncoming(), that.getDateIncoming()) &&
               Objects.equal(getConception(), that.getConception()) &&
               Objects.equal(getSessionId(), that.getSessionId()) &&
               specificEquals(obj);
    }
}
