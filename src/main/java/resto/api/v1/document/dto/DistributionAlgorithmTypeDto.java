/*
 * How the additional expenses of an imported incoming invoice are spread over its store items, for
 * the v1 API: in proportion to the items' sums or to their amounts. Each constant holds the store
 * module's algorithm type it stands for.
 */
package resto.api.v1.document.dto;

import org.jetbrains.annotations.NotNull;

import resto.back.store.services.DistributionAlgorithmType;

public enum DistributionAlgorithmTypeDto {
    DISTRIBUTION_BY_SUM(DistributionAlgorithmType.DISTRIBUTION_BY_SUM),
    DISTRIBUTION_BY_AMOUNT(DistributionAlgorithmType.DISTRIBUTION_BY_AMOUNT);

    @NotNull
    private final DistributionAlgorithmType type;

    DistributionAlgorithmTypeDto(@NotNull DistributionAlgorithmType type) {
        this.type = type;
    }

    @NotNull
    public DistributionAlgorithmType getType() {
        return type;
    }
}
