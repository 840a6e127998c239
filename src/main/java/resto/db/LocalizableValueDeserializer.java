/*
 * Reads a LocalizableValue from JSON. A plain string becomes a custom text. An object may carry
 * defaultResourceId, currentResourceId and customValue (as LocalizableValue is serialized); when
 * customValue is absent, a "value" member is taken as the text. An object whose current resource
 * id is absent while a default one is given holds a custom text that replaced the default.
 */
package resto.db;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class LocalizableValueDeserializer extends StdDeserializer<LocalizableValue> {
    private static final long serialVersionUID = 1L;

    public LocalizableValueDeserializer() {
        super(LocalizableValue.class);
    }

    @Override
    public LocalizableValue deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        JsonToken token = p.currentToken();
        if (token == JsonToken.VALUE_NULL) {
            return null;
        }
        if (token == JsonToken.VALUE_STRING) {
            return new LocalizableValue(p.getText());
        }
        if (token != JsonToken.START_OBJECT) {
            return (LocalizableValue) ctxt.handleUnexpectedToken(LocalizableValue.class, p);
        }
        JsonNode node = p.getCodec().readTree(p);
        String defaultResourceId = text(node, "defaultResourceId");
        String currentResourceId = text(node, "currentResourceId");
        String customValue = node.has("customValue") ? text(node, "customValue") : text(node, "value");

        if (defaultResourceId == null) {
            return new LocalizableValue(currentResourceId, customValue);
        }
        LocalizableValue result = new LocalizableValue(defaultResourceId, customValue);
        if (currentResourceId == null) {
            // the default text was replaced by a custom one
            result.setCustomValue(customValue == null ? "" : customValue);
        }
        return result;
    }

    private static String text(JsonNode node, String name) {
        JsonNode child = node.get(name);
        return child == null || child.isNull() ? null : child.asText();
    }
}
