/*
 * Key of a profit-and-loss balance row: the report date, department and conception it belongs to.
 * A part the selection is not grouped by is null. Equal when all three parts are equal. The date
 * can be moved afterwards to the one shown in the report.
 */
package resto.back.accounting.dao.pnl;

import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.db.DataClass;

@DataClass
public class DateDepartmentConceptionStructure {

    @Nullable
    private Date date;
    @Nullable
    private final DepartmentEntity department;
    @Nullable
    private final Conception conception;

    /**
     * Для десериализации.
     */
    protected DateDepartmentConceptionStructure() {
        this(null, null, null);
    }

    public DateDepartmentConceptionStructure(@Nullable Date date, @Nullable DepartmentEntity department, @Nullable Conception conception) {
        this.date = date;
        this.department = department;
        this.conception = conception;
    }

    @Nullable
    public Date getDate() {
        return date;
    }

    public void setDate(@Nullable Date date) {
        this.date = date;
    }

    @Nullable
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Nullable
    public Conception getConception() {
        return conception;
    }

    /**
     * True when the row has no conception, or the predefined "no conception" one.
     */
    public boolean isConceptionEmpty() {
        return Conception.PREDICATE_IS_NO_CONCEPTION.apply(conception);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DateDepartmentConceptionStructure that = (DateDepartmentConceptionStructure) o;
        return Objects.equals(date, that.date)
                && Objects.equals(department, that.department)
                && Objects.equals(conception, that.conception);
    }

    @Override
    public int hashCode() {
        return Objects.hash(date, department, conception);
    }

    @Override
    public String toString() {
        return "(" + date + ", " + department + ", " + conception + ")";
    }
}
