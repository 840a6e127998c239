/*
 * Reads a Guid from a JSON string in any form Guid.parseUUID accepts (dashed or plain hex); an
 * empty string gives null, any other text that is no guid is reported as a format error.
 */
package resto.db;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import resto.RestoException;

public class GuidDeserializer extends StdDeserializer<Guid> {
    private static final long serialVersionUID = 1L;

    public GuidDeserializer() {
        super(Guid.class);
    }

    @Override
    public Guid deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        if (p.currentToken() == JsonToken.VALUE_NULL) {
            return null;
        }
        if (p.currentToken() != JsonToken.VALUE_STRING) {
            return (Guid) ctxt.handleUnexpectedToken(Guid.class, p);
        }
        String text = p.getText().trim();
        try {
            return Guid.parseUUID(text);
        } catch (RestoException e) {
            return (Guid) ctxt.handleWeirdStringValue(Guid.class, text, "not a valid guid");
        }
    }
}
