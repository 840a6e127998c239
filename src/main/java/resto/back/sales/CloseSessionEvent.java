/*
 * Persisted event of a cash session, sent by the front when the session opens and again when it
 * closes; its date is the session's operational day. It keeps the open, close and acceptance
 * times, the manager and responsible cashier, the cash register, the fiscal and taxpayer numbers,
 * the session's sales and cash totals computed from its orders and pay-in/out events, the
 * acceptance status and the point of sale and conception. A session without a close date is open.
 * Stored in the UserActionEvent table under the CSE discriminator.
 */
package resto.back.sales;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.dao.LoadedCloseSessionEvents;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.config.Group;
import resto.config.PointOfSale;
import resto.db.RootCachedEntity;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.devices.Terminal;
import resto.event.UserActionEvent;
import resto.event.UserActionEventType;
import resto.front.CafeSessionProperties;
import resto.front.User;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.WithDateInterval;

@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("CSE")
@RootCachedEntity(loader = LoadedCloseSessionEvents.CloseSessionEventsLoader.class)
@XmlRootElement
public class CloseSessionEvent extends UserActionEvent implements WithDateInterval {

    public static final Function<CloseSessionEvent, DepartmentEntity> FUNCTION_DEPARTMENT = CloseSessionEvent::getDepartment;

    // Paths of the persisted fields for criteria; GROUP reaches into the embedded session.
    public static final Property<Group> GROUP = new Property<>("session.group");
    public static final ComparableProperty<Date> OPEN_DATE = new ComparableProperty<>("openDate");
    public static final ComparableProperty<Date> CLOSE_DATE = new ComparableProperty<>("closeDate");
    public static final Property<Integer> CASHREGISTER_NUMBER = new Property<>("cashRegNumber");
    public static final Property<Conception> CONCEPTION = new Property<>("conception");
    public static final Property<PointOfSale> POINT_OF_SALE = new Property<>("pointOfSale");

    @Nullable
    private Date openDate;
    /**
     * Null while the session is open.
     */
    @Nullable
    private Date closeDate;
    /**
     * When the closed session was last accepted through its ClosedSessionDocument.
     */
    @Nullable
    private Date acceptDate;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User manager;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private User responsibleUser;

    private int cashRegNumber;
    @Nullable
    private String cashRegSerial;
    /**
     * Fiscal number of the session when it differs from the session number.
     */
    @Nullable
    private Integer fiscalNumber;
    /**
     * Taxpayer id of the organization the cash register is registered to, as the front reports it.
     */
    @Nullable
    private String taxpayerIdNumber;

    private BigDecimal sessionStartCash = BigDecimal.ZERO;
    private BigDecimal payOrders = BigDecimal.ZERO;
    private BigDecimal sumWriteoffOrders = BigDecimal.ZERO;
    private BigDecimal salesCash = BigDecimal.ZERO;
    private BigDecimal salesCredit = BigDecimal.ZERO;
    private BigDecimal salesCard = BigDecimal.ZERO;
    private BigDecimal payIn = BigDecimal.ZERO;
    private BigDecimal payOut = BigDecimal.ZERO;
    private BigDecimal payIncome = BigDecimal.ZERO;
    private BigDecimal cashRemain = BigDecimal.ZERO;
    private BigDecimal cashDiff = BigDecimal.ZERO;

    @Nullable
    private ClosedSessionStatus sessionStatus;

    @Nullable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private PointOfSale pointOfSale;

    @Nullable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Conception conception;

    // for hibernate
    protected CloseSessionEvent() {
    }

    public CloseSessionEvent(@NotNull Date date, User user, @Nullable Terminal terminal, @NotNull CafeSessionProperties session) {
        super(date, UserActionEventType.CLOSE_SESSION, user, terminal, session);
    }

    public boolean isOpen() {
        return closeDate == null;
    }

    public boolean isClosed() {
        return closeDate != null;
    }

    public int getSessionNumber() {
        return getSession().getNumber();
    }

    /**
     * The number lives in the embedded session, which is replaced by one with the new number.
     */
    public void setSessionNumber(int sessionNumber) {
        CafeSessionProperties session = getSession();
        setSession(new CafeSessionProperties(session.getGroup(), session.getId(), sessionNumber));
    }

