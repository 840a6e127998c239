/*
 * Rewrites request URIs before resource matching, so that /api/v2/ calls to endpoints without a v2
 * form are served by the unversioned /api/ handlers. A URI is left alone when it lacks /api/v2/ or
 * when any listed endpoint fragment matches it. Otherwise the first /api/v2/ is replaced with
 * /api/ and the request URI is reset.
 */
package resto.api;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.ext.Provider;

import resto.utils.log4j.RestoLogger;

/**
 * PreMatching makes this filter run before the runtime selects a resource, which is what lets the
 * rewritten URI decide which method handles the request.
 */
@PreMatching
@Provider
public class VersionCompatibilityFilter implements ContainerRequestFilter {
    public static final RestoLogger LOG = RestoLogger.getLogger(VersionCompatibilityFilter.class);

    /**
     * Entries are regex text searched anywhere in the full URI, so 'price' also keeps v2 for
     * 'priceCategories' or for a query value that contains it, and 'entities/(.+)/ids' covers any
     * entity type.
     */
    private static final Set<String> V2_METHOD_PATTERNS_STR = Sets.newTreeSet(Lists.newArrayList(
        "assemblyCharts/",
        "cashshifts/",
        "corporation/",
        "documents",
        "entities/(.+)/ids",
        "entities/accounts/",
        "entities/list",
        "entities/outerEanCode",
        "entities/payInOutTypes",
        "entities/periodSchedules",
        "entities/priceCategories",
        "entities/products",
        "entities/productScales",
        "entities/quickLabels",
        "entities/scheduleTypes",
        "entities/tips",
        "entities/aggregatorCommissions",
        "images/",
        "payInOuts",
        "payrolls",
        "price",
        "properties",
        "push/",
        "reports/balance",
        "reports/egais/marks",
        "reports/olap"
    ));

    private static final Pattern V2_PREFIX_PATTERN = Pattern.compile("/api/v2/");
    /**
     * Each fragment becomes (.*)fragment(.*) and is used with matches(), which turns it into a
     * substring search over the whole URI, host and query included.
     */
    private static final Set<Pattern> V2_METHOD_PATTERNS = V2_METHOD_PATTERNS_STR.stream().map(x -> String.format("(.*)%s(.*)", x)).
        map(Pattern::compile).collect(Collectors.toSet());

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        final String original = requestContext.getUriInfo().getRequestUri().toString();
        // contains uses the pattern's source text literally, which works here because '/api/v2/'
        // has no regex metacharacters.
        if (original.contains(V2_PREFIX_PATTERN.pattern()) && V2_METHOD_PATTERNS.stream().
                noneMatch(x -> x.matcher(original).matches())) {
            String modifiedUri = V2_PREFIX_PATTERN.matcher(original).replaceFirst("/api/");
            try {
                requestContext.setRequestUri(new URI(modifiedUri));
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Overriding request URI from '%s' to '%s' for version compatibility.",
                        original, modifiedUri));
                }
            } catch (URISyntaxException e) {
                // If the rewritten text is not a valid URI, the error is rethrown unchecked and
                // the request fails.
                throw new RuntimeException(e);
            }
        }
    }
}
