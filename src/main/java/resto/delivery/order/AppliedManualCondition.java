/*
 * Holds, as an embedded value, the Guid of one applied manual condition, set only through the
 * constructor and read back with getConditionId.
 */
package resto.delivery.order;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;

@Embeddable
@DataClassEntityField
@Access(AccessType.FIELD)
@TableIndexes(@TableIndex(columnNames = "deliveryOrderId"))
public class AppliedManualCondition {

    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    private Guid conditionId;

    /**
     * No-argument form for the persistence layer; conditionId stays null until the framework fills
     * it.
     */
    public AppliedManualCondition() {
    }

    public AppliedManualCondition(Guid conditionId) {
        this.conditionId = conditionId;
    }

    public Guid getConditionId() {
        return conditionId;
    }

}
