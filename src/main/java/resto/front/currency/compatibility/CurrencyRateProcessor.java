/*
 * Replicates CurrencyRate entities only while they are still valid in the client period, and
 * mirrors every save and deletion into the CurrencyRateTable singleton. isReplicatable drops a
 * rate whose end date lies before the client period start. Before saving, a new rate that starts
 * before that date is clipped to it and then put into the table. Before deletion, the rate is
 * removed from the table.
 */
package resto.front.currency.compatibility;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.currency.CurrencyRate;
import resto.front.currency.CurrencyRateTable;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.utils.DateUtils;

/**
 * см. {@link resto.front.currency.CurrencyRate}.
 */
public class CurrencyRateProcessor extends AbstractDataProcessor<CurrencyRate> {

	protected CurrencyRateProcessor() {
        super(CurrencyRate.class);
	}
	
	@Override
	public boolean isReplicatable(@NotNull CurrencyRate o) {
		// A rate whose dateTo equals the period start still passes, because the check is
		// after-or-equal.
		return super.isReplicatable(o) && DateUtils.isAfterOrEqual(o.getDateTo(), getMinDate());
	}
	
	@Override
	public void beforeEntitySavingOrUpdating(@NotNull CurrencyRate entity, ReplicationContext replicationContext) {
		super.beforeEntitySavingOrUpdating(entity, replicationContext);
		CurrencyRateTable rateTable = CurrencyRateTable.getInstance();
		final Date minDate = getMinDate();
		// Only rates not yet in the table are clipped. An existing rate keeps its stored dateFrom
		// even if it is earlier.
		if(!rateTable.isExisting(entity.getId()) && DateUtils.isBefore(entity.getDateFrom(), minDate)){
			entity.setDateFrom(minDate); // если не существует и начало до начала клиентского периода, то начало переносим на начало периода
		}
		rateTable.insertOrUpdateItem(entity, true);
	}

	@Override
	public boolean beforeEntityDeletion(@NotNull CurrencyRate entity, ReplicationContext replicationContext) {
		CurrencyRateTable.getInstance().deleteItem(entity.getId(), true);
		return true;
	}

	@NotNull
	private Date getMinDate() {
		return RestoServiceLocator.get(EntityManager.class).getClientPeriodStartDate();
	}
}
