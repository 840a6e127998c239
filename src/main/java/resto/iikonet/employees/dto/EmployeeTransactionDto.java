/*
 * Holds one employee transaction for display, built from separate values rather than from an
 * entity. The transaction type is stored only as the int id of an EmployeeTransactionTypeDto. Both
 * dates go through DateUtils.copyDate, in the constructor as well as in the setters.
 */
package resto.iikonet.employees.dto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.DateUtils;

/**
 * Content : DTO для отображения транзакции сотрудника в IikoNet.
 */
public class EmployeeTransactionDto {

    @NotNull // from constructor
    private UUID id;

    @Nullable
    private String name;

    @Nullable
    private String comment;

    // value from constructor (id of the EmployeeTransactionTypeDto)
    private int type;

    /**
     * Marked non-null; the BigDecimal is stored as given, with no rounding or scale change here.
     */
    @NotNull // from constructor
    private BigDecimal sum;

    /**
     * The two optional dates are independent: the constructor and setters treat date and
     * createDate the same way, and nothing here relates one to the other.
     */
    @Nullable
    private Date date;

    @Nullable
    private Date createDate;

    /**
     * The type parameter has no nullness annotation, but the constructor dereferences it, so a
     * null type throws a NullPointerException.
     */
    public EmployeeTransactionDto(@NotNull UUID id, @Nullable String name, @Nullable String comment,
                                  EmployeeTransactionTypeDto type, @NotNull BigDecimal sum,
                                  @Nullable Date date, @Nullable Date createDate) {
        this.id = id;
        this.name = name;
        this.comment = comment;
        // Only the numeric id of the type object is kept; for example, a type whose getId returns
        // 3 leaves this field at 3.
        this.type = type.getId();
        this.sum = sum;
        // Unlike the other DTOs alongside it, this constructor passes its dates through
        // DateUtils.copyDate, matching setDate and setCreateDate.
        this.date = DateUtils.copyDate(date);
        this.createDate = DateUtils.copyDate(createDate);
    }

    @NotNull
    public UUID getId() {
        return id;
    }

    public void setId(@NotNull UUID id) {
        this.id = id;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    public int getType() {
        return type;
    }

    /**
     * Accepts any int; nothing checks it against the ids of EmployeeTransactionTypeDto.
     */
    public void setType(int type) {
        this.type = type;
    }

    @NotNull
    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(@NotNull BigDecimal sum) {
        this.sum = sum;
    }

    @Nullable
    public Date getDate() {
        return date;
    }

    public void setDate(@Nullable Date date) {
        this.date = DateUtils.copyDate(date);
    }

    @Nullable
    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(@Nullable Date createDate) {
        this.createDate = DateUtils.copyDate(createDate);
    }
}
