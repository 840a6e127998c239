/*
 * Mirrors each configuration GroupServiceMode as an API constant. A domain mode is converted to
 * its constant through a static map, built once from every constant's wrapped mode.
 */
package resto.api.v1.department.dto;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.config.GroupServiceMode;

public enum GroupServiceModeDto {
    FAST_FOOD(GroupServiceMode.FAST_FOOD),
    TABLE_SERVICE(GroupServiceMode.TABLE_SERVICE),
    PETROLEUM(GroupServiceMode.PETROLEUM);

    private GroupServiceMode groupServiceMode;

    GroupServiceModeDto(@NotNull GroupServiceMode groupServiceMode) {
        this.groupServiceMode = groupServiceMode;
    }

    @NotNull
    public static GroupServiceModeDto fromGroupServiceMode(@NotNull GroupServiceMode mode) {
        return ID_MAP.get(mode);
    }

    /**
     * Enum constants are created before other static fields, so values() is complete when this
     * runs. Guava's uniqueIndex throws during class initialization if two constants wrap the same
     * mode, so each mode maps to exactly one constant.
     */
    private static final Map<GroupServiceMode, GroupServiceModeDto> ID_MAP = Maps.uniqueIndex(
            Arrays.asList(GroupServiceModeDto.values()),
            GroupServiceModeDto::getGroupServiceMode);

    @NotNull
    public GroupServiceMode getGroupServiceMode() {
        return groupServiceMode;
    }
}
