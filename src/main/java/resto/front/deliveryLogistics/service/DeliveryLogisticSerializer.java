/*
 * Gson adapters that fix the JSON form of dates, durations, addresses and Guid values sent to and
 * read from the courier-assignment service. Each field holds a stateless adapter that only takes
 * effect once registered on a GsonBuilder. Dates in both directions go through the shared
 * DateUtils.DATETIME_ISO_FORMAT_TZ formatter.
 */
package resto.front.deliveryLogistics.service;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.time.Duration;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.front.deliveryLogistics.data.LogisticsAddress;
import resto.utils.DateUtils;

public class DeliveryLogisticSerializer {

    public static JsonDeserializer<Date> dateDeserializer = new JsonDeserializer<>() {
        @Override
        @Nullable
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            try {
                // A ParseException is wrapped in JsonParseException so it leaves Gson like any
                // other JSON error. A non-primitive element fails earlier, in getAsJsonPrimitive.
                return json == null ? null : DateUtils.DATETIME_ISO_FORMAT_TZ.parse(json.getAsJsonPrimitive().getAsString());
            } catch (ParseException e) {
                throw new JsonParseException(e);
            }
        }
    };
    public static JsonSerializer<Date> dateSerializer = (src, typeOfSrc, context) ->
            new JsonPrimitive(DateUtils.DATETIME_ISO_FORMAT_TZ.format(src));
    public static JsonSerializer<Duration> timeSpanSerializer = (src, typeOfSrc, context) -> {
        if (src != null) {
            // Parts are not zero-padded and hours do not wrap at a day, so 26 h 5 min 3 s becomes
            // "26:5:3".
            String time = String.format("%s:%s:%s", src.toHours(), src.toMinutesPart(), src.toSecondsPart());
            return new JsonPrimitive(time);
        }
        return null;
    };

    public static JsonSerializer<LogisticsAddress> logisticsAddressSerializer = (src, typeOfSrc, context) -> {
        final JsonObject result = new JsonObject();
        // A non-empty free-form address is sent alone. Otherwise the structured parts are sent:
        // City, Street and House must be non-null because JsonPrimitive rejects null, while a null
        // Building becomes an empty string.
        if (src.getAddressString() != null && !src.getAddressString().isEmpty()) {
            result.add("AddressString", new JsonPrimitive(src.getAddressString()));
        } else {
            result.add("City", new JsonPrimitive(src.getCity()));
            result.add("Street", new JsonPrimitive(src.getStreet()));
            result.add("House", new JsonPrimitive(src.getHouse()));
            result.add("Building", new JsonPrimitive(StringUtils.trimToEmpty(src.getBuilding())));
        }
        return result;
    };
    public static JsonDeserializer<Guid> guidDeserializer = (json, typeOfT, context) -> {
        // A string that is not a UUID makes UUID.fromString throw IllegalArgumentException.
        UUID uuid = UUID.fromString(json.getAsJsonPrimitive().getAsString());
        return Guid.fromUUID(uuid);
    };
    public static JsonSerializer<Guid> guidSerializer = (src, typeOfSrc, context) ->
            new JsonPrimitive(src.format());
}
