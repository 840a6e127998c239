/*
 * Holds one administrator-configured incentive (bonus) program as a persisted, cached entity. It
 * records who takes part, the validity period and what is measured: incentive type, search info,
 * cooking places, restaurant sections, departments and payment types. It also records how the
 * reward is computed: a compensation type backed by a fixed value, a revenue-level map or a
 * quantity map. Setters bracket each assignment between updating() and update() and copy incoming
 * collections. Derived queries combine compensation type and revenue calculation type into revenue
 * intervals. The two comparison methods walk the settings in a fixed order and return the first
 * ProgramDelta found, or EQUAL.
 */
package resto.incentive;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.dao.UsersDao;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.config.CookingPlaceType;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.Role;
import resto.front.User;
import resto.front.order.discount.DiscountPeriod;
import resto.front.payment.PaymentType;
import resto.incentive.calculator.CalculatorTemplate;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@DataClass
public class IncentiveProgram extends LocalizableNamePersistedEntity implements Validatable {

    /**
     * Used only by isCalculationAlgorithmEqual, to report at debug level that only the end date
     * changed.
     */
    private static final Logger LOG = Logger.getLogger(IncentiveProgram.class);

    @ConstructorWithoutArgs
    public IncentiveProgram() {
        this.searchInfo = null;
        this.availableFrom = null;
        this.incentiveType = null;
        this.calculationType = null;
        this.compensationType = null;
    }

    /**
     * Creates a program with a fresh Guid. Revenue dates, both compensation maps and payment types
     * go through their setters. The employees, cookingPlaces, restaurantSections and departments
     * sets are stored as the caller's own references. selectedRoles, conceptions,
     * distributionType, revenueKpiType and the time constraint fields stay at their defaults.
     */
    public IncentiveProgram(String name, String comment, boolean active, @Nullable Set<User> employees,
                            @NotNull SearchInfo searchInfo, @NotNull Date availableFrom,
                            @Nullable Date availableTo, @NotNull IncentiveType incentiveType,
                            Set<CookingPlaceType> cookingPlaces,
                            Set<RestaurantSection> restaurantSections,
                            @NotNull CalculationType calculationType, @NotNull CompensationType compensationType,
                            BigDecimal fixedCompensationValue,
                           boolean revenuePayOnce, Date revenueStartDate, Date revenueEndDate,
                           @NotNull Map<BigDecimal, BigDecimal> revenueCompensationMap, boolean quantityPayOnce,
                           @NotNull Map<Object, AmountPercent> quantityCompensationMap,
                           @NotNull Set<Department> departments,
                           RevenueCalculationType revenueCalculationType,
                           @Nullable Set<PaymentType> paymentTypes) {
        super(Guid.next(), name);
        this.comment = comment;
        this.active = active;
        this.employees = employees;
        // Rebuilds SearchInfo from its type and elements rather than keeping the caller's
        // instance; a null searchInfo throws NullPointerException here.
        this.searchInfo = new SearchInfo(searchInfo.getSearchType(), searchInfo.getElements());
        this.availableFrom = DateUtils.copyDateNotNull(availableFrom);
        this.availableTo = DateUtils.copyDate(availableTo);
        this.incentiveType = incentiveType;
        this.cookingPlaces = cookingPlaces;
        this.restaurantSections = restaurantSections;
        this.calculationType = calculationType;
        this.compensationType = compensationType;
        this.fixedCompensationValue = fixedCompensationValue;
        this.revenuePayOnce = revenuePayOnce;
        // Using the setters truncates both revenue dates to the start of their day, so a value of
        // 14:30 on some day is stored as 00:00 of that day.
        this.setRevenueStartDate(revenueStartDate);
        this.setRevenueEndDate(revenueEndDate);
        this.setRevenueCompensationMap(revenueCompensationMap);
        this.quantityPayOnce = quantityPayOnce;
        this.setQuantityCompensationMap(quantityCompensationMap);
        this.departments = departments;
        this.revenueCalculationType = revenueCalculationType;
        this.setPaymentTypes(paymentTypes);
    }

    ////////////////////////////////////////////////////////////////
    // Поля, настраиваемые в интерфейсе администратора
    ////////////////////////////////////////////////////////////////

    @Updatable
    private String comment;

    /**
     * Programs start inactive; comparison treats a change of this flag as the first and
     * highest-priority difference.
     */
    @Updatable
    private boolean active = false;

    /**
     * Флаг, указывающий, что в калькулятор НЕ включать расчёты по данной акции
     */
    @Updatable
    @DefaultBool(false)
    private boolean informational = false;

    /**
     * The search type decides whether the elements matter: with ALL_MENU the elements are ignored
     * by both comparison methods.
     */
    @NotNull
    @Updatable
    private SearchInfo searchInfo;

    /**
     * Перечень сотрудников, задействованных в программе
     */
    @Nullable
    @Updatable
    private Set<User> employees;

    /**
     * Набор значений, предназначенных для фильтрации списка сотрудников
     */
    @Nullable
    @Updatable
    private Set<Role> selectedRoles;

