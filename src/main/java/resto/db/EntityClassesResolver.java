/*
 * Supplies the data classes of the program: the classes converted to XML, persisted by Hibernate or
 * cached as entities.
 */
package resto.db;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface EntityClassesResolver {

    @NotNull
    Collection<Class<?>> getEntityClasses();
}
