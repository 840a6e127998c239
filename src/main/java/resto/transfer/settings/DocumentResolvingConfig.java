/*
 * Holds, for one document class, the set of resolving types an import session applies when it
 * resolves identifiers of that class. MappingConfig looks a config up by document class and falls
 * back to getDefault when none matches.
 */
package resto.transfer.settings;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.Document;

/**
 * Конфигурация метода разрешения идентификаторов
 * документов в сессии импорта.
 *
 */
public class DocumentResolvingConfig {
    /**
     * Starts as an empty set, so a config built with the no-arg constructor and never given
     * setTypes still returns a non-null set.
     */
    @NotNull
    private Set<DocumentResolvingType> types = new HashSet<DocumentResolvingType>();
    private Class<? extends Document<?>> documentClass;

    public DocumentResolvingConfig() {
    }

    public DocumentResolvingConfig(@NotNull Set<DocumentResolvingType> types, Class<? extends Document<?>> documentClass) {
        // Keeps a reference to the caller's set, so later changes to that set show through
        // getTypes.
        this.types = types;
        this.documentClass = documentClass;
    }

    /**
     * Returns an empty type set bound to the given class; MappingConfig uses it when no configured
     * strategy matches.
     */
    public static DocumentResolvingConfig getDefault(Class<? extends Document<?>> documentClass) {
        return new DocumentResolvingConfig(new HashSet<DocumentResolvingType>(), documentClass);
    }

    @NotNull
    public Set<DocumentResolvingType> getTypes() {
        return types;
    }

    public void setTypes(@NotNull Set<DocumentResolvingType> types) {
        this.types = types;
    }

    public Class<? extends Document<?>> getDocumentClass() {
        return documentClass;
    }

    public void setDocumentClass(Class<? extends Document<?>> documentClass) {
        this.documentClass = documentClass;
    }
}