    /**
     * Начало периода действия премии, в рамках которого ищем дни для расчёта.
     */
    @NotNull
    @Updatable
    private Date availableFrom;

    /**
     * Конец периода действия премии, в рамках которого ищем дни для расчёта.
     */
    @Nullable
    @Updatable
    private Date availableTo;

    /**
     * Selects which extra filters are compared: COOKING_PLACE_TYPE_REVENUE brings in cookingPlaces
     * and distributionType, PERSONAL_REVENUE brings in restaurantSections.
     */
    @NotNull
    @Updatable
    private IncentiveType incentiveType;

    /**
     * Перечень типов цехов, по которым считаем выручку
     */
    @Updatable
    private Set<CookingPlaceType> cookingPlaces;

    /**
     * Only compared when the incentive type is PERSONAL_REVENUE; null and a non-null set are
     * treated as different.
     */
    @Updatable
    private Set<RestaurantSection> restaurantSections;

    /**
     * Has a getter but no setter here, so its value comes from persistence; null and any non-null
     * set, even an empty one, count as different in comparison.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private Set<Conception> conceptions;

    /**
     * Compared as a whole in isCalculationAlgorithmEqual; no branching on its value happens in
     * this class.
     */
    @NotNull
    @Updatable
    private CalculationType calculationType;

    /**
     * Chooses which reward data is in effect: FIXED_PAYMENT uses fixedCompensationValue,
     * REVENUE_LEVEL uses the revenue map and revenue periods, QUANTITY uses
     * quantityCompensationMap.
     */
    @NotNull
    @Updatable
    private CompensationType compensationType;

    /**
     * Значение типа фиксированной компенсации
     */
    @Updatable
    private BigDecimal fixedCompensationValue;

    /**
     * Revenue periods are derived from this only when compensationType is REVENUE_LEVEL, but MONTH
     * also forces isRevenuePayOnce and needLoadPayments to true regardless of the compensation
     * type.
     */
    @Updatable
    private RevenueCalculationType revenueCalculationType;

    /**
     * Compared only when the revenue calculation type is MONTH.
     */
    @Updatable
    private RevenueKpiType revenueKpiType;

    /**
     * Affects behaviour only for cooking-place revenue programs, through
     * isCookingPlaceUniformDistribution and the cooking-place comparison branch.
     */
    @Nullable
    @Updatable
    private DistributionType distributionType;

    /**
     * Raw flag; isRevenuePayOnce combines it with the compensation and calculation types, so read
     * it through that method.
     */
    @Updatable
    private boolean revenuePayOnce = false;

    /**
     * Stored truncated to the start of the day by its setter; the PERIOD calculation requires both
     * this and revenueEndDate to be non-null.
     */
    @Nullable
    @Updatable
    private Date revenueStartDate;

    /**
     * Also truncated to the start of the day; revenue intervals extend it to the start of the next
     * day so the whole end day counts.
     */
    @Nullable
    @Updatable
    private Date revenueEndDate;

    /**
     * Таблица значений - граница -> сумма вознаграждения.
     */
    @NotNull
    @javax.validation.constraints.NotNull
    @Updatable
    private Map<BigDecimal, BigDecimal> revenueCompensationMap = Maps.newHashMap();

    /**
     * Таблица значений - граница -> название уровня для отображения.
     */
    @NotNull
    @javax.validation.constraints.NotNull
    @Updatable
    private Map<BigDecimal, String> revenueLevelNames = Maps.newHashMap();

    /**
     * Флаг, если есть =TRUE, то значит при расчёте выручек интервал дат подбирается по условию
     * "выручка от и выше amountFrom"
     * "выручка до amountTo" для false
     */
    @Updatable
    private boolean revenueAmountTypeFrom = false;

    /**
     * Raw flag; isQuantityPayOnce honours it only for QUANTITY compensation.
     */
    @Updatable
    private boolean quantityPayOnce = false;

    /**
     * Keys are plain Objects, so comparison depends on each key's own equals; the map is always
     * replaced by a copy in the setter.
     */
    @NotNull
    @javax.validation.constraints.NotNull
    @Updatable
    private Map<Object, AmountPercent> quantityCompensationMap = Maps.newHashMap();

    /**
     * Перечень департаментов, по которым считаем выручку
     */
    @javax.validation.constraints.NotNull
    @Updatable
    private Set<Department> departments = new HashSet<>();

