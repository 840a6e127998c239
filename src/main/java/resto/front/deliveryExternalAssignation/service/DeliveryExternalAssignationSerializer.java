/*
 * Gson adapters for the JSON exchanged with the outside assignation service: a Guid travels as its
 * UUID string.
 */
package resto.front.deliveryExternalAssignation.service;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.UUID;

import resto.db.Guid;

public class DeliveryExternalAssignationSerializer {

    public static final JsonDeserializer<Guid> guidDeserializer = (json, typeOfT, context) ->
            Guid.fromUUID(UUID.fromString(json.getAsJsonPrimitive().getAsString()));

    public static final JsonSerializer<Guid> guidSerializer = (src, typeOfSrc, context) ->
            new JsonPrimitive(src.format());

    private DeliveryExternalAssignationSerializer() {
    }
}
