/*
 * Pairs a version string with the set of change names that belong to it, as a data class with a
 * protected no-argument constructor alongside the full one.
 */
package resto.api.v3.protocol;

import com.google.common.base.MoreObjects;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.collect.CollectionsUtil;

@DataClass
public class VersionChangeSet {
  @NotNull
  private String version;
  @NotNull
  private Set<String> changeSet;

  @ConstructorWithoutArgs
  protected VersionChangeSet() {
  }

  public VersionChangeSet(@NotNull String version, @NotNull Set<String> changeSet) {
    this.version = version;
    this.changeSet = changeSet;
  }

  @NotNull
  public String getVersion() {
    return version;
  }

  @NotNull
  public Set<String> getChangeSet() {
    return changeSet;
  }

  /**
   * Only the size of changeSet is printed, so a set of three names shows as changeSet=3.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
            .add("version", version)
            .add("changeSet", CollectionsUtil.tryGetSize(changeSet))
            .toString();
  }
}
