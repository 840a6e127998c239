/*
 * Describes one semaphore setting of a service: a semaphore builder paired with the set of
 * addresses it applies to. Two definitions are equal when both the builder and the address set
 * match, and the hash code follows the same fields.
 */
package resto.rpc;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

/**
 * Описание параметров семафора сервиса. Представляет собой пары {билдер семафора} - {набор адресов}.
 */
public class SemaphoreDefinition {
  @NotNull private final SemaphoreBuilder semaphoreBuilder;
  /**
   * The TreeSet drops duplicates and orders paths, so equals and hashCode ignore the order and
   * repeats of the list passed in.
   */
  @NotNull private final SortedSet<String> paths = new TreeSet<>();

  protected SemaphoreDefinition(@NotNull SemaphoreBuilder semaphoreBuilder, @NotNull List<String> paths) {
    this.semaphoreBuilder = semaphoreBuilder;
    this.paths.addAll(paths);
  }

  @NotNull
  public SemaphoreBuilder getSemaphoreBuilder() {
    return semaphoreBuilder;
  }

  @NotNull
  public Collection<String> getPaths() {
    // The internal set itself is returned, so changing it changes this definition's equality and
    // hash.
    return paths;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SemaphoreDefinition that = (SemaphoreDefinition) o;
    return semaphoreBuilder.equals(that.semaphoreBuilder) &&
           paths.equals(that.paths);
  }

  @Override
  public int hashCode() {
    return Objects.hash(semaphoreBuilder, paths);
  }
}
