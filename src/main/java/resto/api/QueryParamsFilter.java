/*
 * Rejects a request before its resource method runs when the query string breaks rules declared on
 * that method's parameters. filter gets the matched method from ApiHelper and skips methods marked
 * IgnoreQueryParamsFilter. It then runs the collection check before the required check. Each check
 * gathers every offending parameter name into a set and throws a single DisplayableApiException
 * that lists them. An empty collection value is therefore reported before any missing required
 * parameter, and the required check runs only when the collection check passes.
 */
package resto.api;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.MultivaluedMap;

import org.jetbrains.annotations.NotNull;

import resto.api.util.ApiHelper;
import resto.utils.reflect.ReflectionUtil;

/**
 * Проверяет запрос параметров метода {@link javax.ws.rs.Path} аннотированного метода:
 * * {@link QueryParam} в списке query параметров запроса
 */
public class QueryParamsFilter implements ContainerRequestFilter {

    @Override
    public void filter(ContainerRequestContext requestContext) {
        final MultivaluedMap<String, String> queryParams
                = requestContext.getUriInfo().getQueryParameters();
        final Method resourceMethod = ApiHelper.getResourceMethod(requestContext);

        // Without a resolved method there are no parameter annotations to check against, so the
        // request passes unchanged.
        if (resourceMethod == null ||
                    resourceMethod.getAnnotation(IgnoreQueryParamsFilter.class) != null) {
            return; // fail silently
        }
        checkParamsOfCollectionType(resourceMethod, queryParams);
        checkRequiredParams(resourceMethod, queryParams);
    }

    /**
     * Проверяем query параметры запроса - если пришел параметр коллекции, то он обязан
     * содержать свои значения.
     *
     * @param resourceMethod вызываемый метод содержащий query параметры в аннотации
     * @param queryParams параметры
     */
    private static void checkParamsOfCollectionType(@NotNull Method resourceMethod,
                                                    @NotNull Map<String, List<String>> queryParams) {
        // A set, so a name bound to several method parameters appears once in the error message.
        final Set<String> paramsOfCollectionType = new HashSet<>();

        // A collection parameter fails only when it is present exactly once with an empty value:
        // ?ids= gives [""] and fails, ?ids=&ids=5 has two values and passes, and an absent ids is
        // not checked here.
        Arrays.stream(resourceMethod.getParameters())
                .filter(x -> ReflectionUtil.isCollection(x.getType()))
                .filter(x -> x.isAnnotationPresent(QueryParam.class))
                .map(x -> x.getAnnotation(QueryParam.class).value())
                .filter(queryParams::containsKey)
                .filter(x -> queryParams.get(x).size() == 1)
                .filter(x -> queryParams.get(x).get(0).isEmpty()) // единственное значение параметра пустое
                .forEach(paramsOfCollectionType::add);

        if (!paramsOfCollectionType.isEmpty()) {
            // Thrown for the whole set at once, so the client sees every offending name in one
            // response rather than one per attempt.
            throw new DisplayableApiException(String.format(
                    "Invalid API request: some parameters of collection type are specified without any values: " +
                            "%s", paramsOfCollectionType));
        }
    }

    /**
     * Проверяем, чтобы query параметры, обозначенные как обязательные {@link Required}, были указаны
     * в запросе.
     *
     * @param resourceMethod вызываемый метод содержащий query параметры в аннотации
     * @param queryParams параметры
     */
    private static void checkRequiredParams(@NotNull Method resourceMethod,
                                            @NotNull Map<String, List<String>> queryParams) {
        final Set<String> missingRequiredParams = new HashSet<>();

        // Only parameters carrying both Required and QueryParam are checked, and the presence of
        // the key is enough, so ?name= counts as supplied even though its value is empty.
        Arrays.stream(resourceMethod.getParameters())
                .filter(x -> x.isAnnotationPresent(Required.class))
                .filter(x -> x.isAnnotationPresent(QueryParam.class))
                .map(x -> x.getAnnotation(QueryParam.class).value())
                .filter(x -> !queryParams.containsKey(x)) // параметр должен быть указан в запросе
                .forEach(missingRequiredParams::add);

        if (!missingRequiredParams.isEmpty()) {
            throw new DisplayableApiException(String.format(
                    "Invalid API request: some required parameters are missing: %s", missingRequiredParams));
        }
    }
}
