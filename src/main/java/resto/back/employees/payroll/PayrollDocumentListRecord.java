/*
 * Holds one list row for a payroll document: its period, its department and five money totals. The
 * add method folds a PayrollItem's amounts into the running totals.
 */
package resto.back.employees.payroll;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import resto.back.documents.AbstractDocumentListRecord;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.utils.DateInterval;

@DataClass
public class PayrollDocumentListRecord extends AbstractDocumentListRecord {

	@NotNull
	@org.jetbrains.annotations.NotNull
	private DateInterval dateInterval;

	@NotNull
	@org.jetbrains.annotations.NotNull
	private DepartmentEntity department;

	@DefaultNumber(0)
	@org.jetbrains.annotations.NotNull
	private BigDecimal initialBalance = BigDecimal.ZERO;

	@DefaultNumber(0)
	@org.jetbrains.annotations.NotNull
	private BigDecimal earnings = BigDecimal.ZERO;

	@DefaultNumber(0)
	@org.jetbrains.annotations.NotNull
	private BigDecimal retained = BigDecimal.ZERO;

	@DefaultNumber(0)
	@org.jetbrains.annotations.NotNull
	private BigDecimal payed = BigDecimal.ZERO;

	@DefaultNumber(0)
	@org.jetbrains.annotations.NotNull
	private BigDecimal finalBalance = BigDecimal.ZERO;

	@org.jetbrains.annotations.NotNull
	public DepartmentEntity getDepartment() {
		return department;
	}

	public void setDepartment(@org.jetbrains.annotations.NotNull DepartmentEntity department) {
		this.department = department;
	}

	@org.jetbrains.annotations.NotNull
	public BigDecimal getInitialBalance() {
		return initialBalance;
	}

	public void setInitialBalance(@org.jetbrains.annotations.NotNull BigDecimal initialBalance) {
		this.initialBalance = initialBalance;
	}

	@org.jetbrains.annotations.NotNull
	public BigDecimal getEarnings() {
		return earnings;
	}

	public void setEarnings(@org.jetbrains.annotations.NotNull BigDecimal earnings) {
		this.earnings = earnings;
	}

	@org.jetbrains.annotations.NotNull
	public BigDecimal getRetained() {
		return retained;
	}

	public void setRetained(@org.jetbrains.annotations.NotNull BigDecimal retained) {
		this.retained = retained;
	}

	@org.jetbrains.annotations.NotNull
	public BigDecimal getPayed() {
		return payed;
	}

	public void setPayed(@org.jetbrains.annotations.NotNull BigDecimal payed) {
		this.payed = payed;
	}

	@org.jetbrains.annotations.NotNull
	public BigDecimal getFinalBalance() {
		return finalBalance;
	}

	public void setFinalBalance(@org.jetbrains.annotations.NotNull BigDecimal finalBalance) {
		this.finalBalance = finalBalance;
	}

	@org.jetbrains.annotations.NotNull
	public DateInterval getDateInterval() {
		return dateInterval;
	}

	public void setDateInterval(@org.jetbrains.annotations.NotNull DateInterval dateInterval) {
		this.dateInterval = dateInterval;
	}

	/**
	 * Each call adds the item's amounts to the matching totals. The final balance column
	 * accumulates the item's liabilities, since PayrollItem has no final balance getter of its
	 * own. For example, two items with liabilities 100 and 50 leave a final balance of 150.
	 */
	public void add(PayrollItem item) {
		setInitialBalance(getInitialBalance().add(item.getInitialBalance()));
		setEarnings(getEarnings().add(item.getEarnings()));
		setRetained(getRetained().add(item.getRetained()));
		setPayed(getPayed().add(item.getPayed()));
		setFinalBalance(getFinalBalance().add(item.getLiabilities()));
	}
}
