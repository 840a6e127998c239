/*
 * Adapts Corporation across the model change that moved personal data processing settings into a
 * nested object. As a schema adapter it acts only on downgrade, flattening two nested flags back
 * into corporation properties. As a data processor it keeps the local settings on chain import and
 * forwards the entity unchanged on chain export.
 */
package resto.chain.corporation.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.Corporation;
import resto.chain.corporation.PersonalDataProcessingSettings;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.upgrade.XMLValue;
import resto.replication.ReplicationContext;
import resto.replication.conversion.ModelChangeAdapter;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Обработчик-адаптер по миграции модели {@link Corporation} для хранения настроек обработки ПД.
 * <p>
 * Конвертация выполняется в 2 шага:
 * <ul>
 *     <li>конвертация схемы: выполняет адаптер {@link ModelChangeAdapter}, при понижении версии
 *     настройки ПД переносятся в старые свойства корпорации;</li>
 *     <li>конвертация данных: выполняет обработчик {@link AbstractDataProcessor}, при импорте
 *     сохраняются локальные настройки ПД, при экспорте данные передаются как есть.</li>
 * </ul>
 */
public class CorporationPdpSettingsAdapterProcessor extends AbstractDataProcessor<Corporation> implements
        ModelChangeAdapter {

    public CorporationPdpSettingsAdapterProcessor() {
        super(Corporation.class);
    }

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton(Corporation.class.getSimpleName());
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton(Corporation.class.getSimpleName());
    }

    @Override
    public boolean upgrade(@NotNull XMLValue corporation) {
        // Upgrade does no schema work for this class.
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue corporation) {
        // Copies isPdpConsentRequired into isPersonalDataProcessingConsentRequired and
        // newCustomersConsentToAllByDefault into newCustomersReceiveNotificationsByDefault. The
        // nested property itself stays on the entity.
        XMLValue pdpSettings = corporation.getProperty("personalDataProcessingSettings");
        corporation.createProperty("isPersonalDataProcessingConsentRequired")
                .setBooleanValue(pdpSettings.getProperty("isPdpConsentRequired").getBooleanValue());
        corporation.createProperty("newCustomersReceiveNotificationsByDefault")
                .setBooleanValue(pdpSettings.getProperty("newCustomersConsentToAllByDefault").getBooleanValue());
        return true;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Corporation entity,
            ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // сохраняем локальные данные
            Corporation localCorporation =
                    RestoServiceLocator.get(EntityManager.class).getSingleton(Corporation.class);
            // The local settings pass through EntityUtil.deepClone before being set on the
            // incoming entity, replacing whatever settings arrived from the chain.
            entity.setPersonalDataProcessingSettings(
                    EntityUtil.deepClone(localCorporation.getPersonalDataProcessingSettings()));
            return EntityReplicationAction.REPLICATE;
        } else if (isExportingOnChain(replicationContext)) {
            // пробрасываем удаленную сторону как есть
            return EntityReplicationAction.REPLICATE;
        } else {
            // Outside chain import and export, the base processor decides the action.
            return super.processReplicatable(entity, replicationContext);
        }
    }

    @NotNull
    @Override
    public String getChangeId() {
        return CorporationPdpSettingsAdapterProcessor.class.getSimpleName();
    }
}
