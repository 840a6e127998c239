/*
 * Settings of a profit-and-loss balance selection that also order its row keys. For each of date,
 * department and conception it holds the projection the query groups by (none: the part is not
 * grouped) and the comparator of that part. Keys are compared part by part in the comparator
 * order; a part without a comparator is not compared, and null values come first.
 */
package resto.back.accounting.dao.pnl;

import com.google.common.collect.Ordering;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.db.hibernate.TypedProjection;

/**
 * Orders profit-and-loss row keys and carries, for each key part, the projection a query groups
 * by. compare walks comparatorOrder and returns the first nonzero result of the date, department
 * or conception comparator, each wrapped to put nulls first. A part with no comparator counts as
 * equal, so with none set every pair of keys compares equal. All projections and comparators start
 * null and are filled through setters.
 */
public class PnLAccountingSelectorComparator implements Comparator<DateDepartmentConceptionStructure> {

    @Nullable
    private TypedProjection<Date> dateProjection;
    @Nullable
    private TypedProjection<DepartmentEntity> departmentProjection;
    @Nullable
    private TypedProjection<Conception> conceptionProjection;

    @Nullable
    private Comparator<? super Date> dateComparator;
    @Nullable
    private Comparator<? super DepartmentEntity> departmentComparator;
    @Nullable
    private Comparator<? super Conception> conceptionComparator;

    /**
     * Defaults to the declaration order of PnLSelectionType. The setter stores the caller's list
     * by reference, so later changes to that list change the order.
     */
    @NotNull
    private List<PnLSelectionType> comparatorOrder = Arrays.asList(PnLSelectionType.values());

    @Override
    public int compare(DateDepartmentConceptionStructure o1, DateDepartmentConceptionStructure o2) {
        for (PnLSelectionType type : comparatorOrder) {
            final int result;
            switch (type) {
                case DATE:
                    result = compare(dateComparator, o1.getDate(), o2.getDate());
                    break;
                case DEPARTMENT:
                    result = compare(departmentComparator, o1.getDepartment(), o2.getDepartment());
                    break;
                case CONCEPTION:
                    result = compare(conceptionComparator, o1.getConception(), o2.getConception());
                    break;
                // Reached only if PnLSelectionType holds a value other than these three; such a
                // part never decides the order.
                default:
                    result = 0;
            }
            // Stops at the first part that differs; with order DATE, DEPARTMENT, keys on the same
            // date fall through to the department comparison.
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static <T> int compare(@Nullable Comparator<? super T> comparator, @Nullable T value1, @Nullable T value2) {
        // Ordering.nullsFirst puts a null part before any non-null one and treats two nulls as
        // equal, so the wrapped comparator only ever sees non-null values; a key without a date
        // sorts ahead of dated keys.
        return comparator == null ? 0 : Ordering.from(comparator).nullsFirst().compare(value1, value2);
    }

    @Nullable
    public TypedProjection<Date> getDateProjection() {
        return dateProjection;
    }

    /**
     * compare never reads the projections; they are only stored here and returned by the getters.
     */
    public void setDateProjection(@Nullable TypedProjection<Date> dateProjection) {
        this.dateProjection = dateProjection;
    }

    @Nullable
    public TypedProjection<DepartmentEntity> getDepartmentProjection() {
        return departmentProjection;
    }

    public void setDepartmentProjection(@Nullable TypedProjection<DepartmentEntity> departmentProjection) {
        this.departmentProjection = departmentProjection;
    }

    @Nullable
    public TypedProjection<Conception> getConceptionProjection() {
        return conceptionProjection;
    }

    public void setConceptionProjection(@Nullable TypedProjection<Conception> conceptionProjection) {
        this.conceptionProjection = conceptionProjection;
    }

    /**
     * Setting a comparator to null turns off comparison of that part.
     */
    public void setDateComparator(@Nullable Comparator<? super Date> dateComparator) {
        this.dateComparator = dateComparator;
    }

    public void setDepartmentComparator(@Nullable Comparator<? super DepartmentEntity> departmentComparator) {
        this.departmentComparator = departmentComparator;
    }

    public void setConceptionComparator(@Nullable Comparator<? super Conception> conceptionComparator) {
        this.conceptionComparator = conceptionComparator;
    }

    /**
     * Parts missing from the list are never compared, and a part listed twice is compared twice.
     */
    public void setComparatorOrder(@NotNull List<PnLSelectionType> comparatorOrder) {
        this.comparatorOrder = comparatorOrder;
    }
}
