/*
 * Holds six order alert kinds, each a show flag paired with a numeric threshold: time since
 * opening, large total sum, long precheque, cooking delay, serving delay and unattended time. All
 * flags start off and each threshold starts at its annotated default, so a fresh object shows no
 * alerts. Accessors read and write the fields one to one, but their names follow a different
 * scheme from the fields. equals and hashCode compare all twelve values.
 */
package resto.config;

import java.util.Objects;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.Updatable;

@DataClassEntityField
public class OrderAlertSettings {

    @DefaultBool(false)
    @Updatable
    private boolean timeSinceOpeningShow = false;

    @DefaultNumber(180)
    @Updatable
    private int timeSinceOpeningThresholdMinutes = 180;

    @DefaultBool(false)
    @Updatable
    private boolean largeTotalSumShow = false;

    @DefaultNumber(2000)
    @Updatable
    private int largeTotalSumThreshold = 2000;

    @DefaultBool(false)
    @Updatable
    private boolean longPrechequeShow = false;

    @DefaultNumber(20)
    @Updatable
    private int longPrechequeThresholdMinutes = 20;

    @DefaultBool(false)
    @Updatable
    private boolean cookingDelayShow = false;

    @DefaultNumber(10)
    @Updatable
    private int cookingDelayThresholdMinutes = 10;

    @DefaultBool(false)
    @Updatable
    private boolean servingDelayShow = false;

    @DefaultNumber(10)
    @Updatable
    private int servingDelayThresholdMinutes = 10;

    @DefaultBool(false)
    @Updatable
    private boolean unattendedTimeShow = false;

    @DefaultNumber(30)
    @Updatable
    private int unattendedTimeThresholdMinutes = 30;

    /**
     * This protected no-argument constructor is the only one, so every instance starts from the
     * field initializers and is changed only through the setters.
     */
    @ConstructorWithoutArgs
    protected OrderAlertSettings() { }

    public boolean timeSinceOpeningShow() {
        return timeSinceOpeningShow;
    }
    /**
     * Writes timeSinceOpeningShow, which is read back by timeSinceOpeningShow(); the
     * ProblemsWithOrderTime accessors below belong to the same opening-time alert.
     */
    public void setShowProblemsWithOrderTime(boolean showProblemsWithOrderTime) {
        this.timeSinceOpeningShow = showProblemsWithOrderTime;
    }
    public int getProblemsWithOrderTimeStartFromMinutes() {
        return timeSinceOpeningThresholdMinutes;
    }
    /**
     * Like every threshold setter here, this stores any int as given, with no check for zero or
     * negative values.
     */
    public void setProblemsWithOrderTimeStartFromMinutes(int problemsWithOrderTimeStartFromMinutes) {
        this.timeSinceOpeningThresholdMinutes = problemsWithOrderTimeStartFromMinutes;
    }
    /**
     * The OrderSum accessors map to largeTotalSumShow and largeTotalSumThreshold. The threshold
     * defaults to 2000 and is an int, so it cannot hold a fractional amount.
     */
    public boolean showProblemsWithOrderSum() {
        return largeTotalSumShow;
    }
    public void setShowProblemsWithOrderSum(boolean showProblemsWithOrderSum) {
        this.largeTotalSumShow = showProblemsWithOrderSum;
    }
    public int getProblemsWithOrderSumStartFromCurrency() {
        return largeTotalSumThreshold;
    }
    public void setProblemsWithOrderSumStartFromCurrency(int problemsWithOrderSumStartFromCurrency) {
        this.largeTotalSumThreshold = problemsWithOrderSumStartFromCurrency;
    }
    /**
     * The precheque accessors map to longPrechequeShow and longPrechequeThresholdMinutes, default
     * 20 minutes.
     */
    public boolean showProblemsWithOrderInPrechequeTime() {
        return longPrechequeShow;
    }
    public void setShowProblemsWithOrderInPrechequeTime(boolean showProblemsWithOrderInPrechequeTime) {
        this.longPrechequeShow = showProblemsWithOrderInPrechequeTime;
    }
    public int getProblemsWithOrderInPrechequeTimeStartFromMinutes() {
        return longPrechequeThresholdMinutes;
    }
    public void setProblemsWithOrderInPrechequeTimeStartFromMinutes(int problemsWithOrderInPrechequeTimeStartFromMinutes) {
        this.longPrechequeThresholdMinutes = problemsWithOrderInPrechequeTimeStartFromMinutes;
    }
    /**
     * The CookingTime accessors map to cookingDelayShow and cookingDelayThresholdMinutes, default
     * 10 minutes.
     */
    public boolean showProblemsWithOrderCookingTime() {
        return cookingDelayShow;
    }
    public void setShowProblemsWithOrderCookingTime(boolean showProblemsWithOrderCookingTime) {
        this.cookingDelayShow = showProblemsWithOrderCookingTime;
    }
    public int getProblemsWithOrderCookingTimeStartFromMinutes() {
        return cookingDelayThresholdMinutes;
    }
    public void setProblemsWithOrderCookingTimeStartFromMinutes(int problemsWithOrderCookingTimeStartFromMinutes) {
        this.cookingDelayThresholdMinutes = problemsWithOrderCookingTimeStartFromMinutes;
    }
    /**
     * The ServeTime accessors map to servingDelayShow and servingDelayThresholdMinutes, also
     * default 10 minutes.
     */
    public boolean showProblemsWithOrderServeTime() {
        return servingDelayShow;
    }
    public void setShowProblemsWithOrderServeTime(boolean showProblemsWithOrderServeTime) {
        this.servingDelayShow = showProblemsWithOrderServeTime;
    }
    public int getProblemsWithOrderServeTimeStartFromMinutes() {
        return servingDelayThresholdMinutes;
    }
    public void setProblemsWithOrderServeTimeStartFromMinutes(int problemsWithOrderServeTimeStartFromMinutes) {
        this.servingDelayThresholdMinutes = problemsWithOrderServeTimeStartFromMinutes;
    }
    /**
     * The WaiterLeftTable accessors map to unattendedTimeShow and unattendedTimeThresholdMinutes,
     * default 30 minutes.
     */
    public boolean showProblemsWithWaiterLeftTableTime() {
        return unattendedTimeShow;
    }
    public void setShowProblemsWithWaiterLeftTableTime(boolean showProblemsWithWaiterLeftTableTime) {
        this.unattendedTimeShow = showProblemsWithWaiterLeftTableTime;
    }
    public int getProblemsWithWaiterLeftTableTimeStartFromMinutes() {
        return unattendedTimeThresholdMinutes;
    }
    /**
     * Writes unattendedTimeThresholdMinutes; callers must match this exact spelling, including the
     * lowercase p after set.
     */
    public void setproblemsWithWaiterLeftTableTimeStartFromMinutes(int problemsWithWaiterLeftTableTimeStartFromMinutes) {
        this.unattendedTimeThresholdMinutes = problemsWithWaiterLeftTableTimeStartFromMinutes;
    }

