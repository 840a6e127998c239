/*
 * Holds a list of connection-count and expiry restrictions and compares, hashes and prints itself
 * purely through that list.
 */
package resto.licensing;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

@DataClass(convert = false)
public class ConnectionsAndExpirations {
    @NotNull
    private final List<ConnectionsAndExpirationsRestriction> list;

    /**
     * Starts with an empty, mutable ArrayList.
     */
    public ConnectionsAndExpirations() {
        list = new ArrayList<>();
    }

    /**
     * Keeps the caller's list itself, so later changes to it show through getList, equals and
     * hashCode.
     */
    public ConnectionsAndExpirations(@NotNull List<ConnectionsAndExpirationsRestriction> list) {
        this.list = list;
    }

    @NotNull
    public List<ConnectionsAndExpirationsRestriction> getList() {
        return list;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConnectionsAndExpirations that = (ConnectionsAndExpirations) o;
        return Objects.equals(list, that.list);
    }

    @Override
    public int hashCode() {
        return Objects.hash(list);
    }

    /**
     * Prints just the list, giving one restriction string per element.
     */
    @Override
    public String toString() {
        return list.toString();
    }
}
