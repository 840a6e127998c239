/*
 * How the reward of a cooking place program is shared: uniformly among the participants on shift
 * at the time of each sale.
 */
package resto.incentive;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum DistributionType implements LocalizableName {
    UNIFORM("Равномерно");

    DistributionType(@NotNull String name) {
    }
}
