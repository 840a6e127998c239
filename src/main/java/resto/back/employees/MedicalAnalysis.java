/*
 * One medical examination of an employee: its type and the date it was passed (null while it has
 * not been passed). Kept in the employee's set of examinations.
 */
package resto.back.employees;

import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DateUtils;

/**
 * Медицинский анализ сотрудника
 */
@DataClass
public class MedicalAnalysis {

    private MedicalAnalysisType type;

    /**
     * Дата прохождения.
     */
    @Nullable
    private Date dateActivate;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected MedicalAnalysis() {
    }

    public MedicalAnalysis(MedicalAnalysisType type, @Nullable Date dateActivate) {
        this.type = type;
        this.dateActivate = DateUtils.copyDate(dateActivate);
    }

    public MedicalAnalysisType getType() {
        return type;
    }

    @Nullable
    public Date getDateActivate() {
        return dateActivate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MedicalAnalysis that = (MedicalAnalysis) o;
        return Objects.equals(type, that.type) && Objects.equals(dateActivate, that.dateActivate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, dateActivate);
    }
}
