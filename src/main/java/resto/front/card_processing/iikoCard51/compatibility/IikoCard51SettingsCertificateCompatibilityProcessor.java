/*
 * During import on the chain, loads the stored settings with the incoming entity's id and, for
 * every incoming marketing campaign that matches a stored campaign by id, sets its certificate
 * flag to the stored campaign's. Campaigns are gathered by flattening each settings object's
 * map of per-payment-type campaign collections into one list. Outside chain import, or when
 * nothing is stored under that id, the entity passes through unchanged. In every case the final
 * decision comes from the base processor.
 */
package resto.front.card_processing.iikoCard51.compatibility;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.card_processing.iikoCard51.IikoCard51MarketingCampaign;
import resto.front.card_processing.iikoCard51.IikoCard51Settings;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class IikoCard51SettingsCertificateCompatibilityProcessor extends AbstractDataProcessor<IikoCard51Settings> {

    public IikoCard51SettingsCertificateCompatibilityProcessor() {
        super(IikoCard51Settings.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull IikoCard51Settings entity, final ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // A null result means the settings are new on this node, so there is nothing to match
            // against and the loops are skipped.
            IikoCard51Settings perfect = RestoServiceLocator.get(EntityManager.class).get(IikoCard51Settings.class, entity.getId());

            if (perfect != null) {
                List<IikoCard51MarketingCampaign> entityMaList = entity.getMarketingCampaigns().values()
                        .stream().flatMap(Collection::stream).collect(Collectors.toList());

                List<IikoCard51MarketingCampaign> perfectMaList = perfect.getMarketingCampaigns().values()
                        .stream().flatMap(Collection::stream).collect(Collectors.toList());

                // Nested scan costs incoming times stored campaigns; the break stops at the first
                // stored match, so a campaign takes the flag at most once.
                for (IikoCard51MarketingCampaign entityMa : entityMaList) {
                    for (IikoCard51MarketingCampaign perfectMa : perfectMaList) {
                        if (Objects.equals(entityMa.getId(), perfectMa.getId())) {
                            // takes the certificate flag of the stored campaign
                            entityMa.setCertificate(perfectMa.isCertificate());
                            break;
                        }
                    }
                }
            }
        }
        // The flag handling only mutates the entity; the replication action is always the
        // inherited one.
        return super.processReplicatable(entity, replicationContext);
    }
}
