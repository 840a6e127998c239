/*
 * Quartz job that keeps the streets of every city linked to the KLADR classifier up to date: it
 * runs the confirmed synchronization for each such city in turn. A city that fails is logged and
 * the others are still synchronized.
 */
package resto.front.address.kladr;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateSession;
import resto.front.address.City;
import resto.front.address.dao.CityDao;
import resto.utils.log4j.RestoLogger;

public class KladrSynchronizationJob implements Job {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void execute(JobExecutionContext context) {
        RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
        for (City city : executor.execNow(() -> KladrService.getSynchronizedWithKladr(RestoServiceLocator.get(CityDao.class)), true)) {
            try {
                // the synchronization reads and writes streets in the database, as its RPC call does
                HibernateSession.execAndUpdateRevision(() -> KladrService.confirmSynchronizeCityWithKladr(city.getId(), city.getExternalId()));
            } catch (RuntimeException e) {
                LOG.error.format(e, "Kladr synchronization failed for city %s [%s].", city.getName(), city.getExternalId());
            }
        }
    }
}
