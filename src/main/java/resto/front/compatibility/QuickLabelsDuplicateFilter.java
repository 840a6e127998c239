/*
 * Keeps at most one non-deleted QuickLabels per department and section during replication, using
 * LoadedQuickLabelsDao to find competing rules. Both import branches collect the non-deleted rules
 * for the incoming rule's department and section, leaving out the incoming rule itself. If none
 * remain, the rule is replicated as is. On RMS the competing rules are marked deleted and the
 * incoming rule wins; on the chain the incoming rule is marked deleted instead. Deleted incoming
 * rules, and contexts other than these two imports, go to the base processor.
 */
package resto.front.compatibility;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.front.setup.QuickLabels;
import resto.front.setup.dao.LoadedQuickLabelsDao;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

/**
 *  Класс отвечает за то, чтобы в системе не было дубликатов {@link resto.front.setup.QuickLabels QuickLabels}
 *  То есть для заданного отделения и секции может быть не более одного неудалённого правила.
 */
public class QuickLabelsDuplicateFilter extends AbstractDataProcessor<QuickLabels> {
	private final static RestoLogger LOG = RestoLogger.getLogger();
	
    protected QuickLabelsDuplicateFilter() {
        super(QuickLabels.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull QuickLabels quickLabels, ReplicationContext replicationContext) {
        final LoadedQuickLabelsDao dao = RestoServiceLocator.get(LoadedQuickLabelsDao.class);

        // A rule that is already deleted cannot create a duplicate, so it skips the lookup and
        // falls to the base processor.
        if (isImportingOnRms(replicationContext) && !quickLabels.isDeleted()) {
            // На RMS существующие дубликаты удаляются в пользу входящего правила
            List<QuickLabels> quickLabelsList = dao.getQuickLabels(quickLabels.getDepartment(), quickLabels.getSection()).stream()
                    .filter(ql -> !ql.isDeleted())
                    .filter(ql -> !ql.getId().equals(quickLabels.getId())).collect(Collectors.toList());
            // Because the incoming rule's own id is filtered out, a rule sent again does not count
            // as its own duplicate.
            if (quickLabelsList.isEmpty()) {
                return EntityReplicationAction.REPLICATE;
            }
            LOG.warn.format("Deleting existing QuickLabels in favor of incoming. Existing: %s, incoming: %s",
                    Lists.newArrayList(Iterators.transform(quickLabelsList.iterator(), Entity::getId)), quickLabels.getId());
            // Each competing rule goes through updating, setDeleted(true) and update, in that
            // order. For example, finding two competing rules means two updates before the
            // incoming rule is replicated unchanged.
            quickLabelsList.stream().forEach(ql -> {
                ql.updating();
                ql.setDeleted(true);
                ql.update();
            });
            return EntityReplicationAction.REPLICATE;
        } else if (isImportingOnChain(replicationContext) && !quickLabels.isDeleted()) {
            // На чейне удаляется входящее правило в пользу существующих
            List<QuickLabels> quickLabelsList = dao.getQuickLabels(quickLabels.getDepartment(), quickLabels.getSection()).stream()
                    .filter(ql -> !ql.isDeleted())
                    .filter(ql -> !ql.getId().equals(quickLabels.getId())).collect(Collectors.toList());
            if (quickLabelsList.isEmpty()) {
                return EntityReplicationAction.REPLICATE;
            }
            LOG.warn.format("Deleting incoming QuickLabels in favor of existing. Incoming: %s, existing: %s",
                    quickLabels.getId(), Lists.newArrayList(Iterators.transform(quickLabelsList.iterator(), Entity::getId)));
            // Only the incoming object is flagged, and it is still replicated, so the chain stores
            // it as deleted and the existing rules stay.
            quickLabels.setDeleted(true);
            return EntityReplicationAction.REPLICATE;
        }

        // Deleted rules, and contexts other than the two imports, get whatever action the base
        // processor returns.
        return super.processReplicatable(quickLabels, replicationContext);
    }
}
