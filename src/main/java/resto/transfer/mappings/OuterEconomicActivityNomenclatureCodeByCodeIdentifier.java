/*
 * Identifies an OuterEconomicActivityNomenclatureCode record by its code text. getCreatorEntity
 * derives the identifier from an existing record, while add builds it from a raw string. Both
 * return null when the code is null, empty or only whitespace. Equality, hashing and getKey all
 * depend on the code alone.
 */
package resto.transfer.mappings;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.front.business.OuterEconomicActivityNomenclatureCode;

/**
 * Идентификатор OuterEconomicActivityNomenclatureCode учитываемый по коду.
 */
public class OuterEconomicActivityNomenclatureCodeByCodeIdentifier extends MappingIdentifier {
    @NotNull
    private final String code;

    public OuterEconomicActivityNomenclatureCodeByCodeIdentifier(@NotNull String code) {
        super();
        this.code = code;
    }

    @NotNull
    public static MappingCreatorEntity getCreatorEntity() {
        // The lambda casts target to OuterEconomicActivityNomenclatureCode, so any other type
        // throws ClassCastException. The element argument is not used.
        return (target, element) -> {
            OuterEconomicActivityNomenclatureCode outerEanCode = (OuterEconomicActivityNomenclatureCode) target;
            // StringUtils.hasText is false for null, "" and whitespace-only text such as "  ", so
            // such records get no identifier.
            if (!StringUtils.hasText(outerEanCode.getOuterEanCode())) {
                return null;
            } else {
                return new OuterEconomicActivityNomenclatureCodeByCodeIdentifier(outerEanCode.getOuterEanCode());
            }
        };
    }

    @Nullable
    public static OuterEconomicActivityNomenclatureCodeByCodeIdentifier add(@Nullable String code) {
        // Applies the same rule as the creator, which is why MappingStrategyFactory.create throws
        // its 'not valid' exception for blank ids. The code is stored as given and not trimmed, so
        // " 12 " and "12" are different keys.
        if (!StringUtils.hasText(code)) {
            return null;
        } else {
            return new OuterEconomicActivityNomenclatureCodeByCodeIdentifier(code);
        }
    }

    @Override
    @NotNull
    public String getKey() {
        return code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OuterEconomicActivityNomenclatureCodeByCodeIdentifier that = (OuterEconomicActivityNomenclatureCodeByCodeIdentifier) o;
        return Objects.equals(code, that.code);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code);
    }

    @Override
    public String toString() {
        // For example, the code 8501 prints as [8501].
        return String.format("[%s]", code);
    }
}
