/*
 * Serves the "diagnostics" remote operation, which gathers the server's health warnings into one
 * SystemDiagnosticsResult. getSystemDiagnostics returns a single warning when diagnostics are
 * switched off in the server properties. Otherwise it collects non-normal watchdog results and
 * stops with a reduced result if the server module license has expired. Past that point it checks
 * active users, and store balances against minimums and negative values. A chain server adds a
 * period-length comparison across departments, while a department server adds unprocessed
 * documents, modifiers in the menu, long-open attendances and the prepay tax category. The private
 * helpers each return a flag or a joined message, with null meaning nothing was found.
 */
package resto.watchdog;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentsDao;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeesService;
import resto.back.employees.UserValidator;
import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.back.store.Store;
import resto.back.store.TaxCategory;
import resto.brand.out.BrandInfo;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.AsyncEntityManagerUtil;
import resto.db.EntityManager;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.UserValidationInfo;
import resto.index.IntervalCriteria;
import resto.licensing.LicenseService;
import resto.licensing.LicenseStatus;
import resto.licensing.RegionalFeatureId;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.permissions.Permission;
import resto.replication.ServerInstance;
import resto.rpc.NotLicensed;
import resto.rpc.RemoteService;
import resto.server.SystemService;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "diagnostics")
public class DiagnosticsService {
    private static final RestoLogger LOG =  RestoLogger.getLogger();

