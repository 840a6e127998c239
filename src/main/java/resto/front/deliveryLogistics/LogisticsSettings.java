/*
 * Holds the single persisted set of delivery logistics options. These are whether distribution is
 * on, courier load and timing limits, the strategy used when limits are exceeded, printing
 * choices, per-terminal items and users left out of distribution. The entity is cached as a root
 * entity and is always built with the same fixed id, so every instance refers to one record.
 * Getters and setters are plain field access. The two collections are final and handed out
 * directly.
 */
package resto.front.deliveryLogistics;

import com.google.common.collect.Lists;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.User;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class LogisticsSettings extends PersistedEntity {

    /**
     * The id is derived from a fixed name, so the constructor always creates the same logical
     * record rather than a new one.
     */
    private final static Guid LOGISTICS_SETTINGS = Guid.named("LogisticsSettings");

    /**
     * Field initializers repeat the boolean and numeric defaults from the annotations, so a
     * freshly constructed object agrees with one loaded with defaults. For example,
     * maxCourierWeight is 2 either way.
     */
    @Updatable @DefaultBool(false) private boolean isEnabled = false;

    @Updatable @DefaultNumber(2) private int maxCourierWeight = 2;

    @Updatable @DefaultNumber(10) private int orderUnloadingTimeInMinute = 10;

    @Updatable @DefaultNumber(10) private int maximumTimeDelayInMinute = 10;

    /**
     * A newly constructed object starts with OVERBOOKING as its exceeding strategy.
     */
    @Updatable @DefaultNull private Strategy exceedingStrategy = Strategy.OVERBOOKING;

    @Updatable @DefaultBool(true) private boolean printCourierRouteList = true;

    @Updatable @DefaultBool(false) private boolean forbidAutoServicePrintIfNoFreeCouriers = false;

    /**
     * The collections are final and created empty, so they are never null. Callers change them by
     * editing the returned collection in place.
     */
    @NotNull
    @Updatable
    private final Collection<LogisticsSettingsItem> logisticsSettingsItems = Lists.newArrayList();

    @NotNull
    @Updatable
    private final Collection<User> usersExcludedFromDistribution = Lists.newArrayList();

    private boolean usePredictedTime = true;

    @SuppressWarnings("unused")
    public LogisticsSettings() {
        super(LOGISTICS_SETTINGS);
    }

    public int getMaxCourierWeight() {
        return maxCourierWeight;
    }

    @SuppressWarnings("unused")
    public void setMaxCourierWeight(int maxCourierWeight) {
        this.maxCourierWeight = maxCourierWeight;
    }

    public int getOrderUnloadingTimeInMinute() {
        return orderUnloadingTimeInMinute;
    }

    @SuppressWarnings("unused")
    public void setOrderUnloadingTimeInMinute(int orderUnloadingTimeInMinute) {
        this.orderUnloadingTimeInMinute = orderUnloadingTimeInMinute;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    @SuppressWarnings("unused")
    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    public int getMaximumTimeDelayInMinute() {
        return maximumTimeDelayInMinute;
    }

    @SuppressWarnings("unused")
    public void setMaximumTimeDelayInMinute(int maximumTimeDelayInMinute) {
        this.maximumTimeDelayInMinute = maximumTimeDelayInMinute;
    }

    public Strategy getExceedingStrategy() {
        return exceedingStrategy;
    }

    @SuppressWarnings("unused")
    public void setExceedingStrategy(Strategy exceedingStrategy) {
        this.exceedingStrategy = exceedingStrategy;
    }

    public boolean isPrintCourierRouteList() {
        return printCourierRouteList;
    }

    @SuppressWarnings("unused")
    public void setPrintCourierRouteList(boolean printCourierRouteList) {
        this.printCourierRouteList = printCourierRouteList;
    }

    public boolean isForbidAutoServicePrintIfNoFreeCouriers() {
        return forbidAutoServicePrintIfNoFreeCouriers;
    }

    public void setForbidAutoServicePrintIfNoFreeCouriers(boolean forbidAutoServicePrintIfNoFreeCouriers) {
        this.forbidAutoServicePrintIfNoFreeCouriers = forbidAutoServicePrintIfNoFreeCouriers;
    }

    /**
     * Returns the live collection, not a copy, so changes made through it change these settings.
     */
    @NotNull
    @SuppressWarnings("SameReturnValue")
    public Collection<LogisticsSettingsItem> getLogisticsSettingsItems() {
        return logisticsSettingsItems;
    }

    @SuppressWarnings("unused")
    public boolean isUsePredictedTime() {
        return usePredictedTime;
    }

    @SuppressWarnings("unused")
    public void setUsePredictedTime(boolean usePredictedTime) {
        this.usePredictedTime = usePredictedTime;
    }

    /**
     * Also returns the live collection. It is empty until users are added to it.
     */
    @NotNull
    public Collection<User> getUsersExcludedFromDistribution() {
        return usersExcludedFromDistribution;
    }
}
