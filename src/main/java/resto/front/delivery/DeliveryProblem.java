/*
 * Represents an embeddable value pairing a hasProblem flag with an optional description meant to
 * fit MAX_PROBLEM_LENGTH characters. Both fields are final, so instances never change after
 * construction and are compared by value through equals and hashCode.
 */
package resto.front.delivery;

import com.google.common.base.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;

@Embeddable
@Access(AccessType.FIELD)
@DataClassEntityField
public class DeliveryProblem {

    /**
     * Also sets the column length of problem. The constructor neither cuts nor rejects longer
     * text.
     */
    public static final int MAX_PROBLEM_LENGTH = 1000;

    private final boolean hasProblem;

    @Column(length = MAX_PROBLEM_LENGTH)
    @Nullable
    private final String problem;

    /**
     * Конструктор для DataClass.
     */
    public DeliveryProblem() {
        // The no-argument form means no problem and no text.
        this.hasProblem = false;
        this.problem = null;
    }

    /**
     * The flag and the text are independent. hasProblem may be false while problem holds text, and
     * such an object is not equal to one with null text.
     */
    public DeliveryProblem(@Nullable String problem, boolean hasProblem) {
        this.problem = problem;
        this.hasProblem = hasProblem;
    }

    public boolean hasProblem() {
        return hasProblem;
    }

    @Nullable
    public String getProblem() {
        return problem;
    }

    @Override
    public int hashCode() {
         return Objects.hashCode(hasProblem, problem);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null. Equality uses both fields, just as hashCode does, so equal
        // objects hash alike.
        if (!(obj instanceof DeliveryProblem))
            return false;
        DeliveryProblem deliveryProblem = (DeliveryProblem)obj;
        return hasProblem == deliveryProblem.hasProblem() && Objects.equal(problem, deliveryProblem.getProblem());
    }
}
