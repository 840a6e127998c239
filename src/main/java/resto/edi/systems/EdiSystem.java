/*
 * Persisted, root-cached EDI system entity with a localizable name and a system type. A system
 * created from a plain name always gets EXTERNAL_EDI_SYSTEM, while one created from a localized
 * name resource takes its type explicitly.
 */
package resto.edi.systems;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class EdiSystem extends LocalizableNamePersistedEntity
{
    @Updatable
    @NotNull
    private EdiSystemType systemType;

    /** Заполняется загрузчиком сущности */
    protected EdiSystem()
    {
        super();
    }

    public EdiSystem(@NotNull Guid id, @NotNull String name)
    {
        super(id, name);
        systemType = EdiSystemType.EXTERNAL_EDI_SYSTEM;
    }

    public EdiSystem(@NotNull Guid id, @NotNull EdiSystemType systemType, @NotNull LocalizedMessages nameResourceId)
    {
        super(id, nameResourceId);
        this.systemType = systemType;
    }

    @NotNull
    public EdiSystemType getSystemType()
    {
        return systemType;
    }

    public void setSystemType(@NotNull EdiSystemType systemType)
    {
        // The assignment sits between updating() and update(), so any change to this setter must
        // keep the order updating, assign, update.
        updating();
        this.systemType = systemType;
        update();
    }
}
