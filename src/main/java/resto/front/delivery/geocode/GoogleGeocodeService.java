/*
 * Turns an address into candidate delivery points from a JSON geocoding reply whose top-level
 * object carries a "status" string and a "results" array. getGeocodeUri URL-encodes the address as
 * UTF-8 and puts it into the configured format string. convertGeocodeResponse keeps the
 * geometry.location lat/lng of each accepted result. When an exact address is required, isRoute
 * joins the partial-match test to drop results that only resolve to a street.
 */
package resto.front.delivery.geocode;

import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;

public class GoogleGeocodeService extends GeocodeService {

    /**
     * Read once when the class loads; String.format fills its placeholder with the encoded
     * address, so "Main St 5" arrives as "Main+St+5".
     */
    private static final String GEOCODE_URI_FORMAT
            = RestoServiceLocator.get(RestoProperties.class).getProperty("google-geocode-uri-format", RestoProperties.PropertyType.STRING);

    @Override
    public String getGeocodeServiceName() {
        return DeliveryGeocodeServiceType.GOOGLE.name();
    }

    @Override
    public URI getGeocodeUri(@NotNull String address) {
        try {
            return new URI(String.format(GEOCODE_URI_FORMAT, URLEncoder.encode(address, "UTF-8")));
        } catch (UnsupportedEncodingException | URISyntaxException ex) {
            throw RestoException.wrap(ex).format("Failed building google geocode URI.");
        }
    }

    @Override
    @NotNull
    public Collection<DeliveryZonePoint> convertGeocodeResponse(@NotNull String responseBody, @NotNull String address, boolean requireExactAddress) {
        JsonParser parser = new JsonParser();
        JsonObject responseJsonObject = parser.parse(responseBody).getAsJsonObject();
        JsonArray results = responseJsonObject.getAsJsonArray("results");
        // Any status other than "OK", compared ignoring case, leaves the list empty rather than
        // throwing, so a zero-result or error reply yields no points.
        boolean statusOK = "OK".equalsIgnoreCase(responseJsonObject.get("status").getAsString());
        List<DeliveryZonePoint> positions = Lists.newArrayList();

        if (statusOK) {
            for (JsonElement result : results) {
                // A result is dropped when it has a partial_match key at all, whatever its value,
                // or when its types include "route"; without requireExactAddress every result is
                // kept.
                if (requireExactAddress && (result.getAsJsonObject().has("partial_match") || isRoute(result))) {
                    continue;
                }
                JsonElement location = result.getAsJsonObject().get("geometry").getAsJsonObject().get("location");
                BigDecimal latitude = location.getAsJsonObject().get("lat").getAsBigDecimal();
                BigDecimal longitude = location.getAsJsonObject().get("lng").getAsBigDecimal();
                positions.add(new DeliveryZonePoint(latitude, longitude));
            }
        }

        return positions;
    }

    private static boolean isRoute(JsonElement geocodeResult) {
        // Returns true as soon as one entry of the types array equals "route" exactly, with case
        // sensitivity.
        JsonArray types = geocodeResult.getAsJsonObject().get("types").getAsJsonArray();
        for (JsonElement jsonElement : types) {
            if ("route".equals(jsonElement.getAsString())) {
                return true;
            }
        }
        return false;
    }
}
