/*
 * Gson adapter that writes Gender as the number the cloud service uses (0 not specified, 1 male,
 * 2 female) and reads it back; an unknown number reads as not specified.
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

import resto.front.Gender;

public class GenderSerializer implements JsonSerializer<Gender>, JsonDeserializer<Gender> {

    @Override
    public JsonElement serialize(Gender src, Type typeOfSrc, JsonSerializationContext context) {
        switch (src) {
            case MALE:
                return new JsonPrimitive(1);
            case FEMALE:
                return new JsonPrimitive(2);
            default:
                return new JsonPrimitive(0);
        }
    }

    @Override
    public Gender deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        switch (json.getAsInt()) {
            case 1:
                return Gender.MALE;
            case 2:
                return Gender.FEMALE;
            default:
                return Gender.NOT_SPECIFIED;
        }
    }
}
