/*
 * Maps the internal counteragent types to the API enum one-to-one. Each constant keeps its source
 * type, and a lookup map built from those types converts incoming values, failing with a
 * user-visible error for any type not listed here.
 */
package resto.api.v2.entities.dto;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.api.DisplayableApiException;
import resto.back.accounting.CounteragentType;

public enum CounteragentTypeDto {

    NONE(CounteragentType.NONE),
    COUNTERAGENT(CounteragentType.COUNTERAGENT),
    EMPLOYEE(CounteragentType.EMPLOYEE),
    SUPPLIER(CounteragentType.SUPPLIER),
    CLIENT(CounteragentType.CLIENT),
    INTERNAL_SUPPLIER(CounteragentType.INTERNAL_SUPPLIER),
    ;

    /**
     * Reverse lookup keyed by each constant's type; Guava's uniqueIndex fails at class
     * initialization if two constants ever share the same type.
     */
    public static final Map<CounteragentType, CounteragentTypeDto> ID_MAP =
            Maps.uniqueIndex(Arrays.asList(values()), CounteragentTypeDto::getType);

    @NotNull
    CounteragentType type;

    CounteragentTypeDto(@NotNull CounteragentType type) {
        this.type = type;
    }

    @NotNull
    public static CounteragentTypeDto convertToDto(CounteragentType type) {
        final CounteragentTypeDto result = ID_MAP.get(type);
        // A missing entry means the internal enum has a value with no API counterpart.
        if (result == null) {
            throw new DisplayableApiException(String.format("Unsupported counteragent type '%s'", type.name()));
        }
        return ID_MAP.get(type);
    }

    @NotNull
    public CounteragentType getType() {
        return type;
    }

}
