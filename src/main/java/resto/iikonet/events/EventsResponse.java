/*
 * Holds a command result as two JSON strings: data with the main payload and info with extra
 * lookup content, set to an empty string when a handler has none. Both remain replaceable through
 * setters.
 */
package resto.iikonet.events;

import org.jetbrains.annotations.NotNull;

public class EventsResponse {
    @NotNull
    private String data;
    @NotNull
    private String info;

    public EventsResponse(@NotNull String data, @NotNull String info) {
        this.data = data;
        this.info = info;
    }

    @NotNull
    public String getData() {
        return this.data;
    }

    public void setData(@NotNull String data) {
        this.data = data;
    }

    @NotNull
    public String getInfo() {
        return this.info;
    }

    public void setInfo(@NotNull String info) {
        this.info = info;
    }
}
