/*
 * JAX-RS text provider that reads a request body into a UUID and writes a UUID as its text (the
 * token that ApiAuth returns). validateNullable checks a UUID string given in a request and maps a
 * malformed one to an HTTP 400 response.
 */
package resto.api.util.media;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.message.internal.AbstractMessageReaderWriterProvider;
import org.jetbrains.annotations.Nullable;

@Produces({MediaType.TEXT_PLAIN, MediaType.WILDCARD})
@Consumes({MediaType.TEXT_PLAIN, MediaType.WILDCARD})
@Provider
public class UUIDProvider extends AbstractMessageReaderWriterProvider<UUID> {

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return type == UUID.class;
    }

    @Override
    public UUID readFrom(Class<UUID> type, Type genericType,
                         Annotation[] annotations, MediaType mediaType,
                         MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
        return validateNullable(readFromAsString(entityStream, mediaType).trim());
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return type == UUID.class;
    }

    @Override
    public void writeTo(UUID uuid, Class<?> type, Type genericType,
                        Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        writeToAsString(uuid.toString(), entityStream, mediaType);
    }

    /**
     * Parses a UUID given in a request; null stays null, malformed text gives a 400 response.
     */
    @Nullable
    public static UUID validateNullable(@Nullable String uuidStr) {
        if (uuidStr == null) {
            return null;
        }
        try {
            return UUID.fromString(uuidStr);
        } catch (IllegalArgumentException ex) {
            throw new WebApplicationException(ex, Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.TEXT_PLAIN + "; charset=UTF-8")
                    .entity(String.format("Wrong UUID format: %s", uuidStr))
                    .build());
        }
    }
}
