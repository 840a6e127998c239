/*
 * Converts between a PaymentStrategy, which holds a main role plus specification items over one
 * date range, and flat per-role records, and converts them back. extractFrom splits one strategy
 * into a record for the main role and one record per specification item, and all of them share the
 * strategy's department, employee and dates. buildPaymentStrategies takes records whose ranges may
 * differ and cuts the timeline at every distinct start and end date. It builds one strategy per
 * slice from the records active at that slice's start through buildPaymentStrategy, then merge
 * joins neighbouring slices that differ only in their dates.
 */
package resto.back.employees.payroll;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.employees.PaymentStrategy;
import resto.back.employees.PaymentStrategySpecificationItem;
import resto.back.employees.PaymentTable;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.front.Role;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

/**
 * One role's pay terms for one employee over a date range, treated as half-open (from inclusive,
 * to exclusive) when slices are matched.
 */
public class PayrollCalculationInfoImpl implements PayrollCalculationInfo {

	private BigDecimal paymentPerHour;
	private BigDecimal steadySalary;
	private DepartmentEntity salaryDepartment;
	private User employee;
	@Nullable
	private Role role;
	private RoleScheduleType scheduleType;
	private Date dateFrom;
	private Date dateTo;

	public PayrollCalculationInfoImpl(@NotNull BigDecimal paymentPerHour, @NotNull BigDecimal steadySalary,
	                                  @Nullable DepartmentEntity salaryDepartment, @NotNull User employee, @Nullable Role role,
	                                  RoleScheduleType scheduleType, @NotNull Date dateFrom, @NotNull Date dateTo) {
		this.paymentPerHour = paymentPerHour;
		this.steadySalary = steadySalary;
		this.salaryDepartment = salaryDepartment;
		this.employee = employee;
		this.scheduleType = scheduleType;
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
		this.role = role;
	}

	/**
	 * The result always has at least one element, and the main-role record is always first;
	 * specification items follow in the order their list returns them.
	 */
	public static List<PayrollCalculationInfo> extractFrom(@NotNull PaymentStrategy paymentStrategy) {
		PayrollCalculationInfoImpl mainRolePayrollCalculationInfo = new PayrollCalculationInfoImpl(
				paymentStrategy.getPaymentPerHour(),
				paymentStrategy.getSteadySalary(),
				paymentStrategy.getSalaryDepartment(),
				paymentStrategy.getEmployee(),
				paymentStrategy.getRole(),
				paymentStrategy.getScheduleType(),
				paymentStrategy.getDateFrom(),
				paymentStrategy.getDateTo());

		return Stream.concat(
				Arrays.asList(mainRolePayrollCalculationInfo).stream(),
				paymentStrategy.getSpecification().getItems().stream()
						.map(item -> new PayrollCalculationInfoImpl(
								item.getPaymentPerHour(),
								item.getSteadySalary(),
								paymentStrategy.getSalaryDepartment(),
								paymentStrategy.getEmployee(),
								item.getRole(),
								item.getScheduleType(),
								paymentStrategy.getDateFrom(),
								paymentStrategy.getDateTo())))
				.collect(Collectors.toList());
	}

	/**
	 * For example, record A over days 1 to 20 and record B over days 10 to 30 give the cut points
	 * 1, 10, 20 and 30. The slices are [1,10) with A, [10,20) with A and B, and [20,30) with B. A
	 * slice inside a gap between records matches nothing, and buildPaymentStrategy then throws on
	 * the empty list.
	 */
	@NotNull
	public static List<PaymentStrategy> buildPaymentStrategies(@NotNull Collection<PayrollCalculationInfo> payrollCalculationInfos) {
		if (payrollCalculationInfos.isEmpty()) {
			return new ArrayList<PaymentStrategy>(0);
		}

		// The TreeSet removes duplicate dates and sorts them ascending, so n distinct dates give
		// n-1 consecutive slices; if every record has equal from and to dates there is one date
		// and the result is empty.
		TreeSet<Date> datesSet = new TreeSet<Date>();
		datesSet.addAll(payrollCalculationInfos.stream().map(pci -> pci.getDateFrom()).collect(Collectors.toList()));
		datesSet.addAll(payrollCalculationInfos.stream().map(pci -> pci.getDateTo()).collect(Collectors.toList()));

		List<Date> dates = Lists.newArrayList(datesSet);

		List<PaymentStrategy> paymentStrategies = new ArrayList<PaymentStrategy>();
		for (int i = 0; i < dates.size() - 1; i++) {
			Date dateFrom = dates.get(i);
			Date dateTo = dates.get(i + 1);

			// A record is active when the slice start lies in its half-open range; testing only
			// the start is enough because no cut point falls strictly inside a slice.
			List<PayrollCalculationInfo> infosOnInterval = payrollCalculationInfos.stream()
					.filter(info -> DateUtils.isAfterOrEqual(dateFrom, info.getDateFrom()) && dateFrom.before(info.getDateTo()))
					.collect(Collectors.toList());

			paymentStrategies.add(buildPaymentStrategy(infosOnInterval, dateFrom, dateTo, null));
		}

		paymentStrategies = merge(paymentStrategies);

		return paymentStrategies;
	}

