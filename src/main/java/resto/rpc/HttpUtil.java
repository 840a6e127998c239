/*
 * Formats the request headers of a JAX-RS HttpHeaders as a single string, either the whole header
 * map or only the headers whose names were asked for.
 */
package resto.rpc;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;

import org.jetbrains.annotations.NotNull;

public class HttpUtil {
    
    @NotNull
    public static String headersToString(@NotNull final HttpHeaders headers,
                                         @NotNull final String... headersToPrint) {
        // With no names given, the header map's own toString is returned unfiltered.
        if (headersToPrint.length == 0) {
            return headers.getRequestHeaders().toString();
        }
        
        // Names are lowercased into a set so that matching ignores case, and duplicate names
        // collapse.
        final Set<String> headersToPrintSet = Arrays.asList(headersToPrint)
                .stream().map(String::toLowerCase).collect(Collectors.toSet());
    
        final MultivaluedMap<String, String> requestHeaders = headers.getRequestHeaders();
        // Output looks like {Accept=[text/xml]} because each value is a list. Header names keep
        // their original case, and when nothing matches the result is {}.
        return requestHeaders
                .entrySet()
                .stream()
                .filter(entry -> headersToPrintSet.contains(entry.getKey().toLowerCase()))
                .map(entry -> String.format("%s=%s", entry.getKey(), entry.getValue()))
                .collect(Collectors.joining(", ", "{", "}"));
        
    }
    
}
