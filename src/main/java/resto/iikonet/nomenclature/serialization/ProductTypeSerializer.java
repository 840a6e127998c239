/*
 * Gson adapter that writes ProductType as its wire name (getName) and reads it back by that name.
 */
package resto.iikonet.nomenclature.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import resto.iikonet.nomenclature.ProductType;

/**
 * Writing and reading are exact inverses only while every constant's getName is distinct; if two
 * constants shared a name, deserialize would return the first one in declaration order.
 */
public class ProductTypeSerializer implements JsonSerializer<ProductType>, JsonDeserializer<ProductType> {

    @Override
    public JsonElement serialize(ProductType src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getName());
    }

    @Override
    public ProductType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A JSON number also comes back as its text here, for example 5 as "5", and is then
        // matched like any other name.
        final String name = json.getAsString();
        for (ProductType value : ProductType.values()) {
            // Matching uses String.equals, so it is exact and case-sensitive against getName, not
            // against the constant's Java name.
            if (value.getName().equals(name)) {
                return value;
            }
        }
        // Throwing instead of returning null makes an unknown name abort the whole Gson parse
        // rather than leave the field empty.
        throw new JsonParseException("Unknown ProductType: " + name);
    }
}
