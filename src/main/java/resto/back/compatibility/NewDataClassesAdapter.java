/*
 * Base for model-change adapters whose only change is that new data classes appear. It reports the
 * given class names as added and keeps the change id. It declares no upgradeable or downgradeable
 * classes, and its upgrade and downgrade leave every entity untouched and return false. Subclasses
 * only pass the id and class names to the constructor.
 */
package resto.back.compatibility;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public abstract class NewDataClassesAdapter implements ModelChangeAdapter {

    @NotNull
    private final String changeId;
    @NotNull
    private final Set<String> addedClasses;

    protected NewDataClassesAdapter(@NotNull final String changeId, @NotNull final String... classes) {
        this.changeId = changeId;
        // Duplicate names collapse into one entry, and passing no names gives an empty set.
        this.addedClasses = Arrays.stream(classes).collect(Collectors.toSet());
    }

    @NotNull
    @Override
    public Set<String> getAddedClasses() {
        return addedClasses;
    }

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.emptySet();
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.emptySet();
    }

    @Override
    public boolean upgrade(@NotNull final XMLValue entity) {
        return false;
    }

    @Override
    public boolean downgrade(@NotNull final XMLValue entity) {
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return changeId;
    }
}
