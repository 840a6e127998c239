/*
 * Runs a periodic watchdog check of the server's licensing state and folds every problem it finds
 * into one severity plus a joined, localized message. performCheck first exits early when license
 * checks are disabled, then releases timed-out connections and saves license data when saving is
 * not synchronous. It then inspects, in order, the last license-state save failure, the server
 * module status, the expiry date, certificate expiry, the online licensing response and, for demo
 * licenses, monthly revenue. Each finding raises maxSeverity through natural ordering and adds a
 * message line. The demo revenue result is cached in instance fields and reloaded only after a
 * configured period, so one instance must persist across calls.
 */
package resto.watchdog;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.brand.out.BrandInfo;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.CorporationService;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.customization.EditionManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.front.CafeSetup;
import resto.front.currency.Currency;
import resto.licensing.LicenseSaver;
import resto.licensing.LicenseService;
import resto.licensing.LicenseStatus;
import resto.licensing.ModuleId;
import resto.licensing.RestrictionId;
import resto.licensing.client.IIikoBizLicenseQueryService;
import resto.licensing.client.IikoBizLicenseQueryController;
import resto.licensing.online.OnlineLicensingResponse;
import resto.licensing.online.OnlineLicensingStatus;
import resto.localization.LocalizationUtil;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;
import resto.watchdog.notification.OnlineLicensingResponseProvider;

import static resto.localization.LocalizationUtil.getMessage;
import static resto.localization.generated.RestoServerResources.WATCHDOG_LICENSE_CERTIFICATE_EXPIRES_SOON;
import static resto.localization.generated.RestoServerResources.WATCHDOG_LICENSE_EXPIRES_IN_LESS_THAN_A_DAY;
import static resto.localization.generated.RestoServerResources.WATCHDOG_LICENSE_EXPIRES_SOON;
import static resto.localization.generated.RestoServerResources.WATCHDOG_LICENSE_HAS_EXPIRED;
import static resto.localization.generated.RestoServerResources.WATCHDOG_LICENSE_INFO;
import static resto.localization.generated.RestoServerResources.WATCHDOG_LICENSE_NEED_ONLINE_CHECK_SOON;
import static resto.localization.generated.RestoServerResources.WATCHDOG_LICENSE_RESTRICTION_ON_REVENUE_EXCEEDED;
import static resto.localization.generated.RestoServerResources.WATCHDOG_LICENSE_UNABLE_TO_RELOAD_VALID;
import static resto.utils.DateUtils.getDaysBetween;
import static resto.utils.DateUtils.getHoursBetween;
import static resto.utils.DateUtils.getSecondsBetween;
import static resto.utils.DateUtils.min;
import static resto.utils.DateUtils.toDate;
import static resto.utils.DateUtils.toLocalDateTime;

public class LicenseChecker extends AbstractWatchDogChecker implements MaxExistingRevenueProvider, OnlineLicensingResponseProvider
{
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Time of the last demo revenue reload; null forces a reload on the first demo check.
     */
    private LocalDateTime lastCheckDateTime = null;
    /**
     * Severity of the last demo revenue evaluation; reset to NORMAL on every reload and returned
     * as-is when the cached pair has a null part.
     */
    private ProblemSeverity lastDemoRevenueExceededCheckResult = ProblemSeverity.NORMAL;
    /**
     * Cached pair of month revenue and that month's last day, as returned by the revenue provider.
     */
    private Pair<BigDecimal, LocalDate> lastDemoMaxRevenue = null;

    private final LicenseSaver licenseSaver = new LicenseSaver();

    public LicenseChecker(boolean canRunWhileStarting)
    {
        this.canRunWhileStarting = canRunWhileStarting;
        // Prepared once here; performCheck later calls save on this same saver.
        licenseSaver.initialize();
    }

