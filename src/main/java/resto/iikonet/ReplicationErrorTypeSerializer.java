/*
 * Gson adapter that writes ReplicationErrorType as its wire name (getName) and reads it back by that name.
 */
package resto.iikonet;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Both directions rely on the getName values being distinct: reading returns the first constant,
 * in declaration order, whose name matches, so a name shared by two constants could never read
 * back as the later one.
 */
public class ReplicationErrorTypeSerializer implements JsonSerializer<ReplicationErrorType>, JsonDeserializer<ReplicationErrorType> {

    @Override
    public JsonElement serialize(ReplicationErrorType src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getName());
    }

    @Override
    public ReplicationErrorType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The name is compared below with String.equals, so matching is exact and case-sensitive,
        // and a name that differs only in case is rejected.
        final String name = json.getAsString();
        for (ReplicationErrorType value : ReplicationErrorType.values()) {
            if (value.getName().equals(name)) {
                return value;
            }
        }
        // An unknown name fails the whole parse instead of mapping to null, so every name sent
        // must exist in ReplicationErrorType.
        throw new JsonParseException("Unknown ReplicationErrorType: " + name);
    }
}
