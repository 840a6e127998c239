/*
 * Persists a nature of origin of products (for example plant or animal) that a product may name.
 */
package resto.back.store;

import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@DataClass
@XmlRootElement
public class SourceNature extends LocalizableNamePersistedEntity {

    @ConstructorWithoutArgs
    protected SourceNature() {
    }

    public SourceNature(@NotNull Guid id, @NotNull String name) {
        super(id, name);
    }
}
