/*
 * Collects the errors found while one front request is imported that were handled without
 * failing the import (for example orders saved under a new id), so that a later failure of the
 * same request can report them. Opened for the request with try-with-resources; closing it drops
 * what was collected.
 */
package resto.frontnet.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class FrontRequestExceptionContext implements AutoCloseable {

    @NotNull
    private final List<Exception> exceptions = new ArrayList<>();

    public synchronized void addException(@NotNull Exception exception) {
        exceptions.add(exception);
    }

    @NotNull
    public synchronized <T extends Exception> Collection<T> getExceptionsByType(@NotNull Class<T> type) {
        return exceptions.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    @Override
    public synchronized void close() {
        exceptions.clear();
    }
}
