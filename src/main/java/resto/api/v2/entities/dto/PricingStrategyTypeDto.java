/*
 * Kind of a pricing strategy in the API: a price changed by an absolute value or by a percent,
 * either of them with rounding.
 */
package resto.api.v2.entities.dto;

public enum PricingStrategyTypeDto
{
   ABSOLUTE_VALUE,
   PERCENT,
   ROUNDING_ABSOLUTE_VALUE,
   ROUNDING_PERCENT
}
