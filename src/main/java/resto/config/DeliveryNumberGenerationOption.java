/*
 * How numbers of delivery orders are generated.
 */
package resto.config;

public enum DeliveryNumberGenerationOption {
    RANDOM
}