    /**
     * Перечень типов оплаты, используемых в фильтре заказов.
     * null означает, что фильтрация по типам оплаты не выполняется.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private Set<PaymentType> paymentTypes = null;

    /**
     * Ссылка на основную {@link IncentiveProgram стимулирующую программу}.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private IncentiveProgram mainProgram;

    /**
     * Compared only when both programs have a time constraint period and those periods are equal.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private TimeConstraintType timeConstraintType;

    /**
     * Null means no time constraint; a change from null to non-null, or back, is reported as
     * TIME_CONSTRAINT rather than as a period change.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private DiscountPeriod timeConstraintPeriod;

    ////////////////////////////////////////////////////////////////
    // Конец... Поля, настраиваемые в интерфейсе администратора
    ////////////////////////////////////////////////////////////////

    @NotNull
    public Set<DepartmentEntity> getDepartments() {
        // Returns a new mutable HashSet widened to DepartmentEntity, so changes by the caller
        // never reach the stored set.
        return new HashSet<>(Collections2.transform(departments, x -> x));
    }

    /**
     * Casts every element to Department, so passing another DepartmentEntity implementation throws
     * ClassCastException; a null set throws NullPointerException in the loop. The stored result is
     * unmodifiable.
     */
    public void setDepartments(Set<DepartmentEntity> departments) {
        updating();
        HashSet<Department> result = new HashSet<>();
        for (DepartmentEntity departmentEntity : departments) {
            result.add((Department) departmentEntity);
        }
        this.departments = Collections.unmodifiableSet(result);
        update();
    }

    public void setRevenueCalculationType(RevenueCalculationType revenueCalculationType) {
        updating();
        this.revenueCalculationType = revenueCalculationType;
        update();
    }

    public RevenueCalculationType getRevenueCalculationType() {
        return revenueCalculationType;
    }

    /**
     * True only for REVENUE_LEVEL compensation combined with MONTH calculation;
     * getAvailabilityPeriodRoundMonth relies on this to know getRevenuePeriod(Date) is non-null.
     */
    public boolean isRevenueMonthly() {
        return isRevenueBased() && (revenueCalculationType == RevenueCalculationType.MONTH);
    }

    public boolean isActive() {
        return active;
    }

    @NotNull
    public CalculationType getCalculationType() {
        return calculationType;
    }

    public BigDecimal getFixedCompensationValue() {
        return fixedCompensationValue;
    }

    public String getComment() {
        return comment;
    }

    @Nullable
    public Set<User> getEmployees() {
        // Null is passed through rather than turned into an empty set, because null means the
        // participants come from selectedRoles instead.
        return employees != null ? Collections.unmodifiableSet(employees) : null;
    }

    /**
     * При запросе сотрудников, задействованных в программе: если
     * <li>{@link #employees} не null, возвращаем его</li>
     * <li>иначе, если {@link #selectedRoles} непусто, возвращаем всех неудалённых сотрудников по выбранным ролям</li>
     * <li>иначе возвращаем пустое множество сотрудников</li>
     * <br/>
     */
    @NotNull
    public Set<User> getEmployeesNotNull() {
        // An explicit employee set wins even when empty: an empty set returns no employees without
        // consulting the roles.
        if (employees != null) {
            return Collections.unmodifiableSet(employees);
        }

        final Set<Role> roles = getSelectedRoles();
        // The UsersDao is looked up and queried only when at least one role is selected, and again
        // on every call; with null or empty roles the result is an empty set.
        final Set<User> users = roles != null && !roles.isEmpty()
            ? RestoServiceLocator.get(UsersDao.class).getNotDeletedUsersByAnyRole(roles)
            : Collections.emptySet();

        return users;
    }

    @NotNull
    public Date getAvailableFrom() {
        return DateUtils.copyDateNotNull(availableFrom);
    }

    @Nullable
    public Date getAvailableTo() {
        return DateUtils.copyDate(availableTo);
    }

    @NotNull
    public Date getAvailableFromDate() {
        // Start of the availability day; requireNonNull makes an unloaded instance fail here
        // instead of deep inside date handling.
        return DateUtils.toStartOfTheDay(Objects.requireNonNull(availableFrom));
    }

    @Nullable
    public Date getAvailableToDate() {
        // Null means the program is open-ended, and the availability intervals then have no upper
        // bound.
        return availableTo != null ? DateUtils.toStartOfTheDay(availableTo) : null;
    }

    @NotNull
    public IncentiveType getIncentiveType() {
        return incentiveType;
    }

    @NotNull
    public CompensationType getCompensationType() {
        return compensationType;
    }

    @Nullable
    public Date getRevenueStartDate() {
        return DateUtils.copyDate(revenueStartDate);
    }

    @Nullable
    public Date getRevenueEndDate() {
        return revenueEndDate;
    }

    @NotNull
    public Map<BigDecimal, BigDecimal> getRevenueCompensationMap() {
        // Read-only view over the stored map, so callers cannot change the thresholds without
        // going through the setter.
        return Collections.unmodifiableMap(revenueCompensationMap);
    }

    public boolean isQuantityPayOnce() {
        // For example, quantityPayOnce set to true on a FIXED_PAYMENT program still yields false
        // here.
        return (compensationType == CompensationType.QUANTITY) && quantityPayOnce;
    }

    public boolean isCookingPlaceUniformDistribution() {
        // Uniform distribution counts only for COOKING_PLACE_TYPE_REVENUE programs; the same
        // distribution type on any other incentive type yields false.
        return this.isCookingPlace() && (distributionType == DistributionType.UNIFORM);
    }

