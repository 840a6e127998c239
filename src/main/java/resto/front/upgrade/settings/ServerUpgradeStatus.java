/*
 * Upgrade stages listed in ascending order, with names and descriptions looked up through
 * LocalizationUtil. isGreaterOrEquals compares stages by their position in the declaration.
 */
package resto.front.upgrade.settings;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.LocalizationUtil;
import resto.localization.enums.LocalizableDescription;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum ServerUpgradeStatus implements LocalizableName, LocalizableDescription {
    IDLE,
    BACKGROUND,
    FOREGROUND,

    LOCK,
    LOCK_SHUTDOWN;

    @Override
    @NotNull
    public String getEnumName() {
        return LocalizationUtil.getEnumName(this);
    }

    @Override
    @NotNull
    public String getEnumDescription() {
        return LocalizationUtil.getEnumDescription(this);
    }

    /**
     * Compares ordinals, so LOCK.isGreaterOrEquals(FOREGROUND) is true. Reordering the constants
     * or inserting new ones changes every such comparison.
     */
    public boolean isGreaterOrEquals(@NotNull ServerUpgradeStatus expectedStage) {
        return this.ordinal() >= expectedStage.ordinal();
    }
}
