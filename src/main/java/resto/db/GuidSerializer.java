/*
 * Writes a Guid to JSON as its dashed string form.
 */
package resto.db;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Writes a Guid to JSON as the string that Guid.format gives, the form GuidDeserializer parses
 * back; a null value becomes JSON null.
 */
public class GuidSerializer extends StdSerializer<Guid> {
    private static final long serialVersionUID = 1L;

    public GuidSerializer() {
        super(Guid.class);
    }

    @Override
    public void serialize(Guid value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // A null value writes a JSON null, never an empty string.
        if (value == null) {
            gen.writeNull();
        } else {
            gen.writeString(value.format());
        }
    }
}
