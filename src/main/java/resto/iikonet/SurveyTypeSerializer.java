/*
 * Gson adapter that writes SurveyType as its wire name (getName) and reads it back by that name.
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

import resto.iikonet.survey.SurveyType;

/**
 * Writing and reading are symmetric only while no two SurveyType constants return the same getName
 * value, because reading stops at the first match in declaration order.
 */
public class SurveyTypeSerializer implements JsonSerializer<SurveyType>, JsonDeserializer<SurveyType> {

    @Override
    public JsonElement serialize(SurveyType src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.getName());
    }

    @Override
    public SurveyType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final String name = json.getAsString();
        // A linear scan over values(), which gives a new array on each call; the cost grows with
        // the number of constants.
        for (SurveyType value : SurveyType.values()) {
            if (value.getName().equals(name)) {
                return value;
            }
        }
        // A name with no matching constant throws instead of producing null, so any caller that
        // reads SurveyType sees the failure.
        throw new JsonParseException("Unknown SurveyType: " + name);
    }
}
