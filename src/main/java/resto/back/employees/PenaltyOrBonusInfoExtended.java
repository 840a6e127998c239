/*
 * Extends a penalty or bonus record with the department it belongs to, built either from a
 * transaction or from a cancel event. The transaction form carries the transaction's id and no
 * cancellation info. The cancel-event form has a null id and fills both the created and the
 * cancelled parts from the event.
 */
package resto.back.employees;

import java.math.BigDecimal;

import resto.caller.OperationInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.User;
import resto.utils.DateInfo;

@DataClass
public class PenaltyOrBonusInfoExtended extends PenaltyOrBonusInfo {

    /**
     * The department is not passed to the parent; it is set only by these constructors.
     */
    private DepartmentEntity department;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected PenaltyOrBonusInfoExtended() {
    }

    public PenaltyOrBonusInfoExtended(
            Guid id, DateInfo bizDate, User employee, PenaltyOrBonusType penaltyOrBonusType,
            BigDecimal sum, DepartmentEntity department, OperationInfoCommented created,
            OperationInfoCommented cancelled) {
        super(id, bizDate, employee, penaltyOrBonusType, sum, created, cancelled);
        this.department = department;
    }

    public PenaltyOrBonusInfoExtended(PenaltyOrBonusTransaction t) {
        // The created info always uses the transaction date. Its user is the last modifier when
        // modified info exists, otherwise the cafe's system user.
        this(t.getId(),
                DateInfo.of(t.getDate()),
                t.getCounteragent(),
                t.getPenaltyOrBonusType(),
                t.getSum(),
                t.getDepartment(),
                new OperationInfoCommented(
                        t.getModifiedInfo() == null ? new OperationInfo(t.getDate(), CafeSetup.getCafe().getSystemUser()) : new OperationInfo(t.getDate(), t.getModifiedInfo().getUser()),
                        t.getComment()),
                null);
    }

    public PenaltyOrBonusInfoExtended(PenaltyOrBonusCancelEvent poce) {
        // The created info and comment come from what the event recorded about creation. The
        // cancellation is stamped with the event's own date, user and comment.
        this(null,
                DateInfo.of(poce.getDate()),
                poce.getEmployee(),
                poce.getPenaltyOrBonusType(),
                poce.getSum(),
                poce.getDepartment(),
                new OperationInfoCommented(
                        poce.getCreatedInfo(),
                        poce.getCreatedComment()),
                new OperationInfoCommented(poce.getDate(),
                        poce.getUser(),
                        poce.getComment()));
    }

    public DepartmentEntity getDepartment() {
        return department;
    }
}
