/*
 * Lists the ways a group serves guests; Group.isFastFoodMode tests for FAST_FOOD, and each
 * constant carries a locale-variant string.
 */
package resto.config;

import javax.persistence.Transient;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.db.OldName;

@DataClassEntityField
public enum GroupServiceMode {
    /** Фаст- фуд */
    FAST_FOOD(""),
    /** Ресторан (на столах) */
    TABLE_SERVICE(""),
    /** Петролиум */
    @OldName("PETROLIUM") @Deprecated
    PETROLEUM(""),
    ;

    @Transient
    @NotNull
    private final String localeVariant;

    GroupServiceMode(@NotNull final String localeVariant) {
        this.localeVariant = localeVariant;
    }

    @NotNull
    public String getLocaleVariant() {
        return localeVariant;
    }
}
