/*
 * Persists one settings record with two values: whether cost corrections are distributed (default
 * true) and a cron string (default empty, never null). Each setter puts the assignment between
 * updating() and update() and returns this, so calls can be chained.
 */
package resto.back.store.recompute.service.slidingavg;

import javax.validation.constraints.NotNull;

import resto.db.DefaultBool;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity (loader = PersistedEntityLoader.class)
public class CostCorrectionSettings extends PersistedEntity {

    // Every instance is built with this same Guid, so all instances share one identity.
    private final static Guid GUID = Guid.named("CostCorrectionSettings");

    public CostCorrectionSettings() {
        super(GUID);
    }

    @Updatable @DefaultBool (true)
    private boolean distributeCostCorrections = true;

    // The empty default keeps the field non-null from the start, as its annotations require.
    @NotNull @Updatable @DefaultString ("") @org.jetbrains.annotations.NotNull
    private String costCorrectionCron = "";


    public boolean isDistributeCostCorrections() {
        return distributeCostCorrections;
    }

    public CostCorrectionSettings setDistributeCostCorrections(boolean distributeCostCorrections) {
        updating();
        this.distributeCostCorrections = distributeCostCorrections;
        update();
        return this;
    }

    @org.jetbrains.annotations.NotNull
    public String getCostCorrectionCron() {
        return costCorrectionCron;
    }

    public CostCorrectionSettings setCostCorrectionCron(@org.jetbrains.annotations.NotNull String costCorrectionCron) {
        updating();
        this.costCorrectionCron = costCorrectionCron;
        update();
        return this;
    }
}
