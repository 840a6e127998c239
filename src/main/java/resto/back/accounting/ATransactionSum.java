/*
 * Stores an amount and a sum for one account, an optional counteragent and a department, taking
 * effect from a start date. The constructor passes a fresh Guid to AbstractTransactionUnion,
 * supplies the counteragent in two parameter slots, uses null for the remaining references and
 * zero for the last decimal, then sets dateFrom on top. The table keeps only its own clustered
 * index on dateFrom and department and does not inherit the parent's indexes. Rows are read
 * through a non-caching loader. ATransactionBalance has the same shape but uses a closing date.
 */
package resto.back.accounting;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.front.User;
import resto.utils.math.Decimal;

/**
 * Задаёт сумму начиная с заданной даты в заданном подразделении.
 */
@SuppressWarnings("JpaAttributeTypeInspection")
@DataClass(convert = false)
@TableIndexes(inheritIndexes = false, value = @TableIndex(columnNames = { "dateFrom", "department" }, clustered = true))
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
public class ATransactionSum extends AbstractTransactionUnion {
    // Refers to the dateFrom field by name, so the string and the field must be renamed together.
    public static final ComparableProperty<LocalDate> DATE_FROM = new ComparableProperty<LocalDate>("dateFrom");

    @Type(type = "resto.db.hibernate.type.LocalDateType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private LocalDate dateFrom;

    // Leaves dateFrom null; the not-null rule holds only for objects built through the public
    // constructor.
    @ConstructorWithoutArgs
    protected ATransactionSum() {
        dateFrom = null;
    }

    public ATransactionSum(@org.jetbrains.annotations.NotNull LocalDate dateFrom,
                           @org.jetbrains.annotations.NotNull Account account,
                           @Nullable User counteragent,
                           @org.jetbrains.annotations.NotNull DepartmentEntity department,
                           @org.jetbrains.annotations.NotNull Decimal amount,
                           @org.jetbrains.annotations.NotNull Decimal sum) {
        // Guid.next gives every new row its own id, independent of its date, account and
        // department.
        super(Guid.next(), account, counteragent, counteragent, null, null, department, null, null, amount, sum, Decimal.ZERO);

        this.dateFrom = dateFrom;
    }

    @Override
    public String toStringOverride() {
        // Prints the default entity text, then dateFrom in yyyy-MM-dd form, then sum, separated by
        // single spaces.
        return String.format("%s %s %s",
                             resto.db.Entity.defaultToString(this),
                             DateTimeFormatter.ISO_LOCAL_DATE.format(dateFrom),
                             sum);
    }
}
