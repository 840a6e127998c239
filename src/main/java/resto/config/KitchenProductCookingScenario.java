/*
 * Groups the eight status settings that make up one kitchen cooking flow: queued, ready for
 * cooking, four cooking stages, completed and served. Each stage is its own
 * KitchenProductCookingStatusSettings. Every field is marked not-null and updatable, so a stored
 * scenario is expected to carry all eight entries at once. The public constructor fills all of
 * them in one call, and only the fourth cooking stage and the completed stage have getters here.
 */
package resto.config;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Updatable;

@DataClassEntityField
public class KitchenProductCookingScenario {
    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private KitchenProductCookingStatusSettings queuedSettings;

    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private KitchenProductCookingStatusSettings readyForCookingSettings;

    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private KitchenProductCookingStatusSettings cooking1Settings;

    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private KitchenProductCookingStatusSettings cooking2Settings;

    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private KitchenProductCookingStatusSettings cooking3Settings;

    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private KitchenProductCookingStatusSettings cooking4Settings;

    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private KitchenProductCookingStatusSettings completedSettings;

    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private KitchenProductCookingStatusSettings servedSettings;

    /**
     * Leaves all eight fields null, so an object built this way does not meet the not-null marks
     * until its fields are filled in by other means.
     */
    @SuppressWarnings("UnusedDeclaration")
    @ConstructorWithoutArgs(publicInSharp = true)
    protected KitchenProductCookingScenario() {
    }

    /**
     * Stores each argument by reference in the matching field, in the fixed order queued, ready,
     * cooking 1 to 4, completed, served. All eight share one type, so passing them out of order
     * silently swaps stages without any compile error.
     */
    public KitchenProductCookingScenario(@org.jetbrains.annotations.NotNull KitchenProductCookingStatusSettings queuedSettings, @org.jetbrains.annotations.NotNull KitchenProductCookingStatusSettings readyForCookingSettings, @org.jetbrains.annotations.NotNull KitchenProductCookingStatusSettings cooking1Settings, @org.jetbrains.annotations.NotNull KitchenProductCookingStatusSettings cooking2Settings, @org.jetbrains.annotations.NotNull KitchenProductCookingStatusSettings cooking3Settings, @org.jetbrains.annotations.NotNull KitchenProductCookingStatusSettings cooking4Settings, @org.jetbrains.annotations.NotNull KitchenProductCookingStatusSettings completedSettings, @org.jetbrains.annotations.NotNull KitchenProductCookingStatusSettings servedSettings) {
        this.queuedSettings = queuedSettings;
        this.readyForCookingSettings = readyForCookingSettings;
        this.cooking1Settings = cooking1Settings;
        this.cooking2Settings = cooking2Settings;
        this.cooking3Settings = cooking3Settings;
        this.cooking4Settings = cooking4Settings;
        this.completedSettings = completedSettings;
        this.servedSettings = servedSettings;
    }

    @org.jetbrains.annotations.NotNull
    public KitchenProductCookingStatusSettings getCooking4Settings() {
        return cooking4Settings;
    }

    @org.jetbrains.annotations.NotNull
    public KitchenProductCookingStatusSettings getCompletedSettings() {
        return completedSettings;
    }
}
