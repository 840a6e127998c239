/*
 * Stores, for one schedule item id, a map from penalty or bonus type to an amount. addOverride,
 * remove, clear and setScheduleItemId each wrap their change in updating() and update(). isEmpty
 * reports whether any entry remains.
 */
package resto.back.employees;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PenaltyOverride extends PersistedEntity {

    @Updatable
    @NotNull
    private Guid scheduleItemId;

    /**
     * Returns the live map itself, so changes made through it bypass updating() and update().
     */
    public Map<PenaltyOrBonusType, BigDecimal> getPenaltyMap() {
        return penaltyMap;
    }

    @Updatable
    private final Map<PenaltyOrBonusType, BigDecimal> penaltyMap = Maps.newHashMap();

    public PenaltyOverride() {

    }

    public PenaltyOverride(Guid id) {
        super(id);
    }

    public void addOverride(PenaltyOrBonusType type, BigDecimal penalty) {
        updating();
        penaltyMap.put(type, penalty);
        update();
    }

    public void clear() {
        updating();
        penaltyMap.clear();
        update();
    }

    @NotNull
    public Guid getScheduleItemId() {
        return scheduleItemId;
    }

    public void setScheduleItemId(@NotNull Guid scheduleItemId) {
        updating();
        this.scheduleItemId = scheduleItemId;
        update();
    }

    public void remove(PenaltyOrBonusType penaltyOrBonusType) {
        updating();
        penaltyMap.remove(penaltyOrBonusType);
        update();
    }

    public boolean isEmpty() {
        return penaltyMap.isEmpty();
    }
}
