/*
 * Geocodes an address through a service whose JSON reply nests places under result.items.
 * getGeocodeUri fills the configured format with the UTF-8 URL-encoded address.
 * convertGeocodeResponse keeps only items whose type is "building", ignoring case, and getPoint
 * parses each such item's geometry.selection text into a point. The requireExactAddress flag is
 * not consulted, so filtering is by type alone.
 */
package resto.front.delivery.geocode;

import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.utils.DecimalUtils;

public class TwoGisGeocodeService extends GeocodeService {
    private static final String GEOCODE_URI_FORMAT
            = RestoServiceLocator.get(RestoProperties.class).getProperty("2gis-geocode-uri-format", RestoProperties.PropertyType.STRING);

    private static final String RESULT = "result";
    private static final String ITEMS = "items";
    private static final String BUILDING = "building";
    /**
     * Single space separator that getPoint uses to split the coordinate pair.
     */
    private static final Pattern PATTERN = Pattern.compile(" ");

    @Override
    public String getGeocodeServiceName() {
        return DeliveryGeocodeServiceType.TWOGIS.name();
    }

    @Override
    public URI getGeocodeUri(@NotNull String address) {
        try {
            return new URI(String.format(GEOCODE_URI_FORMAT, URLEncoder.encode(address, "UTF-8")));
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }

    @Override
    @NotNull
    public Collection<DeliveryZonePoint> convertGeocodeResponse(@NotNull String responseBody, @NotNull String address, boolean requireExactAddress) {
        JsonParser parser = new JsonParser();
        JsonObject body = parser.parse(responseBody).getAsJsonObject();

        // A reply without result, or a result without items, yields an empty list instead of an
        // exception.
        if (!body.has(RESULT)) {
            return Collections.emptyList();
        }

        JsonObject result = body.getAsJsonObject(RESULT);

        if (!result.has(ITEMS)) {
            return Collections.emptyList();
        }

        JsonArray items = result.getAsJsonArray(ITEMS);
        List<DeliveryZonePoint> positions = Lists.newArrayList();

        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            String type = item.get("type").getAsString();

            // Items of any other type are skipped, so a reply of only non-building items gives an
            // empty list.
            if (type.equalsIgnoreCase(BUILDING)) {
                String point = item.get("geometry").getAsJsonObject().get("selection").getAsString();
                positions.add(getPoint(point));
            }
        }

        return positions;
    }

    // Drops a 6-character prefix and the last character, then reads "longitude latitude"
    private static DeliveryZonePoint getPoint(String point) {
        // Longitude comes first in the text, so the pair is swapped when the point is built as
        // latitude, longitude. Example: a remaining "37.6 55.7" gives longitude 37.6 and latitude
        // 55.7.
        String[] coordinates = PATTERN.split(point.substring(6, point.length() - 1));
        BigDecimal longitude = DecimalUtils.newBigDecimal(coordinates[0]);
        BigDecimal latitude = DecimalUtils.newBigDecimal(coordinates[1]);
        return new DeliveryZonePoint(latitude, longitude);
    }
}
