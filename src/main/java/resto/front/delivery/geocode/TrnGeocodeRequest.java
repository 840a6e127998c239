/*
 * Body of a geocoding request to the JSON geocoding service: the server's fingerprints, the
 * address and whether only an exact address match is accepted. Serialized with Gson.
 */
package resto.front.delivery.geocode;

import org.jetbrains.annotations.NotNull;

import resto.db.lock.ServerFingerPrintsInfo;

public class TrnGeocodeRequest {

    @NotNull
    private final ServerFingerPrintsInfo fingerPrints;
    @NotNull
    private final String address;
    private final boolean requireExactAddress;

    public TrnGeocodeRequest(@NotNull ServerFingerPrintsInfo fingerPrints, @NotNull String address, boolean requireExactAddress) {
        this.fingerPrints = fingerPrints;
        this.address = address;
        this.requireExactAddress = requireExactAddress;
    }

    @NotNull
    public String getAddress() {
        return address;
    }
}
