/*
 * Runs one scheduled iikoBiz exchange round: nomenclature export, city export, customer exchange
 * and iikoCard5 settings sync, in that order. Each step goes through executeWithStatistics. That
 * method resets the per-call statistics, writes start and completion records to the access log and
 * catches any Exception, so a failing step is logged and the next step still runs. City export
 * runs only after an earlier export has been recorded. Settings sync runs only when exactly one
 * enabled IikoCard51Settings item exists. Service names for the lookups come from the overridable
 * getter and a name field.
 */
package resto.iikonet.job;

import com.google.common.collect.Iterables;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.chain.corporation.CorporationService;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.hibernate.HibernateSession;
import resto.front.card_processing.iikoCard51.IikoCard51Settings;
import resto.iikonet.cities.CityExportParameters;
import resto.iikonet.cities.CityExporter;
import resto.iikonet.cities.IikoNetCitiesExportEvent;
import resto.iikonet.customers.CustomersExchangeParameters;
import resto.iikonet.customers.CustomersExchanger;
import resto.iikonet.dao.IikoNetDao;
import resto.iikonet.iikoCard5Settings.IikoCard5SettingsController;
import resto.iikonet.iikoCard5Settings.OrganizationSettingsRequest;
import resto.iikonet.nomenclature.NomenclatureExportParameters;
import resto.iikonet.nomenclature.NomenclatureExporter;
import resto.monitoring.activity.ActivityManager;
import resto.utils.DateUtils;
import resto.utils.log4j.AccessLogger;

public class IikoBizExchangeJob extends AbstractIikoNetExchangeJob {

    @Override
    protected void executeInternal() {
        // Fetched once here and passed to the city export, which needs it to check for an earlier
        // export event.
        IikoNetDao iikoNetDao = RestoServiceLocator.get(IikoNetDao.class);

        exportNomenclature();
        exportCities(iikoNetDao);
        exchangeByCustomers();
        exchangeIikoCard5Settings();
    }

    @Override
    protected String getCheckExchangeClientServiceName() {
        return "iikoBizCheckExchangeClient";
    }

    @Override
    protected String getCustomersExchangerServiceName() {
        return "iikoBizCustomersExchanger";
    }

    private static void exportNomenclature() {
        executeWithStatistics("Export nomenclature", () -> {
            final NomenclatureExporter exporter = RestoServiceLocator.get(NomenclatureExporter.class);
            exporter.doExchange(new NomenclatureExportParameters(false, true));
        });
    }

    private static void exportCities(@NotNull IikoNetDao iikoNetDao) {
        executeWithStatistics("Export cities", () -> {
            // A recorded export event means cities were exported before, for example by a forced
            // export. With no event, the scheduled run only logs.
            if (wasCitiesExportBefore(iikoNetDao)) {
                final CityExporter exporter = RestoServiceLocator.get(CityExporter.class);
                exporter.doExchange(new CityExportParameters(false));
            }
            else {
                LOG.info("JMS: Export cities was skipped. Force export via forceCitiesExport.jsp or backOffice.");
            }
        });
    }

    private static boolean wasCitiesExportBefore(IikoNetDao iikoNetDao) {
        IikoNetCitiesExportEvent exportEvent = HibernateSession.exec(iikoNetDao::getIikoNetCitiesExportEvent);
        return exportEvent != null;
    }

    private void exchangeByCustomers() {
        executeWithStatistics("Exchange customers", () -> {
            // Looked up by the name from getCustomersExchangerServiceName rather than by type
            // alone, so the service registered under that name is the one used.
            final CustomersExchanger exchanger = RestoServiceLocator.getInstance().getService(
                    CustomersExchanger.class, getCustomersExchangerServiceName());
            exchanger.doExchange(new CustomersExchangeParameters(false, true));
        });
    }

    private void exchangeIikoCard5Settings() {
        executeWithStatistics("Exchange iikoCard5 settings", () -> {
            List<IikoCard51Settings> iikoCard51SettingsList = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(IikoCard51Settings.class);
            // Sync needs a non-empty list whose single item is enabled. With two or more items,
            // getOnlyElement throws IllegalArgumentException, which executeWithStatistics logs as
            // a failed step.
            if (!iikoCard51SettingsList.isEmpty() && Iterables.getOnlyElement(iikoCard51SettingsList).isEnabled()) {
                final IikoCard5SettingsController exchanger = RestoServiceLocator.getInstance().
                        getService(IikoCard5SettingsController.class, iikoCard5SettingsServiceName);
                // The request carries the minimum denomination of the corporation's currency and
                // the transport server URI from RestoProperties.
                exchanger.syncSettings(new OrganizationSettingsRequest(
                        CorporationService.getCorporation().getCurrency().getMinimumDenomination(),
                        RestoServiceLocator.get(RestoProperties.class).getTransportServerUri())
                );
            } else {
                LOG.info("JMS: iikoCard5Settings exchange was skipped. No IikoCard51Settings items found in DB. Item will be added to DB after first replication.");
            }
        });
    }

    private static void executeWithStatistics(@NotNull String taskName, @NotNull Runnable task) {
        // Reset before each task so the statistics logged at completion cover only this task's
        // calls.
        ActivityManager.initCurrentCallInfoStatistics();

        final long exchangeStart = System.nanoTime();
        final Date exchangeStartDate = new Date();
        AccessLogger.IIKO_BIZ.logStart(null, taskName, taskName, exchangeStartDate, true);

        // Only Exception is caught; an Error thrown by the task still propagates after the finally
        // block logs completion.
        Exception exception = null;
        try {
            task.run();
        } catch (Exception e) {
            exception = e;
        } finally {
            final long exchangeEnd = System.nanoTime();
            // Elapsed nanoseconds are converted to milliseconds, for example 1,500,000 ns becomes
            // 1.5 ms, which the format below prints as 1.50ms.
            final double exchangeTime = DateUtils.convertNanosToMillis(exchangeEnd - exchangeStart);
            // Passes a null exception on success, so the access log tells failed steps apart from
            // completed ones.
            AccessLogger.IIKO_BIZ.logCompletion(null, exception, null, taskName, taskName, exchangeStartDate, exchangeTime, ActivityManager.getCurrentCallInfoStatistics());

            if (exception == null) {
                LOG.info.format("JMS: task performed by scheduler: %s. Ttotal = %.2fms; %s.",
                        taskName, exchangeTime, ActivityManager.getCurrentCallInfoStatistics());
            } else {
                LOG.error.format(exception, "JMS: task performed by scheduler: %s. Ttotal = %.2fms; %s.",
                        taskName, exchangeTime, ActivityManager.getCurrentCallInfoStatistics());
            }
        }
    }

    /**
     * Service name used to look up the IikoCard5SettingsController in exchangeIikoCard5Settings.
     */
    private String iikoCard5SettingsServiceName = "iikoCard5SettingsController";
}