    private boolean isCookingPlace() {
        return incentiveType == IncentiveType.COOKING_PLACE_TYPE_REVENUE;
    }

    @NotNull
    public Map<Object, AmountPercent> getQuantityCompensationMap() {
        return Collections.unmodifiableMap(quantityCompensationMap);
    }

    public void setComment(String comment) {
        updating();
        this.comment = comment;
        update();
    }

    public void setActive(boolean bonusActive) {
        updating();
        this.active = bonusActive;
        update();
    }

    public void setEmployees(@Nullable Set<User> employees) {
        updating();
        // Copies into a new HashSet so later changes to the caller's set do not alter the program;
        // null keeps the role-based fallback of getEmployeesNotNull.
        this.employees = employees != null ? new HashSet<>(employees) : null;
        update();
    }

    public void setAvailableFrom(@NotNull Date availableFrom) {
        updating();

        this.availableFrom = DateUtils.copyDateNotNull(availableFrom);
        update();
    }

    public void setAvailableTo(@Nullable Date availableTo) {
        updating();
        this.availableTo = DateUtils.copyDate(availableTo);
        update();
    }

    public void setIncentiveType(@NotNull IncentiveType incentiveType) {
        updating();
        this.incentiveType = incentiveType;
        update();
    }

    @Nullable
    public Set<CookingPlaceType> getCookingPlaces() {
        return cookingPlaces != null ? Collections.unmodifiableSet(cookingPlaces) : null;
    }

    public void setCookingPlaces(@Nullable Set<CookingPlaceType> cookingPlaces) {
        updating();
        this.cookingPlaces = cookingPlaces != null ? new HashSet<>(cookingPlaces) : null;
        update();
    }

    @Nullable
    public Set<RestaurantSection> getRestaurantSections() {
        return restaurantSections != null ? Collections.unmodifiableSet(restaurantSections) : null;
    }

    @Nullable
    public Set<Conception> getConceptions() {
        return conceptions != null ? Collections.unmodifiableSet(conceptions) : null;
    }

    public void setRestaurantSections(@Nullable Set<RestaurantSection> restaurantSections) {
        updating();
        this.restaurantSections = restaurantSections != null ? new HashSet<>(restaurantSections) : null;
        update();
    }

    public void setCompensationType(@NotNull CompensationType compensationType) {
        updating();
        this.compensationType = compensationType;
        update();
    }

    public void setFixedCompensationValue(BigDecimal fixedCompensationValue) {
        updating();
        this.fixedCompensationValue = fixedCompensationValue;
        update();
    }

    public void setRevenuePayOnce(boolean revenuePayOnce) {
        updating();
        this.revenuePayOnce = revenuePayOnce;
        update();
    }

    public void setRevenueStartDate(@Nullable Date revenueStartDate) {
        updating();
        // Truncation keeps revenue periods aligned to whole days, so two programs whose start
        // differs only in time of day produce equal revenue periods.
        this.revenueStartDate = revenueStartDate != null ? DateUtils.toStartOfTheDay(revenueStartDate) : null;
        update();
    }

    public void setRevenueEndDate(@Nullable Date revenueEndDate) {
        updating();
        this.revenueEndDate = revenueEndDate != null ? DateUtils.toStartOfTheDay(revenueEndDate) : null;
        update();
    }

    public void setRevenueCompensationMap(@NotNull Map<BigDecimal, BigDecimal> revenueCompensationMap) {
        updating();
        // Copies the map, so a later edit of the caller's map cannot change the thresholds behind
        // the program's back.
        this.revenueCompensationMap = new HashMap<>(revenueCompensationMap);
        update();
    }

    public void setQuantityPayOnce(boolean quantityPayOnce) {
        updating();
        this.quantityPayOnce = quantityPayOnce;
        update();
    }

    public void setQuantityCompensationMap(@NotNull Map<Object, AmountPercent> quantityCompensationMap) {
        updating();
        this.quantityCompensationMap = new HashMap<>(quantityCompensationMap);
        update();
    }

    public void setCalculationType(@NotNull CalculationType calculationType) {
        updating();
        this.calculationType = calculationType;
        update();
    }

    @Nullable
    public Set<Role> getSelectedRoles() {
        return selectedRoles != null ? Collections.unmodifiableSet(selectedRoles) : null;
    }

    public void setSelectedRoles(@Nullable Set<Role> selectedRoles) {
        updating();
        this.selectedRoles = selectedRoles != null ? new HashSet<>(selectedRoles) : null;
        update();
    }

    @NotNull
    public SearchInfo getSearchInfo() {
        return searchInfo;
    }

    public void setSearchInfo(@NotNull SearchInfo searchInfo) {
        updating();
        // Rebuilds the SearchInfo from type and elements, as the constructor does.
        this.searchInfo = new SearchInfo(searchInfo.getSearchType(), searchInfo.getElements());
        update();
    }

    @Nullable
    public DistributionType getDistributionType() {
        return distributionType;
    }

    public void setDistributionType(@Nullable DistributionType distributionType) {
        updating();
        this.distributionType = distributionType;
        update();
    }

