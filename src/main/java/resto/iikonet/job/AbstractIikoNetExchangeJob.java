/*
 * Base of the scheduled exchange jobs with the cloud service. A run (never two at once) first asks
 * the check-exchange client named by the subclass whether the cloud service allows the exchange,
 * and runs the subclass's exchange steps only when it does; the steps look their exchangers up by
 * the service names the subclass gives.
 */
package resto.iikonet.job;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

import resto.core.RestoServiceLocator;
import resto.iikobiz.CheckExchange;
import resto.iikobiz.IikoNetCheckExchangeClient;
import resto.licensing.ExternalConnectionChecker;
import resto.utils.log4j.RestoLogger;

public abstract class AbstractIikoNetExchangeJob implements StatefulJob {
    protected static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        if (!ExternalConnectionChecker.canWorkWithIikoBiz()) {
            return;
        }
        final IikoNetCheckExchangeClient checkExchangeClient = RestoServiceLocator.getInstance()
                .getService(IikoNetCheckExchangeClient.class, getCheckExchangeClientServiceName());
        final CheckExchange checkExchange = checkExchangeClient.checkExchangeIsPossible();
        if (checkExchange != CheckExchange.ALLOWED) {
            LOG.info.format("%s skipped: exchange check result is %s", getClass().getSimpleName(), checkExchange);
            return;
        }
        executeInternal();
    }

    protected abstract void executeInternal();

    protected abstract String getCheckExchangeClientServiceName();

    protected abstract String getCustomersExchangerServiceName();
}
