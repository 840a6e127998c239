/*
 * Carries a time zone's id, display name and offset in seconds as a read-only value. Jackson reads
 * and writes its fields directly and ignores the getters.
 */
package resto.api.v2.entities.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import org.jetbrains.annotations.NotNull;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class TimeZoneDto {

    @NotNull
    private String id;
    @NotNull
    private String displayName;
    private int offsetInSeconds;

    /**
     * This is the only constructor and there are no setters, so the values are fixed once the
     * object is built.
     */
    public TimeZoneDto(@NotNull String id, @NotNull String displayName, int offsetInSeconds) {
        this.id = id;
        this.displayName = displayName;
        this.offsetInSeconds = offsetInSeconds;
    }

    public @NotNull String getId() {
        return id;
    }

    public @NotNull String getDisplayName() {
        return displayName;
    }

    public int getOffsetInSeconds() {
        return offsetInSeconds;
    }
}
