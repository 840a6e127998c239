/*
 * What clients are shown of one cash session: its id, operational day, cash register, number,
 * open and close dates and the manager who opened it. Built from the session's close event.
 */
package resto.front;

import java.time.LocalDate;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.CloseSessionEvent;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * Holds a read-only snapshot of one closed cash session, filled only by createFromEvent from a
 * CloseSessionEvent; the class has no setters, so values never change after creation.
 */
@DataClass
public class CafeSessionInfo {

    private Guid sessionId;
    private LocalDate operationDay;
    private int cashNumber;
    private int number;
    @Nullable
    private Date openDate;
    @Nullable
    private Date closeDate;
    private User manager;

    /**
     * Protected, so callers outside the package and subclasses go through createFromEvent.
     */
    protected CafeSessionInfo() {
    }

    @NotNull
    public static CafeSessionInfo createFromEvent(@NotNull CloseSessionEvent event) {
        CafeSessionInfo info = new CafeSessionInfo();
        // Every field is copied from the event as is; openDate and closeDate keep whatever null
        // the event holds.
        info.sessionId = event.getSessionId();
        // The operational day is the event's local date, which is stored separately from the open
        // and close timestamps.
        info.operationDay = event.getLocalDate();
        info.cashNumber = event.getCashRegNumber();
        info.number = event.getSessionNumber();
        info.openDate = event.getOpenDate();
        info.closeDate = event.getCloseDate();
        info.manager = event.getManager();
        return info;
    }

    public Guid getSessionId() {
        return sessionId;
    }

    public LocalDate getOperationDay() {
        return operationDay;
    }

    public int getCashNumber() {
        return cashNumber;
    }

    public int getNumber() {
        return number;
    }

    @Nullable
    public Date getOpenDate() {
        return openDate;
    }

    @Nullable
    public Date getCloseDate() {
        return closeDate;
    }

    public User getManager() {
        return manager;
    }
}
