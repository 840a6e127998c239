/*
 * Holds the one persisted set of auto-addition items. Every instance gets the id built from the
 * same fixed name. The items list is changed in place through its getter and is never replaced.
 */
package resto.front.autoAdditionSettings;

import com.google.common.collect.Lists;

import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class AutoAdditionSettings extends PersistedEntity {

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<AutoAdditionSettingsItem> items = Lists.newArrayList();

    public AutoAdditionSettings() {
        super(Guid.named("AutoAdditionSettings"));
    }

    @org.jetbrains.annotations.NotNull
    public List<AutoAdditionSettingsItem> getItems(){
        return items;
    }

}
