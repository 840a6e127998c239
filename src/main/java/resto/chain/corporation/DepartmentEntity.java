/*
 * Models a corporate department node that stores its identity, address, category labels,
 * accounting options, period-closing data, business-day and operational-day times, schedule and
 * connection settings. Most setters wrap the assignment in an updating()/update() pair inherited
 * from CorporatedEntity. When an edited copy is submitted, onBeforeUpdated applies the new period
 * close date, accounting method and day times to this instance, validating each first. After
 * deletion, every user's department sets are rewritten so they no longer hold this department.
 */
package resto.chain.corporation;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.time.LocalTime;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.accounting.Account;
import resto.back.images.SavedImageInfo;
import resto.back.images.SavedImageUtil;
import resto.back.images.WithSavedImage;
import resto.back.reports.BusinessDateSettings;
import resto.back.reports.OperationalDaySettings;
import resto.back.store.StoreService;
import resto.back.store.VerificationActAccountsFilter;
import resto.back.store.recompute.AccountingMethod;
import resto.back.store.services.DistributionAlgorithmType;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.annotations.CleanOnRmsReg;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Updatable;
import resto.external.egais.transfer.EgaisConnectionsSettings;
import resto.front.User;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.utils.DayTime;
import resto.utils.Exceptions;
import resto.utils.time.CustomSchedule;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Abstract base for concrete department kinds; mayUseAssemblyCharts tests for the Department and
 * Manufacture subclasses by runtime type.
 */
@DataClass
@XmlRootElement
public abstract class DepartmentEntity extends CorporatedEntity implements Validatable, WithSavedImage {
    /**
     * Key extractor that maps a department to its departmentId, the same code printed by
     * toStringOverride.
     */
    public static final Function<DepartmentEntity, String> FUNCTION_CODE = department -> department.getDepartmentId();

    @Updatable
    private String shortName;

    @Updatable
    private String departmentId;

    /**
     * Адрес
     */
    @Updatable
    private String address;

    @DefaultNull
    @Updatable
    private String accountingReasonCode;

    @DefaultNull
    @Updatable
    private String registrationNumber;

    @Updatable
    private String category1;

    @Updatable
    private String category2;

    @Updatable
    private String category3;

    @Updatable
    private String category4;

    @Updatable
    private String category5;

    @Updatable
    @DefaultBool(false)
    private boolean registered = false;

    /**
     * Never null. It starts as DISTRIBUTION_NOT_SPECIFIED rather than leaving the choice unset.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DistributionAlgorithmType defaultDistributionAlgorithm = DistributionAlgorithmType.DISTRIBUTION_NOT_SPECIFIED;

    @CleanOnRmsReg
    @DefaultNull
    @Updatable
    private Account vatAccumulator;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private VerificationActAccountsFilter verificationActAccountsFilter = new VerificationActAccountsFilter();

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private AccountingMethod accountingMethod = AccountingMethod.getDefault();

    @Updatable
    @DefaultNull
    private SavedImageInfo background;

    @DefaultNull
    private Date periodCloseDate;

    @Updatable
    @DefaultNull
    @Nullable
    private Date periodClosingDate;

    /**
     * The business day starts at 06:00 by default. validateAndSetOperationalDayTimes requires the
     * operational close time to be later than this start.
     */
    @Updatable
    @org.jetbrains.annotations.NotNull
    private BusinessDateSettings businessDateSettings = new BusinessDateSettings(DayTime.of(6, 0));

    @Updatable
    @org.jetbrains.annotations.NotNull
    private OperationalDaySettings operationalDaySettings = new OperationalDaySettings(OperationalDaySettings.DEFAULT_CLOSE_TIME,
            true);

    @Updatable
    @DefaultBool(false)
    private boolean usePeriodClosingDate = false;

    /**
     * A null value means no limit, so isInServerPeriod then accepts any past date.
     */
    @DefaultNull
    @Nullable
    private Integer periodLength; // длина серверного периода [в днях]

    @DefaultNull
    @Nullable
    private String version;

    @Updatable
    @DefaultBool(false)
    private boolean isCallCenter = false;

    @Updatable
    @DefaultNull
    @Nullable
    private String crmId;

    @CleanOnRmsReg
    @Updatable
    @NotNull
    private List <Conception> conceptions = Lists.newArrayList();

    @Updatable
    @DefaultNull
    private CustomSchedule<Boolean> scheduleInternal;

    @Updatable
    @DefaultNull
    @Nullable
    private EgaisConnectionsSettings egaisConnectionsSettings;

    protected DepartmentEntity() {
    }