    @Override
    @NotNull
    public Pair<BigDecimal, LocalDate> getFirstExceededOrMaxExistingRevenue(BigDecimal maxRevenueForDemo)
    {
        return getFirstExceededOrMaxExistingRevenueImpl(maxRevenueForDemo);
    }

    @Override
    @NotNull
    public Currency getCurrency()
    {
        // The corporation currency decides how the demo revenue limit is formatted in the exceeded
        // message.
        final Corporation corporation = CorporationService.getCorporation();

        final Currency currency = corporation.getCurrency();

        return currency;
    }

    @Override
    public boolean shouldCheckRestrictionOnIikoBiz()
    {
        // Always true here, so reloads through this class also report revenue to the remote
        // license query service; other providers can return false to skip that network call.
        return true;
    }

    @Override
    public OnlineLicensingResponse getOnlineLicensingResponse()
    {
        OnlineLicensingResponse response;
        try
        {
            // On a RuntimeException the last stored response is used instead, so performCheck
            // still gets a response to inspect after an internal failure.
            response = LicenseService.checkLicenseOnline(false);
        }
        catch (RuntimeException e)
        {
            LOG.warn.format(e, "Cannot check license due to internal error");
            // Fall back to the last known response
            response = LicenseService.getLicensingState().getLastResponse();
        }
        return response;
    }

    @NotNull
    private static Pair<BigDecimal, LocalDate> getFirstExceededOrMaxExistingRevenueImpl(final BigDecimal maxRevenueForDemo)
    {
        // Each row is year, month and payment sum, ordered oldest month first, which makes "first
        // exceeded" mean the earliest offending month.
        return HibernateSession.exec(() -> {
            final List<Object[]> revenues = HibernateSession.get().createQuery(MAX_REVENUE_QUERY).list();

            // With no payment rows the result is zero revenue dated today, which never exceeds a
            // non-negative limit.
            if (revenues == null || revenues.isEmpty())
            {
                return new Pair<>(BigDecimal.ZERO, LocalDate.now());
            }

            int ind = 0;
            BigDecimal maxRevenue = BigDecimal.ZERO;
            int indexOfMaxRevenue = 0;
            boolean revenueExceeded = false;

            // Stops at the first month strictly above the limit; otherwise tracks the largest
            // month, keeping the earliest on ties because only a strictly greater sum replaces it.
            // Example with limit 100: sums 40, 120, 90 stop at index 1 and return 120; sums 40,
            // 70, 70 give index 1 as the maximum.
            for (Object[] rev : revenues)
            {
                // A null monthly sum counts as zero.
                final BigDecimal revenue = MoreObjects.firstNonNull((BigDecimal) rev[2], BigDecimal.ZERO);
                if (revenue.compareTo(maxRevenueForDemo) > 0)
                {
                    revenueExceeded = true;
                    break;
                }

                if (revenue.compareTo(maxRevenue) > 0)
                {
                    maxRevenue = revenue;
                    indexOfMaxRevenue = ind;
                }
                ind++;
            }

            // After a full scan ind equals the row count, so it must be reset to the maximum's
            // index; when all sums are zero that index stays 0.
            if (!revenueExceeded)
            {
                ind = indexOfMaxRevenue;
            }

            final Object[] row = revenues.get(ind);

            final Integer year = (Integer)row[0];
            final Integer month = (Integer)row[1];
            final BigDecimal revenue = MoreObjects.firstNonNull((BigDecimal)row[2], BigDecimal.ZERO);
            // Converts the row to the last day of its month: month 2 gives the first of February
            // plus one month minus one day, the 28th or 29th.
            final LocalDate revenueDate = LocalDate.of(year, month, 1).plusMonths(1).minusDays(1);

            return new Pair<>(revenue, revenueDate);
        });
    }

