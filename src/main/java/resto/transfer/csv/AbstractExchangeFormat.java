/*
 * Holds the descriptive data shared by every exchange format: the entity class it handles, a
 * title, a description and a default file name, all fixed at construction. Subclasses supply a
 * helper object of type A through getAssistant, and the importers pass it to each field importer.
 */
package resto.transfer.csv;

import org.jetbrains.annotations.NotNull;

import resto.db.Entity;

public abstract class AbstractExchangeFormat<T extends Entity,
                                             A> {
    private final Class<T> entityClass;

    @NotNull
    private final String title;

    @NotNull
    private final String description;

    @NotNull
    private final String defaultFileName;

    protected AbstractExchangeFormat(@NotNull Class<T> entityClass,
                                     @NotNull String title,
                                     @NotNull String description,
                                     @NotNull String defaultFileName) {
        this.entityClass = entityClass;
        this.title = title;
        this.description = description;
        this.defaultFileName = defaultFileName;
    }

    public Class<T> getEntityClass() {
        return entityClass;
    }

    public @NotNull String getTitle() {
        return title;
    }

    public @NotNull String getDescription() {
        return description;
    }

    public @NotNull String getDefaultFileName() {
        return defaultFileName;
    }

    /**
     * AbstractImporter calls this once per field for every imported row, so it may be invoked many
     * times during one import.
     */
    protected abstract A getAssistant();
}
