/*
 * Builds and throws a RestoException around a failure that happened while loading a value for some
 * owner object, and describes that owner in the message. Every path throws, so the declared return
 * value is never produced.
 */
package resto.db.hibernate.type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.Entity;

public class CustomTypeHelper {

    public static RestoException wrapLoadingException(@NotNull Throwable cause, @Nullable Object owner) {
        if (owner instanceof Entity) {
            // Entity owners are described with Entity.defaultToString instead of their own
            // toString.
            throw RestoException.wrap(cause).format("Exception while loading entity: %s", Entity.defaultToString((Entity) owner));
        }
        if (owner == null) {
            throw RestoException.wrap(cause).format("Exception while loading null object");
        }
        String ownerToString = null;
        RuntimeException toStringException = null;
        // An arbitrary owner's toString may itself throw. When it does, the message shows "null"
        // in its place and the toString failure is attached as a suppressed exception, so the
        // original cause is not lost.
        try {
            ownerToString = owner.toString();
        } catch (RuntimeException e) {
            toStringException = e;
        }
        RestoException result = RestoException.wrap(cause).format("Exception while loading object of '%s': %s", owner.getClass(), ownerToString);
        if (toStringException != null) {
            result.addSuppressed(toStringException);
        }
        throw result;
    }

}
