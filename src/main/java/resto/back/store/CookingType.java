/*
 * Persists a cooking method (boiling, frying...), whose losses of nutrients the cooking expenses table gives per product type for cooking. The default one (def) stands for any kind not listed. The constructor saves it.
 */
package resto.back.store;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@DataClass
@XmlRootElement
public class CookingType extends LocalizableNamePersistedEntity {

    @XmlElement
    @Updatable
    @DefaultBool(false)
    private boolean def;

    @ConstructorWithoutArgs
    protected CookingType() {
    }

    public CookingType(@NotNull Guid id, @NotNull LocalizedMessages name, boolean def) {
        super(id, name);
        this.def = def;
        save();
    }

    public boolean isDef() {
        return def;
    }

    public void setDef(boolean def) {
        updating();
        this.def = def;
        update();
    }
}
