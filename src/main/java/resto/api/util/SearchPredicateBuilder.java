/*
 * Builds the DTO filter of a REST "search" request from its query parameters: each parameter names
 * a field of the DTO class, and a DTO passes when, for every parameter, the text of that field
 * (of any element, for a collection field) equals one of the parameter's values, ignoring case.
 * "includeDeleted" is not a filter but tells whether deleted entities are searched, and the access
 * token parameter is skipped. A parameter that names no field of the DTO fails the request.
 */
package resto.api.util;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.DisplayableApiException;
import resto.api.v1.ApiAccessFilter;
import resto.utils.Pair;

public class SearchPredicateBuilder<DTO> {

    public static final String INCLUDE_DELETED_PARAM = "includeDeleted";

    @NotNull
    private final Class<DTO> dtoClass;

    public SearchPredicateBuilder(@NotNull Class<DTO> dtoClass) {
        this.dtoClass = dtoClass;
    }

    /**
     * Returns the filter and the includeDeleted flag (false when the parameter is absent).
     */
    @NotNull
    public Pair<Predicate<DTO>, Boolean> buildPredicate(@NotNull MultivaluedMap<String, String> params) {
        final List<Predicate<DTO>> predicates = new ArrayList<>();
        boolean includeDeleted = false;
        for (Map.Entry<String, List<String>> param : params.entrySet()) {
            final String name = param.getKey();
            if (INCLUDE_DELETED_PARAM.equals(name)) {
                includeDeleted = Boolean.parseBoolean(param.getValue().isEmpty() ? null : param.getValue().get(0));
            } else if (!ApiAccessFilter.ACCESS_TOKEN_NAME.equals(name)) {
                predicates.add(fieldMatches(findField(name), param.getValue()));
            }
        }
        return Pair.create(Predicates.and(predicates), includeDeleted);
    }

    @NotNull
    private Field findField(@NotNull String name) {
        for (Class<?> cls = dtoClass; cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new DisplayableApiException(String.format("Unknown search parameter '%s' for %s", name, dtoClass.getSimpleName()));
    }

    @NotNull
    private Predicate<DTO> fieldMatches(@NotNull Field field, @NotNull List<String> values) {
        return dto -> {
            final Object fieldValue;
            try {
                fieldValue = field.get(dto);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            final Collection<?> fieldValues = fieldValue instanceof Collection
                    ? (Collection<?>) fieldValue
                    : Collections.singletonList(fieldValue);
            return fieldValues.stream().anyMatch(value -> matchesAny(value, values));
        };
    }

    private static boolean matchesAny(@Nullable Object value, @NotNull List<String> values) {
        return value != null && values.stream().anyMatch(value.toString()::equalsIgnoreCase);
    }
}
