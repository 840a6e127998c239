/*
 * Deletes courier location records older than the cafe's delivery-settings lifetime inside a
 * Hibernate session, and logs how many rows were removed.
 */
package resto.db;

import java.time.LocalDateTime;
import java.util.Date;

import resto.db.hibernate.HibernateSession;
import resto.front.CafeSetup;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class CourierShrinkHelper {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static void shrinkCourierLocations() {
        HibernateSession.exec(() -> {
            int timeLifeDays = CafeSetup.getCafe().getDeliverySettings().getTimeLifeOfCourierRoutes();
            // Example: a lifetime of 30 days sets the cutoff at this moment minus 30 days. The
            // query uses a strict less-than, so a record stamped exactly at the cutoff is kept.
            Date youngestLocation = DateUtils.toDate(LocalDateTime.now().minusDays(timeLifeDays));
            int r = new QueryBuilder("delete from DeliveryCourierLocation where date < ?", youngestLocation).executeUpdate(HibernateSession.getJDBCConnection());
            if (LOG.isInfoEnabled()) {
                LOG.info("Deleted " + r + " DeliveryCourierLocation");
            }
        });
    }
}