    @Nullable
    public Date getOpenDate() {
        return openDate;
    }

    public void setOpenDate(@Nullable Date openDate) {
        this.openDate = DateUtils.copyDate(openDate);
    }

    @Nullable
    public Date getCloseDate() {
        return closeDate;
    }

    /**
     * The session's time from its opening to its closing.
     */
    @Override
    @NotNull
    public DateInterval getDateInterval() {
        return new DateInterval(openDate, closeDate);
    }

    public void setCloseDate(@Nullable Date closeDate) {
        this.closeDate = DateUtils.copyDate(closeDate);
    }

    @Nullable
    public Date getAcceptDate() {
        return acceptDate;
    }

    public void setAcceptDate(@Nullable Date acceptDate) {
        this.acceptDate = DateUtils.copyDate(acceptDate);
    }

    public User getManager() {
        return manager;
    }

    public void setManager(User manager) {
        this.manager = manager;
    }

    public User getResponsibleUser() {
        return responsibleUser;
    }

    public void setResponsibleUser(User responsibleUser) {
        this.responsibleUser = responsibleUser;
    }

    public int getCashRegNumber() {
        return cashRegNumber;
    }

    public void setCashRegNumber(int cashRegNumber) {
        this.cashRegNumber = cashRegNumber;
    }

    @Nullable
    public String getCashRegSerial() {
        return cashRegSerial;
    }

    public void setCashRegSerial(@Nullable String cashRegSerial) {
        this.cashRegSerial = cashRegSerial;
    }

    @Nullable
    public Integer getFiscalNumber() {
        return fiscalNumber;
    }

    public void setFiscalNumber(@Nullable Integer fiscalNumber) {
        this.fiscalNumber = fiscalNumber;
    }

    @Nullable
    public String getTaxpayerIdNumber() {
        return taxpayerIdNumber;
    }

    public BigDecimal getSessionStartCash() {
        return sessionStartCash;
    }

    public BigDecimal getPayOrders() {
        return payOrders;
    }

    public void setPayOrders(BigDecimal payOrders) {
        this.payOrders = payOrders;
    }

    public BigDecimal getSumWriteoffOrders() {
        return sumWriteoffOrders;
    }

    public void setSumWriteoffOrders(BigDecimal sumWriteoffOrders) {
        this.sumWriteoffOrders = sumWriteoffOrders;
    }

    public BigDecimal getSalesCash() {
        return salesCash;
    }

    public void setSalesCash(BigDecimal salesCash) {
        this.salesCash = salesCash;
    }

    public BigDecimal getSalesCredit() {
        return salesCredit;
    }

    public void setSalesCredit(BigDecimal salesCredit) {
        this.salesCredit = salesCredit;
    }

    public BigDecimal getSalesCard() {
        return salesCard;
    }

    public void setSalesCard(BigDecimal salesCard) {
        this.salesCard = salesCard;
    }

    public BigDecimal getPayIn() {
        return payIn;
    }

    public void setPayIn(BigDecimal payIn) {
        this.payIn = payIn;
    }

    public BigDecimal getPayOut() {
        return payOut;
    }

    public void setPayOut(BigDecimal payOut) {
        this.payOut = payOut;
    }

    public BigDecimal getPayIncome() {
        return payIncome;
    }

    public void setPayIncome(BigDecimal payIncome) {
        this.payIncome = payIncome;
    }

    public BigDecimal getCashRemain() {
        return cashRemain;
    }

    public void setCashRemain(BigDecimal cashRemain) {
        this.cashRemain = cashRemain;
    }

    public BigDecimal getCashDiff() {
        return cashDiff;
    }

    @Nullable
    public ClosedSessionStatus getSessionStatus() {
        return sessionStatus;
    }

    public void setSessionStatus(@Nullable ClosedSessionStatus sessionStatus) {
        this.sessionStatus = sessionStatus;
    }

    @Nullable
    public PointOfSale getPointOfSale() {
        return pointOfSale;
    }

    @Nullable
    public Conception getConception() {
        return conception;
    }

    public void setConception(@Nullable Conception conception) {
        this.conception = conception;
    }
}