    /**
     * HQL that groups payment events by close-time year and month; the ascending order is required
     * by the scan above.
     */
    private static final String MAX_REVENUE_QUERY =
        "SELECT YEAR(ope.closeTime), MONTH(ope.closeTime), SUM(ope.orderSum) " +
        " FROM OrderPaymentEvent ope " +
        " GROUP BY YEAR(ope.closeTime), MONTH(ope.closeTime) " +
        " ORDER BY YEAR(ope.closeTime) ASC, MONTH(ope.closeTime) ASC " +
        "";

    /**
     * Sends the revenue figure to the remote license query service over SOAP, overriding the
     * endpoint with the base URL from LicenseService plus a fixed path. Only WebServiceException
     * is caught and logged, so connection problems do not stop the watchdog check.
     */
    private static void checkRestrictionOnIikoBiz(BigDecimal maxRevenue)
    {
        try
        {
            IikoBizLicenseQueryController controller = new IikoBizLicenseQueryController();
            IIikoBizLicenseQueryService client = controller.getBasicHttpBindingIIikoBizLicenseQueryService();
            final BindingProvider bp = (BindingProvider) client;
            final String url = LicenseService.getIikoBizServicesUrl() + "/IikoBizLicenseQuery";
            bp.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
            final String hwid = LicenseService.getProductId();
            // Passes the product id, a fresh random guid per call, the company name, the
            // restriction key and the revenue.
            client.checkRestriction(hwid, Guid.next().toString(), CafeSetup.getCompanyName(), "MaxRevenuePerMonth", maxRevenue);
        }
        catch (WebServiceException e)
        {
            LOG.error.format("Unable connect to iikoBiz service: %s", e.getMessage());
        }
    }

    /**
     * The timestamp is set last, so if fetching or reporting throws, lastCheckDateTime keeps its
     * old value and the next check retries the reload.
     */
    private void reloadDemoMaxRevenue(final BigDecimal maxRevenueForDemo, final MaxExistingRevenueProvider maxRevenueProvider)
    {
        lastDemoRevenueExceededCheckResult = ProblemSeverity.NORMAL;
        lastDemoMaxRevenue = maxRevenueProvider.getFirstExceededOrMaxExistingRevenue(maxRevenueForDemo);

        if (maxRevenueProvider.shouldCheckRestrictionOnIikoBiz())
        {
            checkRestrictionOnIikoBiz(lastDemoMaxRevenue.getFirst());
        }

        lastCheckDateTime = LocalDateTime.now();
    }

