/*
 * Compares two enum versions: the class checks run first, then differing value collections mark
 * the enum CHANGED, and fields are not tracked as sub-items.
 */
package resto.model.compare;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

import resto.model.ChangeStatus;
import resto.model.EnumInfo;

public class EnumChangeInfo extends ClassChangeInfo {

    public EnumChangeInfo(EnumInfo currentItemInfo, EnumInfo newItemInfo) {
        super(currentItemInfo, newItemInfo);
    }

    @Override
    public EnumInfo getCurrentItemInfo() {
        // The cast holds because the constructor only accepts EnumInfo on both sides.
        return (EnumInfo) super.getCurrentItemInfo();
    }

    @Override
    public EnumInfo getNewItemInfo() {
        return (EnumInfo) super.getNewItemInfo();
    }

    @NotNull
    @Override
    protected ChangeStatus localCompare() {
        ChangeStatus status = super.localCompare();
        // Values compare regardless of order: [RED, GREEN] against [GREEN, RED] is unchanged,
        // while adding BLUE is a change.
        if (status == ChangeStatus.NOT_CHANGED &&
                !CollectionUtils.isEqualCollection(getCurrentItemInfo().getValues(), getNewItemInfo().getValues())) {
            status = ChangeStatus.CHANGED;
        }
        return status;
    }

    @Override
    public Collection<FieldChangeInfo> getSubItems() {
        return Collections.emptySet();
    }
}
