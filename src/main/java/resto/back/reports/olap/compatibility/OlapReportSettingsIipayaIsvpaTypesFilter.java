/*
 * On export to a chain, rewrites the "TransactionType" filter of transaction report presets so
 * that the two automatic payment types are replaced by their plain counterparts. Only a values-set
 * criterion is rewritten, and its set is replaced in place. Every other preset, every other filter
 * kind and every other replication direction passes through unchanged. The entity is always
 * replicated.
 */
package resto.back.reports.olap.compatibility;

import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.TransactionType;
import resto.back.reports.olap.OlapReports;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.back.reports.olap.engine.impl.filter.FilterValuesSetCriteria;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Процессор, который при выгрузке на цепочку заменяет в фильтре пресета отчета по транзакциям
 * типы INCOMING_SERVICE_PAYMENT_AUTO и INVOICE_PAYMENT_AUTO на INCOMING_SERVICE_PAYMENT и INVOICE_PAYMENT.
 */
@MultipleChangeIdUsage(usageCount = 2)
public class OlapReportSettingsIipayaIsvpaTypesFilter extends AbstractDataProcessor<OlapReportSetting> {

    protected OlapReportSettingsIipayaIsvpaTypesFilter() {
        super(OlapReportSetting.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull OlapReportSetting setting, ReplicationContext ctx) {
        // Presets of other report types, presets without a filter map, and replication that is not
        // an export to a chain are returned untouched.
        if (isExportingOnChain(ctx)
                && setting.getReportType() == OlapReports.TRANSACTIONS
                && setting.getFilters() != null) {
            FilterCriteria<?> criteria = setting.getFilters().get("TransactionType");
            // A null entry or any other criteria kind fails this check, so only values-set filters
            // are rewritten.
            if (criteria instanceof FilterValuesSetCriteria<?>) {
                FilterValuesSetCriteria<TransactionType> valuesSetCriteria = (FilterValuesSetCriteria<TransactionType>) criteria;
                // The values are copied into a new set, so the criterion's own collection is left
                // alone until setValues. Because the copy is a set, a type that is already present
                // merges with its replacement: {INCOMING_SERVICE_PAYMENT_AUTO,
                // INCOMING_SERVICE_PAYMENT} becomes {INCOMING_SERVICE_PAYMENT}.
                Set<TransactionType> values = EnumSet.copyOf(valuesSetCriteria.getValues());
                if (values.contains(TransactionType.INCOMING_SERVICE_PAYMENT_AUTO)) {
                    values.remove(TransactionType.INCOMING_SERVICE_PAYMENT_AUTO);
                    values.add(TransactionType.INCOMING_SERVICE_PAYMENT);
                }
                if (values.contains(TransactionType.INVOICE_PAYMENT_AUTO)) {
                    values.remove(TransactionType.INVOICE_PAYMENT_AUTO);
                    values.add(TransactionType.INVOICE_PAYMENT);
                }
                // The criterion object is still held in the preset's filter map, so setting its
                // values here changes the preset itself.
                valuesSetCriteria.setValues(values);
            }
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "ProductRestoreProductTagsCompatibilityProcessor";
    }
}
