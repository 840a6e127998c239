/*
 * Geocodes an address against a service that answers with a JSON array of places, each read for
 * "lat", "lon", "class", "type" and an optional "address" object. getGeocodeUri fills the
 * configured format with the UTF-8 URL-encoded address. convertGeocodeResponse turns places into
 * DeliveryZonePoint values. When an exact address is required, it filters them through
 * isBuildingOrHouse and, only if more than one place came back, through a house-number check
 * against the requested address text.
 */
package resto.front.delivery.geocode;

import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;

public class OsmGeocodeService extends GeocodeService {
    private static final String GEOCODE_URI_FORMAT
            = RestoServiceLocator.get(RestoProperties.class).getProperty("osm-geocode-uri-format", RestoProperties.PropertyType.STRING);
    /**
     * matches() needs the whole value to be exactly "building" or "house", so "house_name" does
     * not qualify.
     */
    private static final Pattern BUILDING_PATTERN = Pattern.compile("building|house");

    @Override
    public String getGeocodeServiceName() {
        return DeliveryGeocodeServiceType.OPENSTREETMAP.name();
    }

    @Override
    public URI getGeocodeUri(@NotNull String address) {
        try {
            // Any failure, from encoding or from URI syntax, goes out through
            // RestoException.rethrow.
            return new URI(String.format(GEOCODE_URI_FORMAT, URLEncoder.encode(address, "UTF-8")));
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }

    @Override
    @NotNull
    public Collection<DeliveryZonePoint> convertGeocodeResponse(@NotNull String responseBody, @NotNull String address, boolean requireExactAddress) {
        JsonParser parser = new JsonParser();
        JsonArray responseArray = parser.parse(responseBody).getAsJsonArray();
        // A single result is judged on its class or type alone; the house-number comparison
        // applies only when several places compete. Example: a sole place of class "building" with
        // house_number "12" is kept even if the address says "14".
        boolean isMultipleResult = responseArray.size() > 1;
        List<DeliveryZonePoint> positions = Lists.newArrayList();

        for (JsonElement element : responseArray) {
            if (requireExactAddress) {
                if (isBuildingOrHouse(element) &&
                        (!isMultipleResult || isMatchHouseNumber(address, getHouseNumber(element)))) {
                    positions.add(createDeliveryZonePoint(element));
                }
            }
            else {
                // Without requireExactAddress every place is kept, in response order.
                positions.add(createDeliveryZonePoint(element));
            }
        }

        return positions;
    }

    private static DeliveryZonePoint createDeliveryZonePoint(JsonElement element) {
        BigDecimal latitude = element.getAsJsonObject().get("lat").getAsBigDecimal();
        BigDecimal longitude = element.getAsJsonObject().get("lon").getAsBigDecimal();
        return new DeliveryZonePoint(latitude, longitude);
    }

    @Nullable
    private static String getHouseNumber(JsonElement element) {
        // Places without an "address" object yield null, which isMatchHouseNumber treats as a
        // match.
        return element.getAsJsonObject().has("address")
                && element.getAsJsonObject().get("address").getAsJsonObject().has("house_number")
                ? element.getAsJsonObject().get("address").getAsJsonObject().get("house_number").getAsString()
                : null;
    }

    private static boolean isBuildingOrHouse(JsonElement element) {
        // Class is checked first; type is read only when class is neither building nor house.
        String value = element.getAsJsonObject().get("class").getAsString();

        if (BUILDING_PATTERN.matcher(value).matches()) {
            return true;
        }

        value = element.getAsJsonObject().get("type").getAsString();
        return BUILDING_PATTERN.matcher(value).matches();
    }

    private static boolean isMatchHouseNumber(String address, @Nullable String houseNumber) {
        // A missing or empty house number cannot contradict the address, so it counts as a match.
        if (houseNumber == null || houseNumber.isEmpty()) {
            return true;
        }

        final String addressLowerCase = address.toLowerCase();
        // Splits on whitespace; every token must occur as a substring of the lower-cased address.
        // Example: house number "12 A" matches "Main st 12a" because "12" and "a" both occur, and
        // "12" alone would also match "Main st 112".
        final StringTokenizer tokenizer = new StringTokenizer(houseNumber);

        while (tokenizer.hasMoreTokens()) {
            final String token = tokenizer.nextToken();

            if (!addressLowerCase.contains(token.toLowerCase())) return false;
        }

        return true;
    }
}
