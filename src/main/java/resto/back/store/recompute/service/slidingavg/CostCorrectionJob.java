/*
 * Quartz job fired by the cost correction cron trigger. It reads from RestoProperties whether
 * prepared assembly charts should be rebuilt too, then starts a forced recomputation of all stores
 * and products through CostCorrectionHelper.
 */
package resto.back.store.recompute.service.slidingavg;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;

/** Задание для кроненовского пересчета себестоимостей, запускаемое по расписанию */
public class CostCorrectionJob implements Job {
  /** Вызываем пересчет */
  public void execute(JobExecutionContext context) throws JobExecutionException {
    boolean recomputePreparedAssemblyCharts =
            RestoServiceLocator.get(RestoProperties.class).isRecomputePreparedAssemblyChartsByCron();
    CostCorrectionHelper.correctAllCosts(recomputePreparedAssemblyCharts);
  }
}