    /**
     * Run system diagnostics and return result of its.
     *
     * @param checkSoldModifiers true if necessary to check sold modifier.
     * @param attendanceDateFrom date from which to check employees' attendances.
     * @param stores stores whose balances are checked
     * @return system diagnostic result
     */
    @Op(dontSendEntityUpdates = true)
    @NotLicensed
    public static SystemDiagnosticsResult getSystemDiagnostics(@Arg("checkSoldModifiers") boolean checkSoldModifiers,
                                                               @Arg("attendanceDateFrom") @Nullable Date attendanceDateFrom, @Arg("stores") @NotNull Collection<Store> stores) {
        // The property is read on every call; all flags and counts in the returned result are
        // false or zero in this case.
        if (!RestoServiceLocator.get(RestoProperties.class).isSystemDiagnosticsEnabled()) {
            LOG.warn("System diagnostics are disabled. In order to enable system diagnostics set system-diagnostics-enabled=true and restart the server.");
            List<CheckResult> errorsAndWarnings = Lists.newArrayList(
                    new CheckResult(ProblemSeverity.WARNING, LocalizationUtil.getMessage(RestoServerResources.SYSTEM_DIAGNOSTICS_DISABLED)));
            return new SystemDiagnosticsResult(false, errorsAndWarnings, null, null, false,
                    false, false, false, false, 0, 0, false);
        }

        // now is the operation date, and today and tomorrow are the starts of its day and of the
        // next day. nowLocalDateTime comes from the system clock instead and is used only for
        // attendance age.
        Date now = TerminalSessionImpl.getOpDate();
        Date today = DateUtils.toStartOfTheDay(TerminalSessionImpl.getOpDate());
        Date tomorrow = DateUtils.toStartOfTheNextDay(today);
        LocalDateTime nowLocalDateTime = LocalDateTime.now();

        // Request WatchDog check results
        Collection<CheckResult> watchdogCheckResults = SystemService.getWatchdogCheckResults();
        // Results with NORMAL severity, or with a null or blank message, are dropped, so only
        // errors and warnings with text reach the result.
        List<CheckResult> errorsAndWarnings = watchdogCheckResults.stream()
                .filter(res -> res.getSeverity() != ProblemSeverity.NORMAL && res.getMessage() != null && !res.getMessage().trim().isEmpty())
                .collect(Collectors.toList());

        // The first constructor flag is true only in this expired-license result; the user,
        // balance and later checks do not run in that case.
        LicenseStatus serverModuleState = LicenseService.getServerModuleState(true);
        if (serverModuleState == LicenseStatus.EXPIRED) {
            return new SystemDiagnosticsResult(true, errorsAndWarnings, null,
                    null, false, false, false, false, false, 0, 0,
                    false);
        }
        // Validate user data
        String userDataDiagnostics = getUserDataDiagnostics();

        // Negative balances are checked only on a department server whose cafe setup asks for it;
        // the minimum-balance check runs on both kinds of server.
        boolean checkNegativeBalance = !ServerInstance.isChain() && CafeSetup.getCafe().isWarnOnNegativeBalances();
        boolean warnBalanceLessThanMin = false;
        boolean warnNegativeBalance = false;

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // OUTER products are left out of the minimum-balance comparison. getAllCopy is not
        // filtered by deletion, unlike the modifier check below.
        List<Product> allProducts = em.getAllCopy(Product.class).stream()
                .filter(candidate -> candidate.getType() != ProductType.OUTER)
                .collect(Collectors.toList());

        for (Store store : stores) {
            // Balances are taken as of the start of tomorrow, so today's transactions are
            // included.
            Map<Product, BigDecimal> productAmounts = RestoServiceLocator.get(TransactionsDao.class)
                    .getTotalGroupedAmount(tomorrow, store).getAmounts();
            // Once a flag is true, its check is skipped for the remaining stores. The loop stops
            // early only when both warnings are true; when negative balances are not checked, it
            // keeps querying balances for every store.
            if (!warnBalanceLessThanMin) {
                warnBalanceLessThanMin = hasStoreBalanceLessThanMin(store, allProducts, productAmounts);
                if (warnBalanceLessThanMin && checkNegativeBalance && warnNegativeBalance) {
                    break;
                }
            }
            if (checkNegativeBalance && !warnNegativeBalance) {
                warnNegativeBalance = hasNegativeBalances(productAmounts.values());
                if (warnNegativeBalance && warnBalanceLessThanMin) {
                    break;
                }
            }
        }

        // The chain result carries the period-length text and only the minimum-balance flag; the
        // document, modifier, attendance and tax checks do not run on a chain server.
        if (ServerInstance.isChain()) {
            // Validate Period Length
            String periodLengthDiagnostics = getPeriodLengthDiagnostics();

            return new SystemDiagnosticsResult(false, errorsAndWarnings, userDataDiagnostics, periodLengthDiagnostics, false,
                    false, false, warnBalanceLessThanMin, false,
                    0, 0, false);
        }

        // A department server needs the attendance start date. A null date ends the call with an
        // exception after the watchdog, user and balance checks have already run.
        if (attendanceDateFrom == null) {
            throw RestoException.format("AttendanceDateFrom must be not null in RMS configuration.");
        }


        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        // Validate not processed sales & write off documents
        boolean warnSalesDocuments = false;
        boolean warnWriteOffDocuments = false;
        // Document checks run only when the cafe forbids processing sales documents that lead to
        // negative balances; otherwise both document flags stay false.
        boolean warnNotProcessedDocuments = !CafeSetup.getCafe().isAllowProcessSalesDocumentsThatBringsToNegativeBalances();
        if (warnNotProcessedDocuments) {
            DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
            // Only documents dated from the current period start onward are considered.
            IntervalCriteria<Date> interval = IntervalCriteria.greaterOrEqualsThan(entityManager.getPeriodStartDate());
            warnSalesDocuments = documentsDao.existNotProcessedSalesDocuments(interval, null);
            warnWriteOffDocuments = documentsDao.existNotProcessedWriteoffDocuments(interval, null);
        }

        // Validate sold modifiers
        boolean warnSoldModifiers = false;
        if (checkSoldModifiers) {
            // The first non-deleted modifier that is in the RMS department's menu, or is included
            // in menus by default, sets the warning and ends the scan.
            for (Product product : entityManager.getAllNotDeletedCopy(Product.class)) {
                if (product.getType() == ProductType.MODIFIER && (product.isIncludedInMenu(CorporationService.getRMSCorporatedHierarchy().getDepartment())
                        || product.isDefaultIncludedInMenu())) {
                    warnSoldModifiers = true;
                    break;
                }
            }
        }

        // Count attendances left open for two or more days, for deleted & not deleted employees
        int deletedEmployeesAttendances;
        int notDeletedEmployeesAttendances;

        // Without the attendance permission, both counts are reported as zero instead of being
        // computed.
        if (TerminalSessionImpl.checkPermission(Permission.CAN_ACCESS_ATTENDANCES)) {
            Collection<EmployeeAttendanceEntry> attendanceEntries = EmployeesService.getAllAttendanceEntriesByIntersection(attendanceDateFrom, now);

            // An attendance is overdue when it has no end date and DateUtils.getDaysBetween gives
            // at least two days from its start to now.
            List<EmployeeAttendanceEntry> overdueAttendances = attendanceEntries.stream()
                    .filter(attendance -> attendance.getDateTo() == null &&
                            DateUtils.getDaysBetween(DateUtils.toLocalDateTime(attendance.getDateFrom()), nowLocalDateTime) >= 2)
                    .collect(Collectors.toList());

            // toIntExact throws ArithmeticException if the count exceeds the int range. The
            // not-deleted count is the remainder, so the two counts always add up to the overdue
            // total.
            deletedEmployeesAttendances = Math.toIntExact(overdueAttendances.stream()
                    .filter(att -> att.getEmployee().isDeleted())
                    .count());
            notDeletedEmployeesAttendances = overdueAttendances.size() - deletedEmployeesAttendances;
        } else {
            deletedEmployeesAttendances = 0;
            notDeletedEmployeesAttendances = 0;
        }

        boolean warnCafeSetupPrepayNds = false;

        // The prepay tax check applies only when the regional feature is on; a cafe with no prepay
        // tax category gives no warning.
        boolean useCalculatedPrepayTaxCategory = LicenseService.isRegionalFeatureEnabled(RegionalFeatureId.USE_CALCULATED_PREPAY_TAX_CATEGORY);
        if (useCalculatedPrepayTaxCategory) {

            CafeSetup cafe = CafeSetup.getCafe();
            TaxCategory prepayNds = cafe.getPrepayTaxCategory();
            if (prepayNds != null && !prepayNds.isCalculated()) {
                warnCafeSetupPrepayNds = true;
            }
        }

        return new SystemDiagnosticsResult(false, errorsAndWarnings, userDataDiagnostics, null,
                warnSalesDocuments, warnWriteOffDocuments, warnNegativeBalance, warnBalanceLessThanMin,
                warnSoldModifiers, deletedEmployeesAttendances, notDeletedEmployeesAttendances, warnCafeSetupPrepayNds);
    }