    /**
     * init() runs before setParent, so the string fields are already empty rather than null when
     * the parent is attached.
     */
    protected DepartmentEntity(Guid id, String name, CorporatedEntity parent) {
        super(id, name);
        init();
        setParent(parent);
    }

    protected DepartmentEntity(Guid id, LocalizedMessages resourceId, CorporatedEntity parent) {
        super(id, resourceId);
        init();
        setParent(parent);
    }

    /**
     * Gives the text fields empty strings so getters return "" instead of null. departmentId,
     * accountingReasonCode and registrationNumber are not set here and stay null.
     */
    private void init() {
        shortName = "";
        address = "";
        category1 = "";
        category2 = "";
        category3 = "";
        category4 = "";
        category5 = "";
        background = null;
    }

    /**
     * Only the background image is reported, so the result is built from that single, possibly
     * null, reference.
     */
    @Override
    public Set<Guid> getImageIds() {
        return SavedImageUtil.makeImageIdSet(background);
    }

    public List <Conception> getConceptions() {
        return conceptions;
    }

    public void setConceptions(List <Conception> conceptions) {
        updating();
        this.conceptions = conceptions;
        update();
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        // Unlike most setters here, this assigns directly without the updating()/update() bracket.
        this.shortName = shortName;
    }

    public void setAddress(String address) {
        updating();
        this.address = address;
        update();
    }

    public String getAddress() {
        return address;
    }

    public void setAccountingReasonCode(String accountingReasonCode) {
        updating();
        this.accountingReasonCode = accountingReasonCode;
        update();
    }

    public String getAccountingReasonCode() {
        return accountingReasonCode;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }

    public void setCategory1(String category1) {
        updating();
        this.category1 = category1;
        update();
    }

    public String getCategory1() {
        return category1;
    }

    public void setCategory2(String category2) {
        updating();
        this.category2 = category2;
        update();
    }

    public String getCategory2() {
        return category2;
    }

    public void setCategory3(String category3) {
        updating();
        this.category3 = category3;
        update();
    }

    public String getCategory3() {
        return category3;
    }

    public void setCategory4(String category4) {
        updating();
        this.category4 = category4;
        update();
    }

    public String getCategory4() {
        return category4;
    }

    public void setCategory5(String category5) {
        updating();
        this.category5 = category5;
        update();
    }

