/*
 * Settings for one cooking status: which status it applies to, a name, whether it is active,
 * whether it completes automatically after an interval, and two print flags.
 */
package resto.config;

import javax.validation.constraints.NotNull;

import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.Updatable;

@DataClassEntityField
public class KitchenProductCookingStatusSettings {

    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private KitchenProductCookingStatus kitchenProductCookingStatus;

    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private String name;

    @DefaultBool(false)
    @Updatable
    private boolean isActive = false;

    @DefaultBool(false)
    @Updatable
    private boolean isAutoComplete = false;

    /**
     * The initializer mirrors the default of 60 declared in the annotation, so objects built in
     * Java and values filled from defaults agree; no range check is applied.
     */
    @DefaultNumber(60)
    @Updatable
    private int autoCompleteInterval = 60;

    @DefaultBool(false)
    @Updatable
    private boolean needPrintServiceCheque = false;

    @DefaultBool(false)
    @Updatable
    private boolean needPrintDeliverySticker = false;

    protected KitchenProductCookingStatusSettings() {
    }

    /**
     * Sets only the status, name and active flag; auto-complete, the interval and both print flags
     * keep their initializer defaults.
     */
    public KitchenProductCookingStatusSettings(KitchenProductCookingStatus kitchenProductCookingStatus, String name, boolean isActive) {
        this.kitchenProductCookingStatus = kitchenProductCookingStatus;
        this.name = name;
        this.isActive = isActive;
    }

    public void setName(@org.jetbrains.annotations.NotNull String name) {
        this.name = name;
    }
}
