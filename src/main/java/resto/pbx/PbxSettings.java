/*
 * Connection to the venue's telephone exchange (PBX): its host and port.
 */
package resto.pbx;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;

@DataClassEntityField
public class PbxSettings {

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
