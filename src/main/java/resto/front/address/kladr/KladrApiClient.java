/*
 * Client of the KLADR address classifier: all cities keyed by classifier id, cities found by name,
 * and the streets of one city.
 */
package resto.front.address.kladr;

import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface KladrApiClient {

    @NotNull
    HashMap<String, KladrObject> getAllCities();

    @NotNull
    HashMap<String, KladrObject> getCitiesByName(@NotNull String cityName);

    @NotNull
    List<KladrObject> getStreetsByCityId(@NotNull String kladrCityId);
}
