/*
 * Persisted agent entity that pairs a localizable name with a list of address strings. Callers
 * read the addresses only through an unmodifiable view. setAddresses checks its input, skips the
 * write when the contents already match, and replaces the stored items in place between updating()
 * and update(). toStringOverride renders the name followed by the addresses in parentheses.
 */
package resto.devices.agent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.validation.constraints.NotNull;

import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class Agent extends LocalizableNamePersistedEntity {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private volatile Collection<String> addresses;

    /**
     * Both constructors start with an empty list, so getAddresses and setAddresses work before any
     * address has been assigned.
     */
    protected Agent() {
        addresses = new ArrayList<String>();
    }

    public Agent(Guid id, String name) {
        super(id, name);
        addresses = new ArrayList<String>();
    }

    @org.jetbrains.annotations.NotNull
    public Collection<String> getAddresses() {
        // The view follows later changes to the internal list, but callers cannot modify it.
        return Collections.unmodifiableCollection(addresses);
    }

    public void setAddresses(@org.jetbrains.annotations.NotNull Collection<String> addresses) {
        //noinspection ConstantConditions
        if (addresses == null)
            throw new IllegalArgumentException("addresses argument is null.");
        if (addresses.contains(null))
            throw new IllegalArgumentException("addresses argument contains null items.");
        // ArrayList.equals returns false for any argument that is not a List, so passing a Set
        // with the same items still runs the update.
        if (!this.addresses.equals(addresses)) {
            updating();
            // The existing list instance is refilled rather than replaced, so the caller's
            // collection is copied and never kept.
            this.addresses.clear();
            this.addresses.addAll(addresses);
            update();
        }
    }

    @Override
    protected String toStringOverride() {
        StringBuilder sb = new StringBuilder(getName());

        if (addresses != null && !addresses.isEmpty()) {
            boolean isFirstAddress = true;
            sb.append(" (");
            for (String address : addresses) {
                if (!isFirstAddress)
                    sb.append(", ");

                sb.append(address);
                isFirstAddress = false;
            }
            sb.append(")");
        }

        return sb.toString();
    }
}
