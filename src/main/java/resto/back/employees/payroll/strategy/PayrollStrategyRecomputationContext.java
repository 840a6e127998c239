/*
 * State shared by the payroll strategies during one recomputation of an employee: the attendance
 * being unprocessed (deleted or reopened), which the strategies leave out, and the pairs of
 * strategy and pay terms already processed, so penalties are charged once per pair.
 */
package resto.back.employees.payroll.strategy;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.payroll.PayrollCalculationInfo;
import resto.utils.Pair;

public class PayrollStrategyRecomputationContext {

    @Nullable
    private final EmployeeAttendanceEntry attendanceBeingUnprocessed;

    @NotNull
    private final Set<Pair<PayrollStrategy, PayrollCalculationInfo>> processedStrategies = new HashSet<>();

    public PayrollStrategyRecomputationContext() {
        this(null);
    }

    public PayrollStrategyRecomputationContext(@Nullable EmployeeAttendanceEntry attendanceBeingUnprocessed) {
        this.attendanceBeingUnprocessed = attendanceBeingUnprocessed;
    }

    /**
     * Явка, которая исключается из расчета.
     */
    @Nullable
    public EmployeeAttendanceEntry getAttendanceBeingUnprocessed() {
        return attendanceBeingUnprocessed;
    }

    public void addProcessedStrategy(@NotNull Pair<PayrollStrategy, PayrollCalculationInfo> strategy) {
        processedStrategies.add(strategy);
    }

    public boolean hasStrategyBeenProcessed(@NotNull Pair<PayrollStrategy, PayrollCalculationInfo> strategy) {
        return processedStrategies.contains(strategy);
    }
}
