/*
 * How numbers of delivery orders are generated.
 */
package resto.config;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum DeliveryNumberGenerationOption {
    RANDOM
}
