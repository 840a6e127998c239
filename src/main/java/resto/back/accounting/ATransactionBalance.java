/*
 * Stores an amount and a sum for one account, an optional counteragent and a department, valid up
 * to a closing date. The constructor passes a fresh Guid to AbstractTransactionUnion, supplies the
 * counteragent in two parameter slots, uses null for the remaining references and zero for the
 * last decimal, then sets dateTo on top. The table keeps only its own clustered index on dateTo
 * and department and does not inherit the parent's indexes. Rows are read through a non-caching
 * loader. ATransactionSum has the same shape but uses a start date.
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
 * Задаёт сальдо на заданную дату в заданном подразделении.
 */
@SuppressWarnings("JpaAttributeTypeInspection")
@DataClass(convert = false)
@TableIndexes(inheritIndexes = false, value = @TableIndex(columnNames = { "dateTo", "department" }, clustered = true))
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
public class ATransactionBalance extends AbstractTransactionUnion {
    // Refers to the dateTo field by name, so the string and the field must be renamed together.
    public static final ComparableProperty<LocalDate> DATE_TO = new ComparableProperty<LocalDate>("dateTo");

    @Type(type = "resto.db.hibernate.type.LocalDateType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private LocalDate dateTo;

    // Leaves dateTo null; the not-null rule holds only for objects built through the public
    // constructor.
    @ConstructorWithoutArgs
    protected ATransactionBalance() {
        dateTo = null;
    }

    public ATransactionBalance(@org.jetbrains.annotations.NotNull LocalDate dateTo,
                               @org.jetbrains.annotations.NotNull Account account,
                               @Nullable User counteragent,
                               @org.jetbrains.annotations.NotNull DepartmentEntity department,
                               @org.jetbrains.annotations.NotNull Decimal amount,
                               @org.jetbrains.annotations.NotNull Decimal sum) {
        // Guid.next gives every new balance its own id, independent of its date, account and
        // department.
        super(Guid.next(), account, counteragent, counteragent, null, null, department, null, null, amount, sum, Decimal.ZERO);

        this.dateTo = dateTo;
    }

    @Override
    public String toStringOverride() {
        // Prints the default entity text, then dateTo in yyyy-MM-dd form, then sum, separated by
        // single spaces.
        return String.format("%s %s %s",
                             resto.db.Entity.defaultToString(this),
                             DateTimeFormatter.ISO_LOCAL_DATE.format(dateTo),
                             sum);
    }
}