    /**
     * Value equality over all twelve fields. Because the check uses instanceof, a subclass
     * instance with the same values compares equal to a base instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OrderAlertSettings)) return false;
        OrderAlertSettings that = (OrderAlertSettings) o;
        // Objects.equals boxes each primitive before comparing, so this acts like == on each
        // field. For example, two instances left at their defaults are equal.
        return Objects.equals(timeSinceOpeningShow, that.timeSinceOpeningShow) && Objects.equals(timeSinceOpeningThresholdMinutes, that.timeSinceOpeningThresholdMinutes) && Objects.equals(largeTotalSumShow, that.largeTotalSumShow) && Objects.equals(largeTotalSumThreshold, that.largeTotalSumThreshold) && Objects.equals(longPrechequeShow, that.longPrechequeShow) && Objects.equals(longPrechequeThresholdMinutes, that.longPrechequeThresholdMinutes) && Objects.equals(cookingDelayShow, that.cookingDelayShow) && Objects.equals(cookingDelayThresholdMinutes, that.cookingDelayThresholdMinutes) && Objects.equals(servingDelayShow, that.servingDelayShow) && Objects.equals(servingDelayThresholdMinutes, that.servingDelayThresholdMinutes) && Objects.equals(unattendedTimeShow, that.unattendedTimeShow) && Objects.equals(unattendedTimeThresholdMinutes, that.unattendedTimeThresholdMinutes);
    }

    /**
     * Hashes the same twelve fields as equals, so equal objects always hash alike. A new field
     * must be added to both methods, or hash-based lookups will miss.
     */
    @Override
    public int hashCode() {
        return Objects.hash(timeSinceOpeningShow, timeSinceOpeningThresholdMinutes, largeTotalSumShow, largeTotalSumThreshold, longPrechequeShow, longPrechequeThresholdMinutes, cookingDelayShow, cookingDelayThresholdMinutes, servingDelayShow, servingDelayThresholdMinutes, unattendedTimeShow, unattendedTimeThresholdMinutes);
    }
}
