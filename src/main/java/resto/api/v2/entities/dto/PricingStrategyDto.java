/*
 * Flattens a PricingStrategy object hierarchy into one JSON shape: a type tag plus whichever of
 * delta, percent and roundRule that type uses. The static of() factory is the only public way to
 * build one. It checks the concrete class of the strategy and, for a rounding strategy, also the
 * class of the strategy it wraps. Fields a type does not use stay null and, because of NON_NULL,
 * are left out of the JSON.
 */
package resto.api.v2.entities.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.pricing.AbsoluteValuePricingStrategy;
import resto.back.pricing.PercentPricingStrategy;
import resto.back.pricing.PricingStrategy;
import resto.back.pricing.RoundingPricingStrategy;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PricingStrategyDto
{
   /**
    * Tells a reader which of the nullable fields below to expect: delta for ABSOLUTE_VALUE
    * variants, percent for PERCENT variants, and roundRule only for the ROUNDING_ ones.
    */
   private PricingStrategyTypeDto type;
   @Nullable
   private BigDecimal delta;
   @Nullable
   private BigDecimal percent;
   @Nullable
   private RoundRuleDto roundRule;

   /**
    * Protected, so outside code gets instances from of() or from deserialization only.
    */
   protected PricingStrategyDto()
   {
   }

   public PricingStrategyTypeDto getType()
   {
      return type;
   }

   public void setType(PricingStrategyTypeDto type)
   {
      this.type = type;
   }

   @Nullable
   public BigDecimal getDelta()
   {
      return delta;
   }

   public void setDelta(@Nullable BigDecimal delta)
   {
      this.delta = delta;
   }

   @Nullable
   public BigDecimal getPercent()
   {
      return percent;
   }

   public void setPercent(@Nullable BigDecimal percent)
   {
      this.percent = percent;
   }

   @Nullable
   public RoundRuleDto getRoundRule()
   {
      return roundRule;
   }

   public void setRoundRule(@Nullable RoundRuleDto roundRule)
   {
      this.roundRule = roundRule;
   }

   /**
    * Accepts exactly four shapes: absolute, percent, and rounding over either of them. Anything
    * else, including a rounding strategy wrapping another rounding strategy, or null (instanceof
    * is false for null), ends in a RestoException. For example, rounding over a percent strategy
    * yields type ROUNDING_PERCENT, percent taken from the inner strategy, roundRule set, and delta
    * null.
    */
   public static PricingStrategyDto of(PricingStrategy pricingStrategy)
   {
      final PricingStrategyDto result = new PricingStrategyDto();
      if(pricingStrategy instanceof AbsoluteValuePricingStrategy)
      {
         result.type = PricingStrategyTypeDto.ABSOLUTE_VALUE;
         result.delta = ((AbsoluteValuePricingStrategy) pricingStrategy).getDelta();
      }
      else if(pricingStrategy instanceof PercentPricingStrategy)
      {
         result.type = PricingStrategyTypeDto.PERCENT;
         result.percent = ((PercentPricingStrategy)pricingStrategy).getPercent();
      }
      else if(pricingStrategy instanceof RoundingPricingStrategy)
      {
         final RoundingPricingStrategy roundingPricingStrategy = (RoundingPricingStrategy)pricingStrategy;
         // The rounding wrapper has no delta or percent of its own; the numeric value always comes
         // from this inner strategy.
         final PricingStrategy baseStrategy = roundingPricingStrategy.getBaseStrategy();
         if(baseStrategy instanceof AbsoluteValuePricingStrategy)
         {
            result.type = PricingStrategyTypeDto.ROUNDING_ABSOLUTE_VALUE;
            result.delta = ((AbsoluteValuePricingStrategy) baseStrategy).getDelta();
         }
         else if(baseStrategy instanceof PercentPricingStrategy)
         {
            result.type = PricingStrategyTypeDto.ROUNDING_PERCENT;
            result.percent = ((PercentPricingStrategy)baseStrategy).getPercent();
         }
         else throw RestoException.format("Unknown pricing strategy %s.", pricingStrategy);
         // Runs only after the base strategy was recognized, because an unknown base throws first.
         result.roundRule = new RoundRuleDto(roundingPricingStrategy.getRoundRule());
      }
      else throw RestoException.format("Unknown pricing strategy %s.", pricingStrategy);
      return result;
   }
}
