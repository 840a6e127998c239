/*
 * Imports client price categories received from the franchise: name, code, whether the category
 * may be assigned by hand, and the pricing strategy (a percent, a fixed delta, or a rounding of
 * another strategy).
 */
package resto.franchise.importing;

import org.jetbrains.annotations.NotNull;

import resto.back.pricing.AbsoluteValuePricingStrategy;
import resto.back.pricing.ClientPriceCategory;
import resto.back.pricing.PercentPricingStrategy;
import resto.back.pricing.PricingStrategy;
import resto.back.pricing.RoundingPricingStrategy;
import resto.chain.menu.RoundRule;
import resto.db.Guid;
import resto.franchise.dto.PriceCategoryDto;
import resto.franchise.dto.PricingStrategyDto;
import resto.utils.Exceptions;

/**
 * Maps a price category DTO onto a local ClientPriceCategory. create and update both build the
 * pricing strategy through toStrategy, but only update sets the manual-assignment flag.
 */
public class PriceCategoryImporter extends FranchiseEntityImporter<PriceCategoryDto, ClientPriceCategory> {

    public PriceCategoryImporter(@NotNull FranchiseImportEntityGenerator generator) {
        super(generator, ClientPriceCategory.class);
    }

    @Override
    @NotNull
    protected ClientPriceCategory create(@NotNull PriceCategoryDto dto) {
        return new ClientPriceCategory(Guid.next(), dto.getName(), dto.getCode(), toStrategy(dto.getDefaultPricingStrategy()));
    }

    @Override
    protected void update(@NotNull ClientPriceCategory entity, @NotNull PriceCategoryDto dto) {
        entity.setNameLocal(dto.getName());
        entity.setCode(dto.getCode());
        entity.setAssignableManually(dto.isAssignableManually());
        entity.setDefaultPricingStrategy(toStrategy(dto.getDefaultPricingStrategy()));
    }

    @NotNull
    private static PricingStrategy toStrategy(@NotNull PricingStrategyDto dto) {
        // The fields are checked in a fixed order and the first match wins. A DTO with delta 10
        // and percent 5 yields an absolute-value strategy of 10, and the percent is ignored.
        if (dto.getDelta() != null) {
            return new AbsoluteValuePricingStrategy(dto.getDelta());
        }
        if (dto.getPercent() != null) {
            return new PercentPricingStrategy(dto.getPercent());
        }
        // Rounding needs all three of base strategy, precision and round mode. The base strategy
        // is converted by this same method, so a rounding may wrap a percent, a delta or another
        // rounding.
        if (dto.getBaseStrategy() != null && dto.getPrecision() != null && dto.getRoundMode() != null) {
            return new RoundingPricingStrategy(toStrategy(dto.getBaseStrategy()), new RoundRule(dto.getRoundMode(), dto.getPrecision()));
        }
        // A DTO matching none of these cases, for example one with only a precision, fails here
        // with an illegal-argument exception.
        throw Exceptions.illegalArgument("Cannot resolve pricing strategy %s", dto);
    }
}