    /**
     * Returns true on the first strictly negative value; zero balances do not count, and an empty
     * collection gives false.
     */
    private static boolean hasNegativeBalances(Iterable<BigDecimal> balances) {
        for (BigDecimal productBalance : balances) {
            if (productBalance.signum() == -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * A product missing from the store's balances counts as zero, so a product with minimum 5 and
     * no transactions in this store is reported (5 > 0). A balance equal to the minimum is not
     * reported, and neither is a product with no minimum for this store.
     */
    private static boolean hasStoreBalanceLessThanMin(Store store, Iterable<Product> products, Map<Product, BigDecimal> storeBalances) {
        for (Product product : products) {
            BigDecimal balance = storeBalances.getOrDefault(product, BigDecimal.ZERO);
            BigDecimal minBalance = product.getMinimalStoreBalanceLevelForStore(store);
            if (minBalance != null && minBalance.compareTo(balance) > 0) {
                return true;
            }
        }

        return false;
    }

    @Nullable
    private static String getUserDataDiagnostics() {
        // May be null; the value is passed to the validator as it is.
        DepartmentEntity currDepartment = ServerInstance.getCurrent().getCurrentNode().getSingleDepartmentOrNull();

        Map<User, UserValidationInfo> infoMap = new UserValidator().checkActiveUsers(currDepartment);
        // Messages go into a set, so identical lines appear once; they are then sorted
        // alphabetically and joined by newlines, and the method returns null when no user has a
        // problem.
        Set<String> messageSet = infoMap.entrySet().stream()
                .map(userInfo -> LocalizationUtil.getMessage(RestoServerResources.UserValidationError,
                        userInfo.getKey().getName(), userInfo.getValue().getMessage()))
                .collect(Collectors.toSet());
        if (messageSet.isEmpty()) {
            return null;
        } else {
            List<String> messageList = new ArrayList<>(messageSet);
            Collections.sort(messageList);
            return String.join("\n", messageList);
        }
    }

    @Nullable
    private static String getPeriodLengthDiagnostics() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        StringBuilder message = new StringBuilder();
        Collection<Department> departments = em.getAllNotDeletedCopy(Department.class);

        // The chain's own period length, which every department is compared against.
        Integer chainPeriod = RestoServiceLocator.get(AsyncEntityManagerUtil.class).definePeriodLength();

        for (Department department : departments) {
            Integer rmsPeriod = department.getPeriodLength();
            // Departments with no period length of their own are skipped. The comparison uses
            // equals, so a null chain period differs from every department period that is set.
            if (rmsPeriod != null && !rmsPeriod.equals(chainPeriod)) {
                message.append(LocalizationUtil.getMessage(RestoServerErrors.PeriodDiffersCheckMessage,
                        department.getName(), rmsPeriod, chainPeriod, BrandInfo.CHAIN_APP_WIN));
                message.append('\n');
            }
        }

        return message.isEmpty() ? null : message.toString();
    }


}
