/*
 * Holds one class's entities for import together with a merge flag; doImport hands them to an
 * ImportResolvingStrategy in a single call, passing the flag inverted, so mergeFlag true arrives
 * as false.
 */
package resto.transfer;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.db.PersistedEntity;

public class ImportCollection<T extends PersistedEntity> {

    @NotNull
    private final Collection<T> entitiesForImport;
    private final Class<T> importedClass;
    private final boolean mergeFlag;

    public ImportCollection(Class<T> importedClass, @NotNull Collection<T> entitiesForImport, boolean mergeFlag) {
        this.entitiesForImport = entitiesForImport;
        this.importedClass = importedClass;
        this.mergeFlag = mergeFlag;
    }

    public void doImport(@NotNull ImportResolvingStrategy resolvingStrategy) {
        resolvingStrategy.saveImportedEntities(entitiesForImport, importedClass, !mergeFlag);
    }
}
