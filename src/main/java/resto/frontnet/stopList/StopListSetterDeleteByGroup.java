/*
 * A request from a front to delete every stop-list item of one group (or, without a group, every
 * common item).
 */
package resto.frontnet.stopList;

import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.DataClass;
import resto.db.FrontSourceEntity;
import resto.db.Guid;

@DataClass
@FrontSourceEntity
public class StopListSetterDeleteByGroup extends CachedEntity {

    @Nullable
    private Guid groupId;

    protected StopListSetterDeleteByGroup() {
    }

    public StopListSetterDeleteByGroup(@Nullable Guid groupId) {
        super(Guid.next());
        this.groupId = groupId;
    }

    @Override
    public int getItemsCount() {
        return 0;
    }

    @Nullable
    public Guid getGroupId() {
        return groupId;
    }
}
