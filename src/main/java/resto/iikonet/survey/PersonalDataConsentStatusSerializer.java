/*
 * Gson adapter that writes PersonalDataConsentStatus as the number the cloud service uses
 * (0 unknown, 1 given, 2 revoked) and reads it back; an unknown number reads as unknown.
 */
package resto.iikonet.survey;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import resto.customer.PersonalDataConsentStatus;

public class PersonalDataConsentStatusSerializer implements JsonSerializer<PersonalDataConsentStatus>, JsonDeserializer<PersonalDataConsentStatus> {

    @Override
    public JsonElement serialize(PersonalDataConsentStatus src, Type typeOfSrc, JsonSerializationContext context) {
        // A null status would make this switch throw NullPointerException, since Java switches on
        // an enum through its ordinal.
        switch (src) {
            case GIVEN:
                return new JsonPrimitive(1);
            case REVOKED:
                return new JsonPrimitive(2);
            // UNKNOWN and any constant other than GIVEN or REVOKED are written as 0.
            default:
                return new JsonPrimitive(0);
        }
    }

    @Override
    public PersonalDataConsentStatus deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The element is read as an int, so a value such as 1 (number or numeric string) maps here
        // the same way.
        switch (json.getAsInt()) {
            case 1:
                return PersonalDataConsentStatus.GIVEN;
            case 2:
                return PersonalDataConsentStatus.REVOKED;
            // Any number other than 1 or 2 reads as UNKNOWN, so an unrecognized value is not kept
            // on a round trip: 5 reads as UNKNOWN and is written back as 0.
            default:
                return PersonalDataConsentStatus.UNKNOWN;
        }
    }
}
