/*
 * Exception raised when sale schedules intersect. The header resource gives both the resource ID
 * and its localized text. The warning flag selects the error group and severity, and message holds
 * the detail text.
 */
package resto.chain.menu;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.Err;
import resto.ErrorGroup;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;

/**
 * Сообщает о пересечении расписаний продаж.
 */
public class TimeTableIntersectionException extends DisplayableException {

    protected static final int MAX_ITEMS_SHOW = 100;

    public TimeTableIntersectionException(@NotNull RestoServerErrors headerResId, boolean warning, String message) {
        super(Err.class,
                null,
                ErrorGroup.of(warning),
                null,
                headerResId,
                warning,
                LocalizationUtil.getMessage(headerResId),
                message
        );
    }
}
