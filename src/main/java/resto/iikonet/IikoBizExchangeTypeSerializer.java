/*
 * Gson adapter that writes IikoBizExchangeType as its wire name (getName) and reads it back by that name.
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

import resto.iikonet.protocol.IikoBizExchangeType;

public class IikoBizExchangeTypeSerializer implements JsonSerializer<IikoBizExchangeType>, JsonDeserializer<IikoBizExchangeType> {

    @Override
    public JsonElement serialize(IikoBizExchangeType src, Type typeOfSrc, JsonSerializationContext context) {
        // The wire value is getName, not the constant's Java name, so renaming a constant leaves
        // the JSON unchanged, but changing getName does change it.
        return new JsonPrimitive(src.getName());
    }

    @Override
    public IikoBizExchangeType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final String name = json.getAsString();
        // Constants are scanned in declaration order with an exact, case-sensitive match on
        // getName; if two constants share a name, the first one wins.
        for (IikoBizExchangeType value : IikoBizExchangeType.values()) {
            if (value.getName().equals(name)) {
                return value;
            }
        }
        // An unknown name fails the whole parse instead of yielding null, for example "Unknown
        // IikoBizExchangeType: foo".
        throw new JsonParseException("Unknown IikoBizExchangeType: " + name);
    }
}
