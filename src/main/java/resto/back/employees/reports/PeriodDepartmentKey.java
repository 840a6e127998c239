/*
 * Key combining a period with a department name. COMPARATOR orders keys by start date, then end
 * date, then department name using natural ordering, so a null in a compared field throws once the
 * comparison reaches it.
 */
package resto.back.employees.reports;

import java.time.LocalDate;
import java.util.Comparator;

/**
 * Ключ вида [период, отдел].
 */
public class PeriodDepartmentKey {

	public static final Comparator<PeriodDepartmentKey> COMPARATOR = Comparator.comparing(PeriodDepartmentKey::getDateFrom)
			.thenComparing(PeriodDepartmentKey::getDateTo)
			.thenComparing(PeriodDepartmentKey::getDepartmentName);

	private LocalDate dateFrom;
	private LocalDate dateTo;
	private String departmentName;

	public PeriodDepartmentKey(LocalDate dateFrom, LocalDate dateTo, String departmentName) {
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
		this.departmentName = departmentName;
	}

	public LocalDate getDateFrom() {
		return dateFrom;
	}

	public LocalDate getDateTo() {
		return dateTo;
	}

	public String getDepartmentName() {
		return departmentName;
	}
}
