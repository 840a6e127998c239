/*
 * Carries the JSON text returned for a notices command in one non-null data string.
 */
package resto.iikonet.notices;

import org.jetbrains.annotations.NotNull;

public class NoticesResponse {

    @NotNull
    private String data;

    public NoticesResponse(@NotNull String data) {
        this.data = data;
    }

    @NotNull
    public String getData() {
        return data;
    }

    public void setData(@NotNull String data) {
        this.data = data;
    }

}
