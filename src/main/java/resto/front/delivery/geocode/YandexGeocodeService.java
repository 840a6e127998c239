/*
 * Builds geocoder request URIs from a free-text address and turns the JSON reply into delivery
 * zone points. getGeocodeUri puts the URL-encoded address into a configured format string.
 * convertGeocodeResponse walks response → GeoObjectCollection → featureMember and reads each
 * member's precision and "pos" coordinates. The format string is read once, when the class is
 * initialized, from RestoProperties through the service locator, so that service must be
 * registered before this class is first touched.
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

public class YandexGeocodeService extends GeocodeService {

    @Override
    public String getGeocodeServiceName() {
        return DeliveryGeocodeServiceType.YANDEX.name();
    }

    /**
     * String.format receives exactly one argument, the encoded address, so the configured format
     * must have one string slot for it.
     */
    private static final String GEOCODE_URI_FORMAT = RestoServiceLocator.get(RestoProperties.class).
            getProperty("yandex-geocode-uri-format", RestoProperties.PropertyType.STRING);


    private static final String RESPONSE = "response";
    private static final String GEO_OBJECT_COLLECTION = "GeoObjectCollection";
    private static final String FEATURE_MEMBER = "featureMember";
    /**
     * Splits on one space only; two spaces in a row would yield an empty token and shift the
     * coordinates.
     */
    private static final Pattern PATTERN = Pattern.compile(" ");

    @Override
    public URI getGeocodeUri(@NotNull String address) {
        try {
            // URLEncoder encodes spaces as '+' and escapes non-ASCII characters as UTF-8 percent
            // sequences.
            return new URI(String.format(GEOCODE_URI_FORMAT, URLEncoder.encode(address, "UTF-8")));
        } catch (Exception e) {
            // Encoding and URI syntax failures are rethrown unchecked through
            // RestoException.rethrow rather than declared.
            throw RestoException.rethrow(e);
        }
    }

    @Override
    public @NotNull Collection<DeliveryZonePoint> convertGeocodeResponse(@NotNull String responseBody, @NotNull String address, boolean requireExactAddress) {
        JsonParser parser = new JsonParser();

        JsonObject body = parser.parse(responseBody).getAsJsonObject();

        // Each missing level gives an empty list rather than an error, but a body that is not a
        // JSON object still throws from getAsJsonObject.
        if (!body.has(RESPONSE)) {
            return Collections.emptyList();
        }

        JsonObject response = body.getAsJsonObject(RESPONSE);

        if (!response.has(GEO_OBJECT_COLLECTION)) {
            return Collections.emptyList();
        }

        JsonObject geoObjectCollection = response.getAsJsonObject(GEO_OBJECT_COLLECTION);

        if (!geoObjectCollection.has(FEATURE_MEMBER)) {
            return Collections.emptyList();
        }

        JsonArray geoObjects = geoObjectCollection.getAsJsonArray(FEATURE_MEMBER);

        List<DeliveryZonePoint> positions = Lists.newArrayList();

        for (JsonElement jsonElement : geoObjects) {
            // Gson's get returns null for an absent key, so a member without any of these nested
            // objects ends the whole conversion with a NullPointerException.
            String precision = jsonElement.getAsJsonObject().get("GeoObject").getAsJsonObject()
                         .get("metaDataProperty").getAsJsonObject()
                         .get("GeocoderMetaData").getAsJsonObject().get("precision").getAsString();

            // With exact matching required, members of any other precision are dropped, so the
            // result can be empty even when the service found candidates.
            if (requireExactAddress && !"exact".equals(precision)) {
                continue;
            }

            JsonElement point = jsonElement.getAsJsonObject().get("GeoObject").getAsJsonObject()
                         .get("Point");

            String pos = point.getAsJsonObject().get("pos").getAsString();

            String[] coordinates = PATTERN.split(pos);

            BigDecimal longitude = DecimalUtils.newBigDecimal(coordinates[0]);
            BigDecimal latitude = DecimalUtils.newBigDecimal(coordinates[1]);

            positions.add(new DeliveryZonePoint(latitude, longitude));
        }

        return positions;
    }
}
