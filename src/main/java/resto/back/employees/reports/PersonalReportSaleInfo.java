/*
 * Carries one sale for the personal report: the order id, sum, department, business date and an
 * optional time of sale. PersonalReportHelper creates it from order payment rows, where saleTime
 * is the close time, and from dish rows, where it is the print time or the matched order's time.
 * getOrderId and getSaleTime drive that matching.
 */
package resto.back.employees.reports;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.utils.DateUtils;

public class PersonalReportSaleInfo {
    @NotNull
    private Guid orderId;
    @NotNull
    private BigDecimal sum;
    @Nullable
    private DepartmentEntity department;
    @NotNull
    private Date date;
    @Nullable
    private Date saleTime;

    /**
     * department and saleTime may be null; date and saleTime both pass through DateUtils.copyDate
     * before being stored.
     */
    public PersonalReportSaleInfo(@NotNull Guid orderId, @NotNull BigDecimal sum, @Nullable DepartmentEntity department, @NotNull Date date, @Nullable Date saleTime) {
        this.orderId = orderId;
        this.sum = sum;
        this.department = department;
        this.date = DateUtils.copyDate(date);
        this.saleTime =  DateUtils.copyDate(saleTime);
    }

    @NotNull
    public Guid getOrderId() {
        return orderId;
    }

    @NotNull
    public BigDecimal getSum() {
        return sum;
    }

    @Nullable
    public DepartmentEntity getDepartment() {
        return department;
    }

    @NotNull
    public Date getDate() {
        return date;
    }

    @Nullable
    public Date getSaleTime() {
        return saleTime;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("orderId", orderId)
                .add("sum", sum)
                .add("department", department)
                .add("date", date)
                .add("saleTime", saleTime)
                .toString();
    }
}