    @Nullable
    public Set<PaymentType> getPaymentTypes() {
        return paymentTypes != null ? Collections.unmodifiableSet(paymentTypes) : null;
    }

    public void setPaymentTypes(@Nullable Set<PaymentType> paymentTypes) {
        updating();
        this.paymentTypes = paymentTypes != null ? new HashSet<>(paymentTypes) : null;
        update();
    }

    public boolean isFilteringByPaymentTypes() {
        // Only null disables the filter; an empty set still counts as filtering and also makes
        // needLoadPayments true.
        return paymentTypes != null;
    }

    public boolean isAllMenu() {
        // Throws NullPointerException if searchInfo has not been loaded yet.
        return searchInfo.getSearchType() == SearchType.ALL_MENU;
    }

    public boolean isRevenuePayOnce() {
        // Monthly calculation always pays once, whatever the flag or compensation type; otherwise
        // pay-once requires REVENUE_LEVEL and the flag, e.g. FIXED_PAYMENT with the flag set gives
        // false.
        return ((compensationType == CompensationType.REVENUE_LEVEL) && revenuePayOnce)
            || (revenueCalculationType == RevenueCalculationType.MONTH);
    }

    public boolean isInformational() {
        return informational;
    }

    public void setInformational(boolean informational) {
        updating();
        this.informational = informational;
        update();
    }

    @NotNull
    public Map<BigDecimal, String> getRevenueLevelNames() {
        // Unlike getRevenueCompensationMap, this returns the stored map itself, so changes made
        // through it affect the program directly.
        return revenueLevelNames;
    }

    public void setRevenueLevelNames(@NotNull Map<BigDecimal, String> revenueLevelNames) {
        updating();
        // Keeps the caller's map instance as is, with no copy.
        this.revenueLevelNames = revenueLevelNames;
        update();
    }

    public boolean isRevenueAmountTypeFrom() {
        return revenueAmountTypeFrom;
    }

    public void setRevenueAmountTypeFrom(boolean revenueAmountTypeFrom) {
        updating();
        this.revenueAmountTypeFrom = revenueAmountTypeFrom;
        update();
    }

    @Nullable
    public IncentiveProgram getMainProgram() {
        return mainProgram;
    }

    public void setMainProgram(@Nullable IncentiveProgram mainProgram) {
        updating();
        this.mainProgram = mainProgram;
        update();
    }

    public RevenueKpiType getRevenueKpiType() {
        return revenueKpiType;
    }

    public void setRevenueKpiType(RevenueKpiType revenueKpiType) {
        updating();
        this.revenueKpiType = revenueKpiType;
        update();
    }

    @Nullable
    public TimeConstraintType getTimeConstraintType() {
        return timeConstraintType;
    }

    public void setTimeConstraintType(@Nullable TimeConstraintType timeConstraintType) {
        updating();
        this.timeConstraintType = timeConstraintType;
        update();
    }

    @Nullable
    public DiscountPeriod getTimeConstraintPeriod() {
        return timeConstraintPeriod;
    }

    public void setTimeConstraintPeriod(@Nullable DiscountPeriod timeConstraintPeriod) {
        updating();
        this.timeConstraintPeriod = timeConstraintPeriod;
        update();
    }

    /**
     * Определяет, является ли стимулирующая программа основанной на выручке с суммой вознаграждения, зависящей от выручки,
     * или нет
     *
     * @return true если программа основана на выручке, false - в противном случае
     */
    public boolean isRevenueBased() {
        // Any compensation type other than REVENUE_LEVEL, including null, makes the program not
        // revenue-based.
        return (compensationType == CompensationType.REVENUE_LEVEL);
    }

    /**
     * Определяет, требуется ли сохранять выручку по данной стимулирующей программе
     *
     * @return true, если программа основана на выручке и тип расчёта выручки не SHIFT и не MONTH, false - в противном случае
     */
    public boolean needStoreRevenue() {
        // True for REVENUE_LEVEL with any calculation type except SHIFT and MONTH, which covers
        // ALL, PERIOD and a null type.
        return isRevenueBased() &&
            (revenueCalculationType != RevenueCalculationType.SHIFT && revenueCalculationType != RevenueCalculationType.MONTH );
    }

    public IntervalCriteria<Date> getAvailabilityPeriod() {
        // Both ends are day starts and inclusive; a null availableTo leaves the upper bound open.
        return IntervalCriteria.betweenInclusive(DateUtils.toStartOfTheDay(getAvailableFrom()), getAvailableToDate());
    }

    public IntervalCriteria<Date> getAvailabilityPeriodRoundMonth() {
        // For monthly revenue programs the window widens to whole months. A start on the 15th
        // moves back to the 1st of that month, and an end on the 10th becomes the 1st of the
        // following month. Both ends stay inclusive because betweenInclusive is used here.
        if (isRevenueMonthly()) {
            return IntervalCriteria.betweenInclusive(
                DateUtils.toStartOfTheDay(Objects.requireNonNull(getRevenuePeriod(getAvailableFromDate())).getFrom()),
                (availableTo != null)
                    ? DateUtils.toStartOfTheDay(Objects.requireNonNull(
                        getRevenuePeriod(Objects.requireNonNull(getAvailableToDate()))).getTo())
                    : null);
        }
        return getAvailabilityPeriod();
    }