    public String getCategory5() {
        return category5;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(String departmentId) {
        updating();
        this.departmentId = departmentId;
        update();
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public DepartmentEntity getDepartment() {
        return this;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        updating();
        this.registered = registered;
        update();
    }

    public Account getVatAccumulator() {
        return vatAccumulator;
    }

    public void setVatAccumulator(Account vatAccumulator) {
        updating();
        this.vatAccumulator = vatAccumulator;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public VerificationActAccountsFilter getVerificationActAccountsFilter() {
        return verificationActAccountsFilter;
    }

    public void setVerificationActAccountsFilter(@org.jetbrains.annotations.NotNull VerificationActAccountsFilter verificationActAccountsFilter) {
        updating();
        this.verificationActAccountsFilter = verificationActAccountsFilter;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public AccountingMethod getAccountingMethod() {
        return accountingMethod;
    }

    public void setAccountingMethod(@org.jetbrains.annotations.NotNull AccountingMethod accountingMethod) {
        updating();
        this.accountingMethod = accountingMethod;
        update();
    }

    public SavedImageInfo getBackground() {
        return background;
    }

    public void setBackground(SavedImageInfo background) {
        this.background = background;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        checkParents(info, Corporation.class);
        checkParents(info, JurPerson.class);
    }

    @Nullable
    public Date getPeriodCloseDate() {
        return periodCloseDate;
    }

    /**
     * The argument must wrap another DepartmentEntity, otherwise an IllegalArgumentException-style
     * error is thrown. The period close date is applied first, then the accounting method, then
     * the day times, and only after that the superclass hook runs. A DisplayableException from the
     * time check therefore comes after the first two steps have already run.
     */
    @Override
    public void onBeforeUpdated(ByValue<? extends CorporatedEntity> byValue) {
        if (!(byValue.value() instanceof DepartmentEntity)) {
            throw Exceptions.illegalArgument("byValue should represent DepartmentEntity");
        }
        DepartmentEntity newEntity = (DepartmentEntity) byValue.value();

        updatePeriodCloseDate(newEntity);
        updateAccountingMethod(newEntity);

        validateAndSetOperationalDayTimes(newEntity);

        super.onBeforeUpdated(byValue);
    }

    /**
     * Enums are compared by identity. StoreService is called only on a real change, so
     * resubmitting the same method does nothing.
     */
    private void updateAccountingMethod(DepartmentEntity newEntity) {
        if (newEntity.getAccountingMethod() != this.getAccountingMethod()) {
            // метод учета был изменен, нужно выполнить все необходимые действия
            StoreService.setAccountingMethod(this, newEntity.getAccountingMethod());
        }
    }

    /**
     * Both dates are cut to the start of their day before they are compared. For example, an old
     * value of 10 March 15:30 and a new value of 10 March 09:00 compare equal and are skipped. A
     * null on either side is passed to DateUtils.areEqual as it is, and on a change the day-start
     * value is validated and stored.
     */
    private void updatePeriodCloseDate(DepartmentEntity newEntity) {
        Date newDate = newEntity.getPeriodCloseDate();
        newDate = newDate == null ? null : DateUtils.toStartOfTheDay(newDate);

        Date oldDate = this.periodCloseDate == null ? null : DateUtils.toStartOfTheDay(this.periodCloseDate);
        if (!DateUtils.areEqual(oldDate, newDate)) {
            validateAndSetPeriodCloseDate(newDate);
        }
    }

    /**
     * Stores a copy made by DateUtils.copyDate, so later changes to the caller's Date object do
     * not reach this field.
     */
    public void setPeriodCloseDate(Date periodCloseDate) {
        updating();
        this.periodCloseDate = DateUtils.copyDate(periodCloseDate);
        update();
    }

    /**
     * Validation runs first, so a rejected date leaves the stored value unchanged.
     */
    public void validateAndSetPeriodCloseDate(Date periodCloseDate) {
        validatePeriodCloseDate(periodCloseDate);
        setPeriodCloseDate(periodCloseDate);
    }

    /**
     * The check is strict. With a close date of 10 March 00:00, any time on 9 March is closed, but
     * 10 March 00:00 itself is not. Without a close date nothing is closed.
     */
    public boolean isDateInClosedPeriod(@org.jetbrains.annotations.NotNull Date date) {
        if (this.periodCloseDate == null) {
            return false;
        }
        return date.before(this.periodCloseDate);
    }

    /**
     * Delegates to DepartmentEntityClosedPeriodChecker built on this instance, so the check sees
     * the current state rather than the incoming copy.
     */
    private void validatePeriodCloseDate(Date periodCloseDate) {
        new DepartmentEntityClosedPeriodChecker(this).assertValidPeriodCloseDate(periodCloseDate);
    }

    /**
     * Reads both times from the incoming copy. A missing close time is rejected, and so is a close
     * time that is not strictly after the business-day start. For example, with a start of 06:00,
     * a close time of 06:00 or 05:00 fails, while 23:00 passes. Both settings objects are stored
     * only after both checks pass.
     */
    private void validateAndSetOperationalDayTimes(DepartmentEntity newEntity) {
        LocalTime start = newEntity.getBusinessDateSettings().getDayStartTime().toLocalTime();
        LocalTime end = newEntity.getOperationalDaySettings().getDayCloseTime();
        if (end == null) {
            throw DisplayableException.error(RestoServerErrors.CafeSetup_error_operday_end_time_missed, new Object[0]);
        } else if (!end.isAfter(start)) {
            throw DisplayableException.error(RestoServerErrors.CafeSetup_error_operday_start_time_must_be_less_than_session_docs_time,
                    new Object[0]);
        }
        setBusinessDateSettings(newEntity.getBusinessDateSettings());
        setOperationalDaySettings(newEntity.getOperationalDaySettings());
    }

    @Nullable
    public Date getPeriodClosingDate() {
        return periodClosingDate;
    }

    public void setPeriodClosingDate(@Nullable Date periodClosingDate) {
        // Copies the date like setPeriodCloseDate does, but without the updating()/update()
        // bracket.
        this.periodClosingDate = DateUtils.copyDate(periodClosingDate);
    }

    public boolean getUsePeriodClosingDate() {
        return usePeriodClosingDate;
    }

    public void setUsePeriodClosingDate(boolean usePeriodClosingDate) {
        this.usePeriodClosingDate = usePeriodClosingDate;
    }

    @org.jetbrains.annotations.NotNull
    public BusinessDateSettings getBusinessDateSettings() {
        return businessDateSettings;
    }

    public void setBusinessDateSettings(@org.jetbrains.annotations.NotNull BusinessDateSettings businessDateSettings) {
        updating();
        this.businessDateSettings = businessDateSettings;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public OperationalDaySettings getOperationalDaySettings() {
        return operationalDaySettings;
    }

    public void setOperationalDaySettings(@org.jetbrains.annotations.NotNull OperationalDaySettings operationalDaySettings) {
        updating();
        this.operationalDaySettings = operationalDaySettings;
        update();
    }

    @Nullable
    public Integer getPeriodLength() {
        return periodLength;
    }

    /**
     * The reference point is the operational date from TerminalSessionImpl. Any date after it is
     * always in the period. For example, with periodLength 3, a date for which getDaysBetween
     * returns 3 is inside the period and one that returns 4 is outside.
     */
    public boolean isInServerPeriod(@org.jetbrains.annotations.NotNull Date date) {
        Date now = TerminalSessionImpl.getOpDate();
        if (date.after(now)) {
            return true;
        }
        int daysBetween = DateUtils.getDaysBetween(date, now);
        return this.periodLength == null || daysBetween <= this.periodLength;
    }

    public void setPeriodLength(@Nullable Integer periodLength) {
        updating();
        this.periodLength = periodLength;
        update();
    }

    @Nullable
    public String getVersion() {
        return version;
    }

    /**
     * Compares with Objects.equals, so setting the same value, including null over null, skips the
     * updating()/update() pair.
     */
    public void setVersion(@Nullable String version) {
        if (!Objects.equals(this.version, version)) {
            updating();
            this.version = version;
            update();
        }
    }

    public boolean isCallCenter() {
        return isCallCenter;
    }

    public void setCallCenter(boolean callCenter) {
        updating();
        isCallCenter = callCenter;
        update();
    }

    @Nullable
    public String getCrmId() {
        return crmId;
    }

    public void setCrmId(@Nullable String crmId) {
        this.crmId = crmId;
    }

    public CustomSchedule<Boolean> getScheduleInternal() {
        return scheduleInternal;
    }

    public void setScheduleInternal(CustomSchedule<Boolean> scheduleInternal) {
        updating();
        this.scheduleInternal = scheduleInternal;
        update();
    }

    @Nullable
    public EgaisConnectionsSettings getEgaisConnectionsSettings() {
        return egaisConnectionsSettings;
    }

    public void setEgaisConnectionsSettings(@Nullable EgaisConnectionsSettings egaisConnectionsSettings) {
        updating();
        this.egaisConnectionsSettings = egaisConnectionsSettings;
        update();
    }

    /**
     * Loads a copy of every User through the EntityManager found by RestoServiceLocator. For each
     * user it builds a fresh set without this department and passes it to the setter, rather than
     * removing the department from the returned set. Users whose sets are null or do not contain
     * this department are left untouched.
     */
    @Override
    public void onAfterDeleted() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        List <User> users = em.getAllCopy(User.class);

        for (User user : users) {

            Set <DepartmentEntity> visibilityDepartments = user.getAssignedToDepartments();
            if (visibilityDepartments != null && visibilityDepartments.contains(this)) {
                Set <DepartmentEntity> changedDepSet = Sets.newHashSet(visibilityDepartments);
                changedDepSet.remove(this);
                user.setAssignedDepartments(changedDepSet);
            }

            Set <DepartmentEntity> responsibilityDepartments = user.getResponsibilityDepartments();
            if (responsibilityDepartments != null && responsibilityDepartments.contains(this)) {
                Set <DepartmentEntity> changedDepSet = Sets.newHashSet(responsibilityDepartments);
                changedDepSet.remove(this);
                user.setResponsibilityDepartments(changedDepSet);
            }
        }
    }

    public JurPerson getJurPerson() {
        // walk up the parent chain until the owning legal entity is reached
        CorporatedEntity parent = getParent();
        // Matching is by exact class equality, so only a parent whose runtime class is JurPerson
        // itself ends the loop.
        while (!parent.getClass().equals(JurPerson.class)) {
            parent = parent.getParent();
        }
        return (JurPerson) parent;
    }

    /**
     * True only for the Department and Manufacture subclasses. Every other DepartmentEntity
     * subtype returns false.
     */
    public boolean mayUseAssemblyCharts() {
        return this instanceof Department || this instanceof Manufacture;
    }

    @org.jetbrains.annotations.NotNull
    public DistributionAlgorithmType getDefaultDistributionAlgorithm() {
        return defaultDistributionAlgorithm;
    }

    public void setDefaultDistributionAlgorithm(@org.jetbrains.annotations.NotNull DistributionAlgorithmType defaultDistributionAlgorithm) {
        this.defaultDistributionAlgorithm = defaultDistributionAlgorithm;
    }

    /**
     * Appends the code and name to the superclass text. For example, departmentId "001" and name
     * "Main" give the superclass text followed by " {code: 001, 'Main'}".
     */
    @Override
    protected String toStringOverride() {
        return String.format("%s {code: %s, '%s'}", super.toStringOverride(), departmentId, getName());
    }

}
