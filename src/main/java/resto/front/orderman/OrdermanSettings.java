/*
 * Settings of the handheld order terminals: the address and port of their base station service.
 */
package resto.front.orderman;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;

@DataClassEntityField
public class OrdermanSettings {

    @Nullable
    private String host;
    private int port;

    @Nullable
    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