    @Nullable
    public IntervalCriteria<Date> getRevenuePeriod(Date currDate) {
        // Revenue window relative to a given moment; non-revenue programs and SHIFT calculation
        // get null, so callers must handle a missing window.
        if (this.compensationType == CompensationType.REVENUE_LEVEL) {
            switch (revenueCalculationType) {
                case ALL:
                    // ALL takes every revenue before currDate, with no lower bound.
                    return IntervalCriteria.lessThan(currDate);
                case PERIOD:
                    // PERIOD ends at the earlier of currDate and the start of the day after
                    // revenueEndDate, so the end day is fully included but the window never
                    // reaches past currDate. Example: currDate at 18:00 on the end day caps the
                    // window at 18:00. Either date missing throws NullPointerException.
                    Date sessionRevenueEndDate = Ordering.natural().min(currDate,
                        DateUtils.toStartOfTheNextDay(Objects.requireNonNull(revenueEndDate)));
                    return IntervalCriteria.betweenIncludingLower(Objects.requireNonNull(revenueStartDate),
                        sessionRevenueEndDate);
                case MONTH: {
                    // MONTH covers the calendar month of currDate: from its 1st day inclusive to
                    // the 1st of the next month exclusive. A moment on the 20th gives the 1st of
                    // that month up to the 1st of the following month.
                    final Date fromStartMonth = DateUtils.toDate(
                        DateUtils.toLocalDate(currDate).withDayOfMonth(1));
                    final Date toEndMonth = DateUtils.toDate(
                        DateUtils.toLocalDate(currDate).plusMonths(1).withDayOfMonth(1));
                    return IntervalCriteria.betweenIncludingLower(fromStartMonth, toEndMonth);
                }
                case SHIFT:
                default:
                    return null;
            }
        }
        return null;
    }
    @Nullable
    public IntervalCriteria<Date> getRevenuePeriod() {
        // Whole-program revenue window; unlike the dated version, ALL yields an unbounded interval
        // instead of one ending at a given moment.
        if (this.compensationType == CompensationType.REVENUE_LEVEL) {
            switch (revenueCalculationType) {
                case ALL:
                    return IntervalCriteria.all();
                case PERIOD:
                    // Commons Lang Validate.notNull throws NullPointerException, so a PERIOD
                    // program must have both revenue dates set.
                    Validate.notNull(revenueStartDate);
                    Validate.notNull(revenueEndDate);
                    return IntervalCriteria.betweenIncludingLower(
                        revenueStartDate,
                        DateUtils.toStartOfTheNextDay(revenueEndDate));
                case MONTH:
                    // MONTH spans from the 1st of availableFrom's month to the 1st of the month
                    // after availableTo. When there is no end, it runs to the 1st of the month
                    // after today, so the result changes as the calendar advances.
                    final Date availableFromStartMonth = DateUtils.toDate(
                        DateUtils.toLocalDate(availableFrom).withDayOfMonth(1));
                    final Date availableToEndMonth = (availableTo == null) ?
                        DateUtils.toDate(LocalDate.now().plusMonths(1).withDayOfMonth(1))
                        : DateUtils.toDate(DateUtils.toLocalDate(availableTo).plusMonths(1).withDayOfMonth(1));
                    return IntervalCriteria.betweenIncludingLower(availableFromStartMonth, availableToEndMonth);
                case SHIFT:
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Compares every setting that changes how rewards are computed, in a fixed order, and returns
     * the first difference found. Earlier checks hide later ones, so reordering them changes which
     * ProgramDelta callers see. compareWith must be non-null.
     */
    @NotNull
    public ProgramDelta isCalculationAlgorithmEqual(IncentiveProgram compareWith) {

        if (isActive() != compareWith.isActive()) {
            return ProgramDelta.ACTIVE;
        }

        // Start days are compared after truncation, so moving availableFrom to another time on the
        // same day is not a difference.
        if (!Objects.equals(compareWith.getAvailabilityPeriod().getFrom(), getAvailabilityPeriod().getFrom())) {
            return ProgramDelta.AVAILABILITY_PERIOD;
        }

        // An end-date change is only logged; execution continues, so a program that differs only
        // in its end date ends up EQUAL.
        if (!Objects.equals(compareWith.getAvailabilityPeriod().getTo(), getAvailabilityPeriod().getTo())) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("%s: end date is changed. Recalculation will be ignored if only end date is changed.",
                    getName()));
            }
        }

        if (incentiveType != compareWith.getIncentiveType()) {
            return ProgramDelta.INCENTIVE_TYPE;
        }

        // Set equality compares elements only, so the fresh HashSet returned by compareWith is
        // compared fine with the stored unmodifiable set.
        if (!departments.equals(compareWith.getDepartments())) {
            return ProgramDelta.DEPARTMENTS;
        }

        if (incentiveType == IncentiveType.COOKING_PLACE_TYPE_REVENUE) {
            // Together with the next check, a null set against a non-null one is a difference in
            // either direction, while two nulls are equal.
            if ((cookingPlaces != null) && (!cookingPlaces.equals(compareWith.getCookingPlaces()))) {
                return ProgramDelta.COOKING_PLACES;
            }

            if ((cookingPlaces == null) && (compareWith.getCookingPlaces() != null)) {
                return ProgramDelta.COOKING_PLACES;
            }

            // Distribution type matters only inside this cooking-place branch.
            if (distributionType != compareWith.getDistributionType()) {
                return ProgramDelta.COOKING_PLACE_DISTRIBUTION_TYPE;
            }
        }

        if (incentiveType == IncentiveType.PERSONAL_REVENUE) {
            if ((restaurantSections != null) && (!restaurantSections.equals(compareWith.getRestaurantSections()))) {
                return ProgramDelta.RESTAURANT_SECTIONS;
            }

            if ((restaurantSections == null) && (compareWith.getRestaurantSections() != null)) {
                return ProgramDelta.RESTAURANT_SECTIONS;
            }
        }

        // The presence of a payment-type filter is compared first, which is what makes the
        // requireNonNull on the next check hold.
        if (isFilteringByPaymentTypes() != compareWith.isFilteringByPaymentTypes()) {
            return ProgramDelta.FILTERING_BY_PAYMENT_TYPES;
        }

        if (isFilteringByPaymentTypes()
            && !Objects.requireNonNull(getPaymentTypes()).equals(compareWith.getPaymentTypes())) {
            return ProgramDelta.PAYMENT_TYPES;
        }

        if (searchInfo.getSearchType() != compareWith.getSearchInfo().getSearchType()) {
            return ProgramDelta.SEARCH_INFO_TYPE;
        }

        // Elements are compared only when the search type is not ALL_MENU; both types are already
        // known to be equal here.
        if (!isAllMenu() && !searchInfo.getElements().equals(compareWith.getSearchInfo().getElements())) {
            return ProgramDelta.SEARCH_INFO_ELEMENTS;
        }

        if (calculationType != compareWith.getCalculationType()) {
            return ProgramDelta.CALCULATION_TYPE;
        }

        if (compensationType != compareWith.getCompensationType()) {
            return ProgramDelta.COMPENSATION_TYPE;
        }

        // Reached only when both programs share the compensation type, so each branch compares
        // just the data that type uses; a null type throws NullPointerException in the switch.
        switch (compensationType) {
            case FIXED_PAYMENT:
                // compareTo ignores scale, so 5.0 and 5.00 count as equal; a null value on either
                // side throws NullPointerException.
                if (fixedCompensationValue.compareTo(compareWith.getFixedCompensationValue()) != 0) {
                    return ProgramDelta.COMPENSATION_TYPE_FIXED_VALUE;
                }
                break;
            case REVENUE_LEVEL:
                // Map equality uses BigDecimal.equals on keys and values, so a threshold of 1000
                // and one of 1000.00 count as different.
                if (!revenueCompensationMap.equals(compareWith.getRevenueCompensationMap())) {
                    return ProgramDelta.REVENUE_MAP;
                }
                if (revenueCalculationType != compareWith.getRevenueCalculationType()) {
                    return ProgramDelta.REVENUE_CALCULATION_TYPE;
                }
                switch (revenueCalculationType) {
                    case PERIOD:
                        // Non-null because this branch is reached only for REVENUE_LEVEL programs
                        // with PERIOD calculation.
                        if (!Objects.requireNonNull(getRevenuePeriod()).equals(compareWith.getRevenuePeriod())) {
                            return ProgramDelta.REVENUE_PERIOD;
                        }
                        if (isRevenuePayOnce() != compareWith.isRevenuePayOnce()) {
                            return ProgramDelta.REVENUE_PAY_ONCE;
                        }
                        // The from/to amount mode matters only when the program is not paid once,
                        // so it is skipped otherwise.
                        if (!isRevenuePayOnce() && (isRevenueAmountTypeFrom() != compareWith.isRevenueAmountTypeFrom())) {
                            return ProgramDelta.REVENUE_AMOUNT_TYPE_FROM;
                        }
                        break;
                    // For MONTH only the KPI type is compared here; ALL and SHIFT need no extra
                    // checks.
                    case MONTH:
                        if (revenueKpiType != compareWith.getRevenueKpiType()) {
                            return ProgramDelta.REVENUE_MONTH_KPI_TYPE;
                        }
                        break;
                }
                break;
            case QUANTITY:
                // Uses the derived pay-once value, so the raw flag already counts only for
                // QUANTITY programs.
                if (isQuantityPayOnce() != compareWith.isQuantityPayOnce()) {
                    return ProgramDelta.QUANTITY_PAY_ONCE;
                }

                if (!getQuantityCompensationMap().equals(compareWith.getQuantityCompensationMap())) {
                    return ProgramDelta.QUANTITY_MAP;
                }
                break;
        }

        // A period present on only one side yields TIME_CONSTRAINT; the type is compared only
        // after both periods are known to be equal.
        if (timeConstraintPeriod != null) {
            if (compareWith.getTimeConstraintPeriod() == null) {
                return ProgramDelta.TIME_CONSTRAINT;
            }
            if (!timeConstraintPeriod.equals(compareWith.getTimeConstraintPeriod())) {
                return ProgramDelta.TIME_CONSTRAINT_PERIOD;
            }
            if (timeConstraintType != compareWith.getTimeConstraintType()) {
                return ProgramDelta.TIME_CONSTRAINT_TYPE;
            }
        } else if (compareWith.getTimeConstraintPeriod() != null) {
             return ProgramDelta.TIME_CONSTRAINT;
        }

        // Null against any non-null set, and unequal sets, are all reported as CONCEPTIONS.
        if (conceptions != null) {
            if (compareWith.getConceptions() == null) {
                return ProgramDelta.CONCEPTIONS;
            }
            if (!conceptions.equals(compareWith.getConceptions())) {
                return ProgramDelta.CONCEPTIONS;
            }
        } else if (compareWith.getConceptions() != null) {
            return ProgramDelta.CONCEPTIONS;
        }
        return ProgramDelta.EQUAL;
    }

