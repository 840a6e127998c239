/*
 * Maps the domain ScheduleTariffType to this API enum and back. Each constant holds its domain
 * counterpart, which getType returns for the reverse direction.
 */
package resto.api.v2.entities.dto;

import org.jetbrains.annotations.NotNull;

import resto.api.DisplayableApiException;
import resto.back.employees.ScheduleTariffType;

public enum ScheduleTariffTypeDto
{
    FIXED(ScheduleTariffType.FIXED),
    PER_HOUR(ScheduleTariffType.PER_HOUR);

    /**
     * This overload sits beside the built-in valueOf(String). Any domain value other than FIXED or
     * PER_HOUR throws a DisplayableApiException whose message names that value.
     */
    public static ScheduleTariffTypeDto valueOf(ScheduleTariffType type) {
        if(type == ScheduleTariffType.PER_HOUR) return PER_HOUR;
        else if (type == ScheduleTariffType.FIXED) return FIXED;
        throw new DisplayableApiException(
                String.format("Unsupported schedule tarif type '%s'", type.name())
        );
    }

    @NotNull
    private final ScheduleTariffType type;

    ScheduleTariffTypeDto(@NotNull ScheduleTariffType type)
    {
        this.type = type;
    }

    @NotNull
    public ScheduleTariffType getType()
    {
        return type;
    }
}
