/*
 * Holds the amount limits and display flags for one modifier, keyed by a UUID that is fixed at
 * construction and cannot change. Every other field is mutable through its setter and starts at
 * the Java defaults, 0 and false, until it is set.
 */
package resto.iikonet.nomenclature.upload;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class ModifierInfoUpload {

    @NotNull
    private final UUID modifierId;

    /**
     * The setters accept any int, negatives included. Nothing enforces an order among minAmount,
     * defaultAmount and maxAmount, so a value such as min 5 with max 2 is stored as given.
     */
    private int minAmount;

    private int maxAmount;

    private int defaultAmount;

    private boolean hideIfDefaultAmount;

    private boolean required;

    public ModifierInfoUpload(@NotNull UUID modifierId) {
        this.modifierId = modifierId;
    }

    @NotNull
    public UUID getModifierId() {
        return modifierId;
    }

    public int getMinAmount() {
        return minAmount;
    }

    public void setMinAmount(int minAmount) {
        this.minAmount = minAmount;
    }

    public int getMaxAmount() {
        return maxAmount;
    }

    public void setMaxAmount(int maxAmount) {
        this.maxAmount = maxAmount;
    }

    public int getDefaultAmount() {
        return defaultAmount;
    }

    public void setDefaultAmount(int defaultAmount) {
        this.defaultAmount = defaultAmount;
    }

    public boolean isHideIfDefaultAmount() {
        return hideIfDefaultAmount;
    }

    public void setHideIfDefaultAmount(boolean hideIfDefaultAmount) {
        this.hideIfDefaultAmount = hideIfDefaultAmount;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

}
