/*
 * Value object for a box of excise marks: an optional box number and a list of marks, with
 * value-based equality and a readable toString.
 */
package resto.external.egais.model.markinfo;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.external.egais.model.EgaisConstraint;
import resto.external.egais.model.EgaisConstraints;

/**
 * Коробка с акцизными марками: необязательный номер коробки и список марок в ней.
 */
@DataClassEntityField
public class EgaisMarkBox {

    /**
     * Номер коробки (опциональный).
     */
    @EgaisConstraint(EgaisConstraints.NOT_EMPTY_STRING_UNLIMITED)
    @Nullable
    private final String boxNumber;

    /**
     * Список марок в коробке.
     */
    @NotNull
    private final List<EgaisMark> marks;

    /**
     * For the data-class mapping, which fills both final fields afterwards; until then they are
     * null.
     */
    protected EgaisMarkBox() {
        this.boxNumber = null;
        this.marks = null;
    }

    public EgaisMarkBox(@Nullable String boxNumber, @NotNull List<EgaisMark> marks) {
        this.boxNumber = boxNumber;
        // The list reference is kept as given, not copied, so later changes to the caller's list
        // show in this box and in its hash.
        this.marks = marks;
    }

    @Nullable
    public String getBoxNumber() {
        return boxNumber;
    }

    @NotNull
    public List<EgaisMark> getMarks() {
        return marks;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        EgaisMarkBox that = (EgaisMarkBox) o;
        // Boxes are equal when the numbers are both null or equal and the mark lists hold equal
        // elements in the same order, per List.equals.
        return Objects.equals(boxNumber, that.boxNumber) &&
            Objects.equals(marks, that.marks);
    }

    @Override
    public int hashCode() {

        // Built from the same two fields as equals, so equal boxes always hash alike.
        return Objects.hash(boxNumber, marks);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("boxNumber", boxNumber)
            .add("marks", marks)
            .toString();
    }
}