    /**
     * Narrower comparison that covers only what shapes the collected revenue: departments, revenue
     * calculation type with its period or KPI type, payment-type filter and search info.
     * Compensation amounts, the active flag and participants are ignored.
     */
    @NotNull
    public ProgramDelta isRevenueAlgorithmEqual(IncentiveProgram revenueProgram) {
        if (!departments.equals(revenueProgram.getDepartments())) {
            /* если хотим, то можем сверяться по включающим, а не точным сравнением всего списка,
            но пока так */
            return ProgramDelta.DEPARTMENTS;
        }
        // Evaluated before the calculation types are compared. For a PERIOD program it throws when
        // a revenue date is missing, and for MONTH it depends on today's date.
        IntervalCriteria<Date> revenuePeriod = getRevenuePeriod();

        if (revenueCalculationType != revenueProgram.getRevenueCalculationType()) {
            return ProgramDelta.REVENUE_CALCULATION_TYPE;
        }
        // A null revenueCalculationType throws NullPointerException here; a PERIOD program that is
        // not REVENUE_LEVEL gets a null period and fails the requireNonNull below.
        switch (revenueCalculationType) {
            case PERIOD:
                if (!Objects.requireNonNull(revenuePeriod).equals(revenueProgram.getRevenuePeriod())) {
                    return ProgramDelta.REVENUE_PERIOD;
                }
                break;
            case MONTH:
                if (revenueKpiType != revenueProgram.getRevenueKpiType()) {
                    return ProgramDelta.REVENUE_MONTH_KPI_TYPE;
                }
                break;
        }

        if (isFilteringByPaymentTypes() != revenueProgram.isFilteringByPaymentTypes()) {
            return ProgramDelta.FILTERING_BY_PAYMENT_TYPES;
        }

        if (isFilteringByPaymentTypes()
            && !Objects.requireNonNull(getPaymentTypes()).equals(revenueProgram.getPaymentTypes())) {
            return ProgramDelta.PAYMENT_TYPES;
        }

        if (searchInfo.getSearchType() != revenueProgram.getSearchInfo().getSearchType()) {
            return ProgramDelta.SEARCH_INFO_TYPE;
        }

        if (!isAllMenu() && !searchInfo.getElements().equals(revenueProgram.getSearchInfo().getElements())) {
            return ProgramDelta.SEARCH_INFO_ELEMENTS;
        }

        return ProgramDelta.EQUAL;
    }

    public boolean needLoadPayments() {
        // Payments are loaded whenever orders are filtered by payment type or revenue is
        // calculated by month.
        return  isFilteringByPaymentTypes() || (revenueCalculationType == RevenueCalculationType.MONTH);
    }

    @Override
    protected String toStringOverride() {
        // Puts the three type fields in front of the base description.
        return String.format("%s %s %s %s", incentiveType, compensationType, calculationType, super.toStringOverride());
    }

    @Override
    public void validate(@NotNull ValidationInfo info) {
        // Validation of this program consists only of the calculator-level cyclic dependency
        // check; none of this program's own fields are inspected here.
        CalculatorTemplate.checkCyclicDependencies();
    }

    /**
     * Предикат: стимулирующая программа основана на выручке и требует сбора данных о выручке или нет.
     */
    public static final Predicate<IncentiveProgram> PREDICATE_NEED_STORE_REVENUE = p -> p.isRevenueBased() && p.needStoreRevenue();

    /**
     * Предикат, проверяющий, является ли стимулирующая программа активной или нет
     */
    public static final Predicate<IncentiveProgram> PREDICATE_ACTIVE = IncentiveProgram::isActive;

}
