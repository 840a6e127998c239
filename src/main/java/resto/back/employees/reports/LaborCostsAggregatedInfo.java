/*
 * Holds the output of the labor cost report: payment strategies, schedule items, profit and labor
 * cost per date, and two totals for the stretch from the month start to the range start. Callers
 * fill it through the add and inc methods, which accumulate into the fields. Only the per-employee
 * labor costs are exposed by a getter.
 */
package resto.back.employees.reports;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.PaymentStrategy;
import resto.back.reports.BusinessDateSettings;
import resto.db.DataClass;
import resto.front.User;
import resto.utils.DateInfo;
import resto.utils.collect.AmountMap;

@DataClass
public class LaborCostsAggregatedInfo {

    /** Payment strategies */
    @org.jetbrains.annotations.NotNull
    @NotNull
    private List<PaymentStrategy> userPaymentStrategies = Lists.newArrayList();

    /** Schedule items */
	@org.jetbrains.annotations.NotNull
    @NotNull
    private List<EmployeeScheduleItem> schedules = Lists.newArrayList();

    /** Profit from the beginning of the month until beginning of the interval */
	@org.jetbrains.annotations.NotNull
    @NotNull
    private BigDecimal profitFromMonthStart = BigDecimal.ZERO;

    /** Accrued labor cost from the beginning of the month until beginning of the interval **/
	@org.jetbrains.annotations.NotNull
    @NotNull
    private BigDecimal laborCostFromMonthStart = BigDecimal.ZERO;

    /**
     * Profit in the interval by dates
     */
    private Map<DateInfo, BigDecimal> profitByDate = Maps.newHashMap();

    /** Labor costs by employee and date */
    @org.jetbrains.annotations.NotNull
    @NotNull
    private Map<User, Map<DateInfo, BigDecimal>> laborCosts = Maps.newHashMap();

	/**
	 * Marked Transient, so it is not part of the persisted data; the protected no-argument
	 * constructor leaves it null.
	 */
	@Transient
	private BusinessDateSettings bizDateSettings;

	protected LaborCostsAggregatedInfo() {}

	public LaborCostsAggregatedInfo(BusinessDateSettings bizDateSettings) {
		this.bizDateSettings = bizDateSettings;
	}

    public void incProfitFromMonthStart(BigDecimal profit) {
        profitFromMonthStart = profitFromMonthStart.add(profit);
    }

    /**
     * putAll replaces the amount for a date already present instead of adding to it, so callers
     * should pass all income in one map.
     */
    public void addToProfit(AmountMap<DateInfo, BigDecimal> incomeByDate) {
        profitByDate.putAll(incomeByDate.getAmounts());
    }

    /**
     * The list is an ArrayList, so this always returns true, and the same strategy can be added
     * twice.
     */
    public boolean addPaymentStrategy(PaymentStrategy paymentStrategy) {
        return userPaymentStrategies.add(paymentStrategy);
    }

    public boolean addScheduleItems(Collection<EmployeeScheduleItem> scheduleItems) {
        return schedules.addAll(scheduleItems);
    }

    /**
     * The item's whole payment is booked on the date the item starts.
     */
    public void incLaborCostFor(EmployeeScheduleItem scheduleItem, BigDecimal laborCostInc) {
        incLaborCostFor(scheduleItem.getEmployee(),
                scheduleItem.getDateFrom(), laborCostInc);
    }

    /**
     * Creates the employee's map on first use and puts it back every time, which is what stores a
     * newly created map. Dates are keyed by DateInfo.of, so several amounts on one date add up.
     */
    public void incLaborCostFor(User employee, Date date, BigDecimal laborCostInc) {
        Map<DateInfo, BigDecimal> employeeLaborCostsByDates = laborCosts.get(employee);
        if (employeeLaborCostsByDates == null) {
            employeeLaborCostsByDates = Maps.newHashMap();
        }

        DateInfo bizDateInfo = DateInfo.of(date);
        BigDecimal laborCost = employeeLaborCostsByDates.get(bizDateInfo);
        laborCost = laborCost == null ?
                laborCostInc:
                laborCost.add(laborCostInc);
        employeeLaborCostsByDates.put(bizDateInfo, laborCost);
        laborCosts.put(employee, employeeLaborCostsByDates);
    }

    public void incLaborCostFromMonthStart(BigDecimal cost) {
        laborCostFromMonthStart = laborCostFromMonthStart.add(cost);
    }

    /**
     * Only the outer map is copied; the inner per-date maps are the live ones held here.
     */
    public ImmutableMap<User, Map<DateInfo, BigDecimal>> getLaborCosts() {
        return ImmutableMap.copyOf(laborCosts);
    }
}
