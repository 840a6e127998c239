/*
 * Where a group (of points of sale) is located: the group and its address, edited on
 * the setup screen and saved as an entity of its own.
 */
package resto.config;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class GroupLocation extends PersistedEntity {

    @Updatable
    @DefaultNull
    @Nullable
    private Group group;

    @Updatable
    @DefaultNull
    @Nullable
    private String address;

    protected GroupLocation() {
    }

    @Nullable
    public Group getGroup() {
        return group;
    }

    @Nullable
    public String getAddress() {
        return address;
    }
}
