/*
 * A persisted counteragent transaction, stored with discriminator INC, that records an
 * incentive-program payment to an employee. The public constructor builds it from a
 * CloseSessionEvent. It takes the date from getTransactionDate and posts between the cafe's
 * employee current liabilities and salary expense accounts. It rounds the sum with the money
 * strategy and copies the session, responsible user, auth, event id, department and conception
 * from the event. The comment is a localized text made from the program name and the transaction
 * number.
 */
package resto.back.employees;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.back.sales.CloseSessionEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.hibernate.Property;
import resto.event.RestoEvent;
import resto.front.CafeSetup;
import resto.front.User;
import resto.incentive.IncentiveProgram;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

/**
 * Объект, описывающий оплату по программе вознаграждения
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("INC")
public class IncentivePayment extends CounteragentTransaction {
	public static final Property<IncentiveProgram> INCENTIVE_PROGRAM = new Property<>("program");
	public static final Function<IncentivePayment, IncentiveProgram> FUNCTION_PROGRAM = IncentivePayment::getProgram;
	/**
	 * This function yields a null id when the payment has no employee, rather than failing.
	 */
	public static final Function<IncentivePayment, Guid> FUNCTION_EMPLOYEE = payment -> payment.getEmployee() == null ? null : payment.getEmployee().getId();
	/**
	 * Payments are ordered by the event date inherited from RestoEvent.
	 */
	public static final Comparator<IncentivePayment> PAYMENT_DATE_COMPARATOR = Comparator.comparing(RestoEvent::getDate);

	/**
	 * The program is stored through ReferenceEntityType, and it is required.
	 */
	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	@NotNull
	private IncentiveProgram program;

	/**
	 * The revenue level is optional and defaults to null.
	 */
	@DefaultNull
	@Nullable
	private BigDecimal revenueLevel;

	/**
	 * JPA requires a no-argument constructor for entities.
	 */
	protected IncentivePayment() {
	}

	public IncentivePayment(User employee, CloseSessionEvent sessionEvent,
							@NotNull IncentiveProgram program, @NotNull BigDecimal sum, @Nullable BigDecimal revenueLevel) {
		super(getTransactionDate(sessionEvent.getDate(), program),
				employee, CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities(),
				CafeSetup.getCafe().getAccounts().getSalaryExpense(), null,
				DecimalUtils.MATH_MONEY_STRATEGY.round(sum), TransactionType.INCENTIVE_PAYMENT,
				sessionEvent.getSession(), sessionEvent.getResponsibleUser(), sessionEvent.getAuth(), sessionEvent.getId());
		this.revenueLevel = revenueLevel;
		this.program = program;
		setDepartment(sessionEvent.getDepartment());
		setConception(sessionEvent.getConception());
		// The comment must be built after program is assigned, because createComment reads
		// getProgram.
		this.comment = createComment(this);
	}

	@Nullable
	@Override
	public Set<DepartmentEntity> getAllowedDepartments() {
		// The departments allowed for the payment are exactly the program's departments.
		return getProgram().getDepartments();
	}

	@Override
	public String getDetailsString() {
		// The text is rebuilt on each call, so it shows the number once one is assigned. The
		// stored comment uses "???" if the number was still null at construction.
		return createComment(this);
	}

	private static String createComment(final IncentivePayment payment) {
		String number = payment.getNum() != null ? payment.getNum() : "???";
		return LocalizationUtil.getMessage(RestoServerResources.INCENTIVE_PAYMENT, payment.getProgram().getName(), number);
	}

	@Nullable
	public BigDecimal getRevenueLevel() {
		return revenueLevel;
	}

	public void setRevenueLevel(@Nullable BigDecimal revenueLevel) {
		this.revenueLevel = revenueLevel;
	}

	public User getEmployee() {
		// The employee is the counteragentFrom passed to the super constructor.
		return this.getCounteragentFrom();
	}

	@NotNull
	public IncentiveProgram getProgram() {
		return program;
	}

	/**
	 * Дата транзакции: для помесячных программ - конец месяца даты сессии,
	 * иначе - копия даты сессии.
	 */
	@NotNull
	public static Date getTransactionDate(final Date sessionDate, IncentiveProgram program) {
		// Example: for a monthly program, a session on the 14th gives the last day of that month.
		// Otherwise, the session date goes through DateUtils.copyDateNotNull instead of being
		// returned as is.
		if (program.isRevenueMonthly()) {
			return DateUtils.toEndOfMonth(sessionDate);
		}
		return DateUtils.copyDateNotNull(sessionDate);
	}
}
