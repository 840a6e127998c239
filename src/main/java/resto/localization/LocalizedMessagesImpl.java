/*
 * A message key given by its resource id at run time, for ids built from names (e.g. the
 * TYPE_NAME_CONSTANT ids of localizable enums).
 */
package resto.localization;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class LocalizedMessagesImpl implements LocalizedMessages {

    @NotNull
    private final String resId;

    public LocalizedMessagesImpl(@NotNull @NonNls String resId) {
        this.resId = resId;
    }

    @NotNull
    @Override
    public String getResId() {
        return resId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalizedMessagesImpl && resId.equals(((LocalizedMessagesImpl) o).resId);
    }

    @Override
    public int hashCode() {
        return resId.hashCode();
    }

    @Override
    public String toString() {
        return resId;
    }
}
