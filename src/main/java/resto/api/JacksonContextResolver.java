/*
 * Supplies the Jackson ObjectMapper that Jersey uses for JSON bodies of the REST API, and builds
 * the same kind of mapper for other JSON readers (message-queue commands). Dates and times of
 * java.time are written as ISO text and java.util.Date as ISO date-time.
 */
package resto.api;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.deser.std.FromStringDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.fasterxml.jackson.databind.util.StdDateFormat;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.function.Function;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.jetbrains.annotations.NotNull;

@Provider
public class JacksonContextResolver implements ContextResolver<ObjectMapper> {

    /**
     * REST API requests are checked strictly: an unknown property in a body is an error.
     */
    private final ObjectMapper mapper = createMapper(true);

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return mapper;
    }

    @NotNull
    public static ObjectMapper createMapper(boolean failOnUnknownProperties) {
        SimpleModule module = new SimpleModule("resto");
        module.addSerializer(LocalDate.class, ToStringSerializer.instance);
        module.addSerializer(LocalDateTime.class, ToStringSerializer.instance);
        module.addSerializer(LocalTime.class, ToStringSerializer.instance);
        module.addDeserializer(LocalDate.class, new TextDeserializer<>(LocalDate.class, LocalDate::parse));
        module.addDeserializer(LocalDateTime.class, new TextDeserializer<>(LocalDateTime.class, LocalDateTime::parse));
        module.addDeserializer(LocalTime.class, new TextDeserializer<>(LocalTime.class, LocalTime::parse));

        return new ObjectMapper()
                .registerModule(module)
                .setDateFormat(new StdDateFormat().withColonInTimeZone(true))
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, failOnUnknownProperties);
    }

    /**
     * Reads a value from its text form with the given parser.
     */
    private static class TextDeserializer<T> extends FromStringDeserializer<T> {
        private final Function<String, T> parser;

        TextDeserializer(@NotNull Class<T> type, @NotNull Function<String, T> parser) {
            super(type);
            this.parser = parser;
        }

        @Override
        protected T _deserialize(String value, DeserializationContext ctxt) {
            return parser.apply(value);
        }
    }
}
