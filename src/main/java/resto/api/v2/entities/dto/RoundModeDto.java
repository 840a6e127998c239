/*
 * Rounding mode of a rounding rule in the API; of maps the chain's RoundMode to it.
 */
package resto.api.v2.entities.dto;

import org.jetbrains.annotations.NotNull;

import resto.chain.menu.RoundMode;

public enum RoundModeDto {
    MATH(RoundMode.MATH);

    @NotNull
    private final RoundMode roundMode;

    RoundModeDto(@NotNull RoundMode roundMode) {
        this.roundMode = roundMode;
    }

    @NotNull
    public static RoundModeDto of(@NotNull RoundMode roundMode) {
        for (RoundModeDto dto : values()) {
            if (dto.roundMode == roundMode) {
                return dto;
            }
        }
        throw new IllegalArgumentException("Unknown round mode: " + roundMode);
    }
}