	/**
	 * Neighbours in sorted order that PaymentStrategy.areEqualExceptDates reports as equal
	 * collapse into the first one of the run, whose dateTo is set in place, so the input strategy
	 * objects are changed. For example, slices [1,10), [10,20) and [20,30), where only the last
	 * differs, give [1,20) and [20,30).
	 */
	public static List<PaymentStrategy> merge(List<PaymentStrategy> strategiesToMerge) {
		if (strategiesToMerge.isEmpty()) {
			return strategiesToMerge;
		}

		// Strategies are compared by employee alone, so mixing employees is rejected before any
		// merging starts.
		if (strategiesToMerge.stream().map(paymentStrategy -> paymentStrategy.getEmployee()).distinct().count() != 1) {
			throw RestoException.format("Expected one and only one employee in all the payment strategies.");
		}

		List<PaymentStrategy> result = new ArrayList<PaymentStrategy>();

		// sort by date from, then by date to
		strategiesToMerge = strategiesToMerge.stream().sorted((ps1, ps2) -> {
			int comparisonResult = ps1.getDateFrom().compareTo(ps2.getDateFrom());
			if (comparisonResult == 0) {
				comparisonResult = ps1.getDateTo().compareTo(ps2.getDateTo());
			}
			return comparisonResult;
		}).collect(Collectors.toList());

		for (int i = 0; i < strategiesToMerge.size(); i++) {
			PaymentStrategy currentStrategy = strategiesToMerge.get(i);
			result.add(currentStrategy);

			// The inner loop moves the shared index forward over each absorbed strategy; on break
			// the outer i++ lands on the first strategy that differs, and that strategy starts a
			// new run.
			for (; i < strategiesToMerge.size() - 1; i++) {
				PaymentStrategy nextStrategy = strategiesToMerge.get(i + 1);
				if (PaymentStrategy.areEqualExceptDates(currentStrategy, nextStrategy)) {
					currentStrategy.setDateTo(nextStrategy.getDateTo());
				} else {
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Reverses extractFrom for one slice: the record whose role equals the main role supplies the
	 * strategy's own pay fields, and every other record becomes a specification item.
	 */
	@NotNull
	public static PaymentStrategy buildPaymentStrategy(@NotNull List<PayrollCalculationInfo> payrollCalculationInfos, Date dateFrom, Date dateTo, @Nullable Role effectiveMainRole) {
		if (payrollCalculationInfos.isEmpty()) {
			throw RestoException.format("The source payroll calculation infos' collection cannot be empty!");
		}

		// A null department counts as one distinct value, so records that all lack a department
		// pass this check.
		Set<DepartmentEntity> salaryDepartments = payrollCalculationInfos.stream().map(PayrollCalculationInfo::getSalaryDepartment).collect(Collectors.toSet());
		if (salaryDepartments.size() != 1) {
			throw RestoException.format("In order to build a payment strategy from several payroll calculation infos, all of them must have the same salary department. On the contrary, the departments provided were: %s", salaryDepartments);
		}
		DepartmentEntity salaryDepartment = salaryDepartments.iterator().next();

		PayrollCalculationInfo firstCalcInfo = payrollCalculationInfos.get(0);

		PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
		// When no main role is passed in, it is looked up for the first record's employee at the
		// slice's dateFrom.
		Role mainRole = effectiveMainRole == null
				? paymentTable.getEffectiveMainRole(firstCalcInfo.getEmployee(), dateFrom)
				: effectiveMainRole;

		// Objects.equals lets a record with a null role match when the main role is also null.
		List<PayrollCalculationInfo> mainRoleCalcInfos = payrollCalculationInfos.stream().filter(pci -> Objects.equals(pci.getRole(), mainRole)).collect(Collectors.toList());

		PayrollCalculationInfo mainRoleCalcInfo = null;
		if (mainRoleCalcInfos.size() > 1) {
			throw RestoException.format("Found more than one payroll calculation info for the main role %s.", mainRole);
		} else if (!mainRoleCalcInfos.isEmpty()) {
			mainRoleCalcInfo = mainRoleCalcInfos.get(0);
		}

		// With no record for the main role, the pay per hour and the steady salary default to zero
		// and the schedule type is taken from the role itself.
		PaymentStrategy paymentStrategy = new PaymentStrategy(firstCalcInfo.getEmployee(), dateFrom, dateTo,
				mainRoleCalcInfo == null ? BigDecimal.ZERO : mainRoleCalcInfo.getPaymentPerHour(),
				mainRoleCalcInfo == null ? mainRole.getScheduleType() : mainRoleCalcInfo.getScheduleType());
		paymentStrategy.setSalaryDepartment(salaryDepartment);
		paymentStrategy.setSteadySalary(mainRoleCalcInfo == null ? BigDecimal.ZERO : mainRoleCalcInfo.getSteadySalary());
		paymentStrategy.getSpecification().setMainRole(mainRole);

		// Records for the same non-main role are not combined; each one becomes its own
		// specification item.
		for (PayrollCalculationInfo calcInfo : payrollCalculationInfos) {
			Role role = calcInfo.getRole();
			if (Objects.equals(role, mainRole)) {
				continue;
			}

			PaymentStrategySpecificationItem item = new PaymentStrategySpecificationItem(
					role,
					calcInfo.getScheduleType(),
					calcInfo.getPaymentPerHour(),
					calcInfo.getSteadySalary());

			paymentStrategy.getSpecification().getItems().add(item);
		}

		return paymentStrategy;
	}

	@Override
	public BigDecimal getPaymentPerHour() {
		return paymentPerHour;
	}

	@Override
	public BigDecimal getSteadySalary() {
		return steadySalary;
	}

	@Override
	public DepartmentEntity getSalaryDepartment() {
		return salaryDepartment;
	}

	@Override
	public void setSalaryDepartment(@Nullable DepartmentEntity salaryDepartment) {
		this.salaryDepartment = salaryDepartment;
	}

	@Override
	public User getEmployee() {
		return employee;
	}

	@Nullable
	@Override
	public Role getRole() {
		return role;
	}

	@Override
	public void setRole(Role role) {
		this.role = role;
	}

	@Override
	public RoleScheduleType getScheduleType() {
		return scheduleType;
	}

	@Override
	public void setScheduleType(RoleScheduleType scheduleType) {
		this.scheduleType = scheduleType;
	}

	@Override
	public Date getDateFrom() {
		return dateFrom;
	}

	@Override
	public void setDateFrom(Date dateFrom) {
		// The setters pass dates through DateUtils.copyDateNotNull, while the constructor stores
		// the given Date objects as they are.
		this.dateFrom = DateUtils.copyDateNotNull(dateFrom);
	}

	@Override
	public Date getDateTo() {
		return dateTo;
	}

	@Override
	public void setDateTo(Date dateTo) {
		this.dateTo = DateUtils.copyDateNotNull(dateTo);
	}

	/**
	 * Decimal fields are compared through DecimalUtils instead of BigDecimal.equals, and hashCode
	 * hashes them through DecimalUtils as well, so the two methods stay consistent with each
	 * other.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		PayrollCalculationInfoImpl that = (PayrollCalculationInfoImpl) o;
		return DecimalUtils.areEqual(paymentPerHour, that.paymentPerHour) &&
				DecimalUtils.areEqual(steadySalary, that.steadySalary) &&
				Objects.equals(salaryDepartment, that.salaryDepartment) &&
				Objects.equals(employee, that.employee) &&
				Objects.equals(role, that.role) &&
				scheduleType == that.scheduleType &&
				Objects.equals(dateFrom, that.dateFrom) &&
				Objects.equals(dateTo, that.dateTo);
	}

	@Override
	public int hashCode() {
		return Objects.hash(DecimalUtils.hashCode(paymentPerHour), DecimalUtils.hashCode(steadySalary), salaryDepartment, employee, role, scheduleType, dateFrom, dateTo);
	}
}
