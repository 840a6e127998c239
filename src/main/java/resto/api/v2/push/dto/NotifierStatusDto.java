/*
 * Maps each domain NotifierStatus to an API enum constant, plus NOT_FOUND, which wraps no status.
 * A lookup map is built once when the enum loads, and of() uses it to turn a domain status back
 * into its constant.
 */
package resto.api.v2.push.dto;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.localization.enums.LocalizableName;
import resto.push.NotifierStatus;

public enum NotifierStatusDto implements LocalizableName {

    RUNNING(NotifierStatus.RUNNING),
    STOPPED(NotifierStatus.STOPPED),
    FORCED_DISABLED(NotifierStatus.FORCED_DISABLED),
    EXPIRED(NotifierStatus.EXPIRED),
    EXCEED_MAX_RETRY(NotifierStatus.EXCEED_MAX_RETRY),
    EXCEPTION_OCCURRED(NotifierStatus.EXCEPTION_OCCURRED),
    NOT_FOUND(null);

    /**
     * The map is keyed by each constant's wrapped status, so NOT_FOUND sits under the null key. If
     * two constants wrapped the same status, toMap would throw and the enum would fail to load.
     */
    private static final Map<NotifierStatus, NotifierStatusDto> ID_MAP = Arrays.stream(values())
            .collect(Collectors.toMap(NotifierStatusDto::getNotifierStatus, item -> item));

    @NotNull
    public static NotifierStatusDto of(@NotNull final NotifierStatus notifierStatus) {
        return ID_MAP.get(notifierStatus);
    }

    @Nullable
    private NotifierStatus notifierStatus;

    NotifierStatusDto(@Nullable final NotifierStatus notifierStatus) {
        this.notifierStatus = notifierStatus;
    }

    @Nullable
    public NotifierStatus getNotifierStatus() {
        return notifierStatus;
    }

}
