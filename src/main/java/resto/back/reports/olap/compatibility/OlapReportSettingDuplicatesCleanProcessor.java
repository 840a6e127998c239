/*
 * Outside a chain edition, each incoming OLAP report setting marks as deleted every other stored,
 * not-deleted setting with the same report type, the same name and the same visibility scope, so
 * the import ends with one preset per name and scope. Stored settings are read through the
 * injected EntityManager, and compareScope decides whether two scopes match. The incoming setting
 * then goes through the base processing.
 */
package resto.back.reports.olap.compatibility;

import com.google.common.base.Objects;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.OlapReportSetting;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

/**
 * Процессор для удаления дубликатов настроек отчетов при импорте данных.
 */
public class OlapReportSettingDuplicatesCleanProcessor extends AbstractDataProcessor<OlapReportSetting> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final EntityManager entityManager;

    protected OlapReportSettingDuplicatesCleanProcessor(EntityManager entityManager) {
        super(OlapReportSetting.class);
        this.entityManager = entityManager;
    }

    @Override
    protected EntityReplicationAction processReplicatable(
        @NotNull final OlapReportSetting reportSetting,
        final ReplicationContext replicationContext
    ) {
        // В импорте при условии, что справочник не у сети, удаляем все пресеты со сходными полями.
        if (!EditionManager.getInstance().current().isChain()) {
            // All non-deleted settings are scanned for every incoming setting, so the cost grows
            // with the number of stored settings.
            final List<OlapReportSetting> existingSettings = entityManager.getAllNotDeletedCopy(OlapReportSetting.class);
            final Guid settingsId = reportSetting.getId();
            final String reportName = reportSetting.getName();
            for (final OlapReportSetting existingSetting : existingSettings) {
                // Другой пресет того же типа, с тем же названием и той же областью видимости.
                if (!(existingSetting.getId().equals(settingsId)) &&
                    (existingSetting.getReportType() == reportSetting.getReportType()) &&
                    Objects.equal(existingSetting.getName(), reportName) &&
                    compareScope(reportSetting, existingSetting)) {
                    LOG.warn.format("Deleting preset with same name %s when importing %s", existingSetting, reportSetting);
                    // Only the stored duplicate is marked deleted; the incoming setting is left to
                    // replicate.
                    existingSetting.markDeleted();
                }
            }
        }
        return super.processReplicatable(reportSetting, replicationContext);
    }

    /**
     * Сравнение области текущего объекта и существующей
     *
     * @param report1 Текущий обрабатываемый объект
     * @param report2 Существующий
     * @return Является ли обе считаемые настройки принадлежащими области шаринга или в случае принадлежности владельцу,
     * идет сравнение owner'а обоих настроек.
     */
    private static boolean compareScope(OlapReportSetting report1, OlapReportSetting report2) {
        // Both settings must be shared, or both private with owners of equal id; a private setting
        // with a null owner on either side never matches, e.g. shared false and owner null gives
        // false.
        return (report1.isShared() == report2.isShared()) && (
            report1.isShared() ||
                (report1.getOwner() != null && report2.getOwner() != null) &&
                report1.getOwner().getId().equals(report2.getOwner().getId())
        );
    }
}
