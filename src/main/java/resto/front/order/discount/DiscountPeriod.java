/*
 * A named, persisted schedule of time periods that discount types can refer to. It also carries
 * the identifiers used to replicate it between franchise nodes. The schedule list is created once
 * and never replaced: the constructor and setPeriods refill it in place. getPeriods hands out that
 * same live list, so a caller that changes it changes the entity. The legacy original-id accessors
 * keep no state.
 */
package resto.front.order.discount;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.utils.time.PeriodScheduleItem;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class DiscountPeriod extends LocalizableNamePersistedEntity
    implements FranchiseReplicatableEntity
{
    // расписание
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<PeriodScheduleItem> periods = Lists.newArrayList();
    
    // Идентификатор сущности на сателлитной сети
    @Nullable @DefaultNull
    private Guid franchiseUniqueId;

    // Идентификатор сущности на мастер-ноде
    @Nullable @DefaultNull
    private Guid franchiseMasterId;

    @ConstructorWithoutArgs(publicInSharp = true)
    public DiscountPeriod() {
    }

    public DiscountPeriod(@org.jetbrains.annotations.NotNull Guid id,
                          @org.jetbrains.annotations.NotNull String name,
                          @org.jetbrains.annotations.NotNull Collection<PeriodScheduleItem> periods) {
        super(id, name);
        this.periods.clear();
        this.periods.addAll(periods);
    }

    @org.jetbrains.annotations.NotNull
    public List<PeriodScheduleItem> getPeriods() {
        return periods;
    }

    /**
     * Clears and then copies, so the argument must not be the list returned by getPeriods, because
     * clearing first would leave that list empty. A null collection fails in addAll with a
     * NullPointerException.
     */
    public void setPeriods(@org.jetbrains.annotations.NotNull Collection<PeriodScheduleItem> periods) {
        this.periods.clear();
        this.periods.addAll(periods);
    }
    
    /*
     * Franchise
     */

    @Deprecated
    @Nullable
    @Override
    public Guid getFranchiseOriginalId() {
        // Always null, and the setter below discards its argument, so no original id is ever kept.
        return null;
    }

    @Deprecated
    @Override
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
    }

    @Nullable
    @Override
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        this.franchiseUniqueId = franchiseUniqueId;
    }

    @Nullable
    @Override
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }

    @Override
    public String toStringOverride() {
        // The default entity text followed by the schedule list's own string form.
        return String.format("%s %s", defaultToString(), periods);
    }
}