    /**
     * Appends demo revenue messages to errorMessages and returns the resulting severity; chain
     * editions and licenses without a demo restriction always get NORMAL.
     */
    private ProblemSeverity checkDemoRestrictionsIfNeeded(Collection<String> errorMessages, final MaxExistingRevenueProvider maxRevenueProvider)
    {
        // if it is a chain, no demo restrictions
        if (EditionManager.getInstance().current().isChain())
        {
            return ProblemSeverity.NORMAL;
        }

        // no demo restriction on the server module, nothing to check
        if (!LicenseService.isRestrictionPresent(ModuleId.SERVER.getValue(), RestrictionId.DEMO))
        {
            return ProblemSeverity.NORMAL;
        }

        BigDecimal maxRevenueForDemo = LicenseService.getServerModuleDemoMaxRevenue();

        Duration checkRevenuePeriod = LicenseService.getServerModuleDemoCheckRevenuePeriod();
        LocalDateTime now = LocalDateTime.now();

        // Reloads when nothing is cached or the check period has fully elapsed; with a one-hour
        // period and a reload at 10:00, the cache serves every call until the first call after
        // 11:00.
        if (lastCheckDateTime == null || (lastCheckDateTime.plus(checkRevenuePeriod).isBefore(now)))
        {
            reloadDemoMaxRevenue(maxRevenueForDemo, maxRevenueProvider);
        }

        final BigDecimal maxRevenue = lastDemoMaxRevenue.getFirst();
        final LocalDate maxRevenueMonth = lastDemoMaxRevenue.getSecond();

        if (maxRevenue == null || maxRevenueMonth == null)
        {
            return lastDemoRevenueExceededCheckResult;

        }

        // Only revenue strictly above the limit is a problem; equal revenue passes.
        if (maxRevenue.compareTo(maxRevenueForDemo) > 0)
        {
            Currency currency = maxRevenueProvider.getCurrency();
            String currencyPrefix = "";
            String currencySuffix = "";
            // A currency shown after the sum gets a leading space and loses one trailing dot, so
            // "rub." becomes " rub"; one shown before the sum gets a trailing space.
            if (currency.isShowCurrency())
            {
                if (currency.isShowCurrencyAfterSum())
                {
                    currencySuffix = currency.getShortNameForGui();
                    if (!currencySuffix.startsWith(" "))
                    {
                        currencySuffix = " " + currencySuffix;
                    }
                    if (currencySuffix.endsWith("."))
                    {
                        currencySuffix = currencySuffix.substring(0, currencySuffix.length() - 1); // Trim '.'
                    }
                }
                else
                {
                    currencyPrefix = currency.getShortNameForGui();
                    if (!currencyPrefix.endsWith(" "))
                    {
                        currencyPrefix = currencyPrefix + " ";
                    }
                }
            }

            // The limit is passed as intValue, so any fractional part is dropped from the message.
            errorMessages.add(getMessage(WATCHDOG_LICENSE_RESTRICTION_ON_REVENUE_EXCEEDED,
                                         currencyPrefix, maxRevenueForDemo.intValue(), currencySuffix));

            // The grace period ends one month after the last day of the offending month;
            // plusMonths clamps, so a month ending on the 31st can give the 30th.
            LocalDate overdueDate = maxRevenueMonth.plusMonths(1);

            // isBefore is strict, so on the deadline day itself the result is still ERROR with
            // zero days left; only afterwards is it FATAL and the revenue recorded as the
            // MAX_REVENUE_FOR_DEMO restriction state.
            if (overdueDate.isBefore(now.toLocalDate()))
            {
                errorMessages.add(getMessage(WATCHDOG_LICENSE_HAS_EXPIRED));

                lastDemoRevenueExceededCheckResult = ProblemSeverity.FATAL;
                LicenseService.putRestrictionState(ModuleId.SERVER.getValue(),
                                                   RestrictionId.MAX_REVENUE_FOR_DEMO,
                                                   maxRevenue);
            }
            else
            {
                int daysLeft = getDaysBetween(now.toLocalDate(), overdueDate);
                errorMessages.add(getMessage(WATCHDOG_LICENSE_EXPIRES_SOON, daysLeft));

                lastDemoRevenueExceededCheckResult = ProblemSeverity.ERROR;
            }
        }

        return lastDemoRevenueExceededCheckResult;
    }

    @Override
    public CheckResult performCheck()
    {
        // This instance serves as both the online response provider and the revenue provider.
        return performCheck(this, this);
    }

