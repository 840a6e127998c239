/*
 * Collects the cities, streets and regions of one upload in three lists that start empty. Callers
 * fill them through the getters, which hand out the live lists held in the fields, so items added
 * there go straight into the request.
 */
package resto.iikonet.cities;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.customer.address.Region;
import resto.customer.address.Street;
import resto.iikonet.UploadRequest;

public class CitiesUploadRequest extends UploadRequest {
    @NotNull
    private final Collection<City> cities;
    @NotNull
    private final Collection<Street> streets;
    @NotNull
    private final Collection<Region> regions;

    /**
     * The lists are always created here, so the getters never return null; clientId, knownServerId
     * and forceReload are only passed on to UploadRequest.
     */
    public CitiesUploadRequest(@NotNull String clientId, UUID knownServerId, boolean forceReload) {
        super(clientId, knownServerId, forceReload);
        this.cities = Lists.newArrayList();
        this.streets = Lists.newArrayList();
        this.regions = Lists.newArrayList();
    }

    public @NotNull Collection<City> getCities() {
        return cities;
    }

    public @NotNull Collection<Street> getStreets() {
        return streets;
    }

    public @NotNull Collection<Region> getRegions() {
        return regions;
    }
}