    @VisibleForTesting
    public CheckResult performCheck(OnlineLicensingResponseProvider onlineLicensingResponseProvider, final MaxExistingRevenueProvider maxRevenueProvider)
    {
        // One timestamp is reused for all comparisons below, so expiry, certificate and online day
        // counts agree.
        final LocalDateTime nowLocalDateTime = LocalDateTime.now();
        final Date now = DateUtils.toDate(nowLocalDateTime);

        final RuntimeManager runtimeManager = RestoServiceLocator.get(RuntimeManager.class);
        // When disabled the result is SUCCESS without releasing connections, saving or checking
        // anything.
        if (!runtimeManager.isLicenseCheckEnabled())
        {
            return CheckResult.SUCCESS;
        }

        // A failure here is logged and does not stop the remaining checks.
        try
        {
            // Periodically release connections that have timed out
            LicenseService.releaseConnectionsByTimeout(LocalDateTime.now());
        }
        catch (Exception e)
        {
            LOG.error.format("Release connections by timeout failed: %s", RestoException.getAllCausesMessage(", ", e));
        }

        // Saving happens here only when it is not synchronous; failures are logged, not reported
        // as a check problem.
        if (!LicenseSaver.isSaveSync())
        {
            try
            {
                licenseSaver.save();
            }
            catch (Exception e)
            {
                LOG.error.format("Failed to save license data: %s", RestoException.getAllCausesMessage(", ", e));
            }
        }

        ProblemSeverity maxSeverity = ProblemSeverity.NORMAL;
        Collection<String> messages = new ArrayList<>();

        // Статус лицензии и состояние лицензирования:

        final OnlineLicensingResponse response = onlineLicensingResponseProvider.getOnlineLicensingResponse();

        Exception lastSavingException = LicenseService.getLastSaveLicensingStateException();
        // A previous save failure is reported with INTERNAL_ERROR's severity, with the exception
        // message on a second line when it is not blank.
        if (lastSavingException != null)
        {
            maxSeverity = Ordering.natural().max(maxSeverity, OnlineLicensingStatus.INTERNAL_ERROR.getProblemSeverity());
            String message = LocalizationUtil.getEnumName(OnlineLicensingStatus.INTERNAL_ERROR);
            if (StringUtils.isNotBlank(lastSavingException.getLocalizedMessage()))
            {
                message += "\n" + lastSavingException.getLocalizedMessage();
            }
            messages.add(message);
        }

        // gets server module state
        LicenseStatus state = LicenseService.getServerModuleState(true);
        // MISSED returns FATAL immediately, discarding any messages collected so far.
        if (state == LicenseStatus.MISSED)
        {
            return new CheckResult(ProblemSeverity.FATAL, getMessage(WATCHDOG_LICENSE_UNABLE_TO_RELOAD_VALID));
        }

        Integer expireSeconds = null;
        Integer daysLeft = null;

        // gets expiration date and generates warning messages:
        final Date expireDate = LicenseService.getRestrictionThresholdSafe(ModuleId.SERVER.getValue(), RestrictionId.EXPIRE_DATE, now);
        // The fallback passed in is now, and the comparison below uses reference identity, so the
        // expiry branch is skipped only when that same Date instance comes back.
        if (state == LicenseStatus.EXPIRED)
        {
            maxSeverity = ProblemSeverity.FATAL;
            messages.add(getMessage(WATCHDOG_LICENSE_HAS_EXPIRED));

            // Zero days left also caps daysToCheck at zero in the online check below.
            daysLeft = 0;
        }
        else if (now != expireDate)
        {
            LocalDateTime expireLocalDate = toLocalDateTime(expireDate);
            daysLeft = getDaysBetween(nowLocalDateTime, expireLocalDate);
            expireSeconds = getSecondsBetween(nowLocalDateTime, expireLocalDate);

            // Within the notification window the severity is at least ERROR; a day or more shows
            // days, less shows hours clamped at zero.
            if (daysLeft <= RestoServiceLocator.get(RestoProperties.class).getLicenseNotifyBeforeExpireDays())
            {
                maxSeverity = Ordering.natural().max(maxSeverity, ProblemSeverity.ERROR);

                if (daysLeft >= 1)
                {
                    messages.add(getMessage(WATCHDOG_LICENSE_EXPIRES_SOON, daysLeft));
                }
                else
                {
                    int hoursLeft = getHoursBetween(nowLocalDateTime, expireLocalDate);
                    if (hoursLeft < 0)
                    {
                        hoursLeft = 0;
                    }
                    messages.add(getMessage(WATCHDOG_LICENSE_EXPIRES_IN_LESS_THAN_A_DAY, hoursLeft));
                }
            }
        }

        int notifyOfflinePeriodDays = RestoServiceLocator.get(RestoProperties.class).getLicenseNotifyBeforeOfflinePeriodEndsDays();

        // Проверка срока действия сертификата в модуле:
        final Date certificateExpirationDate = LicenseService.getInstalledLicenseCertificateExpirationDate();
        // Integer millisecond division truncates, so 36 hours left gives 1 day; an expired
        // certificate gives zero or a negative count.
        final long certificateDaysLeft = (certificateExpirationDate.getTime() - now.getTime()) / DateUtils.MILLIS_PER_DAY;

        // The certificate warning reuses the offline-period notification threshold.
        if (certificateDaysLeft <= notifyOfflinePeriodDays)
        {
            messages.add(getMessage(WATCHDOG_LICENSE_CERTIFICATE_EXPIRES_SOON, certificateDaysLeft, DateUtils.DATETIME_FORMAT.format(certificateExpirationDate)));
            maxSeverity = Ordering.natural().max(maxSeverity, ProblemSeverity.ERROR);
        }

        if (response.getStatus() != OnlineLicensingStatus.OK)
        {
            final Date expiration = LicenseService.getInstalledLicenseOnlineExpirationDate();

            // Online expiry is truncated to midnight of its day, and days counted from now are
            // floored at zero.
            LocalDateTime expirationDay = LocalDateTime.of(DateUtils.toLocalDate(expiration), LocalTime.MIDNIGHT);
            final int daysOnline = Math.max(0, DateUtils.getDaysBetween(nowLocalDateTime, expirationDay));

            // Takes the smaller of the online and license days; with 20 online days and 5 license
            // days the message shows 5.
            final int daysToCheck = (daysLeft == null) ? daysOnline : Math.min(daysOnline, daysLeft);

            // The date shown is the earlier of online expiry and license expiry.
            final Date dateToCheck = min(expiration, expireDate);

            // Temporary statuses are tolerated while more than the notification days remain: with
            // a 7-day threshold and 10 days to check only a trace line is written; otherwise a
            // message is added and the status severity applied.
            if (response.getStatus().isTemporary() && notifyOfflinePeriodDays < daysToCheck)
            {
                if (LOG.isTraceEnabled())
                {
                    final Date ignoreErrorsBefore = toDate(expirationDay.minusDays(notifyOfflinePeriodDays));
                    LOG.trace(String.format("Online licensing server errors will be ignored until %tF %<tT. Last response: %s", ignoreErrorsBefore, response));
                }
            }
            else
            {
                messages.add(getMessage(WATCHDOG_LICENSE_NEED_ONLINE_CHECK_SOON, daysToCheck, DateUtils.DATE_FORMAT.format(dateToCheck)));
                maxSeverity = Ordering.natural().max(maxSeverity, response.getStatus().getProblemSeverity());
                String message = LocalizationUtil.getEnumName(response.getStatus());
                if (StringUtils.isNotBlank(response.getStatusMessage()))
                {
                    message += "\n" + response.getStatusMessage();
                }
                messages.add(message);
            }
        }

        // Проверка демо версии
        if (LicenseService.isRestrictionPresent(ModuleId.SERVER.getValue(), RestrictionId.DEMO))
        {
            // checkDemoRestrictionsIfNeeded repeats the demo restriction test and also skips chain
            // editions.
            maxSeverity= Ordering.natural().max(maxSeverity, checkDemoRestrictionsIfNeeded(messages, maxRevenueProvider));
        }

        // Any message turns the result into a LicenseCheckResult with a trailing info line,
        // CRLF-joined text and expireSeconds, which stays null when the license is expired or the
        // expiry branch was skipped.
        if (!messages.isEmpty())
        {
            messages.add(getMessage(WATCHDOG_LICENSE_INFO, BrandInfo.BRAND_WEBSITE));
            final String message = Joiner.on("\r\n").join(messages);
            return new LicenseCheckResult(maxSeverity, message, expireSeconds);
        }

        return CheckResult.SUCCESS;
    }
}
