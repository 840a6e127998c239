/*
 * Converts replicated entity XML between model versions by running registered change adapters
 * forward or backward for one entity type. The constructor indexes the adapters by the classes
 * they can upgrade or downgrade. Both directions then go through an AdapterApplicator, which
 * differs only in the adapter method it calls and the per-type list it is given. The update-item
 * overloads parse the XML, delegate to the XMLValue overloads, and write the XML back only when
 * some change reports true. The set of change ids also decides which classes a client must
 * preload.
 */
package resto.replication.conversion;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.EntitiesUpdateItem;
import resto.db.upgrade.XMLValue;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

public class ReplicationModelAdapter {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final AdapterApplicator upgradeApplicator;
    private final AdapterApplicator downgradeApplicator;
    /**
     * Ids of all registered adapters in constructor order. This is an unmodifiable view and is
     * never changed after construction.
     */
    @NotNull private final Set<String> currentModelChangeSet;
    private final List<ModelChangeAdapter> adapters;

    public ReplicationModelAdapter(@NotNull List<ModelChangeAdapter> adapters) {
        ListMultimap<String, ModelChangeAdapter> temporaryUpgradersByType = ArrayListMultimap.create();
        ListMultimap<String, ModelChangeAdapter> temporaryDowngradersByType = ArrayListMultimap.create();
        Set<String> adaptersIds = Sets.newLinkedHashSet();
        for (ModelChangeAdapter adapter : adapters) {
            // A repeated change id makes construction fail with an illegal-argument exception, so
            // every id in currentModelChangeSet belongs to exactly one adapter.
            if (!adaptersIds.add(adapter.getChangeId())) {
                throw Exceptions.illegalArgument(
                        "Replication model adapter id duplicate found (%s)",
                        new Object[]{adapter.getChangeId()}
                );
            }
            // An adapter is appended under every class it handles, so each per-type list keeps the
            // order in which the adapters were passed in. One adapter may appear under several
            // types.
            for (String type : adapter.getUpgradeableClasses()) {
                temporaryUpgradersByType.put(type, adapter);
            }
            for (String type : adapter.getDowngradeableClasses()) {
                temporaryDowngradersByType.put(type, adapter);
            }
        }

        // Downgraders are applied in reverse order, so the top-most downgrader is applied first
        for (String type : Lists.newArrayList(temporaryDowngradersByType.keySet())) {
            // Reverses the multimap's live per-type list in place, while iterating a copied key
            // list. Example: if adapters A then B both downgrade Order, the upgraders are [A, B]
            // and the downgraders are [B, A].
            Collections.reverse(temporaryDowngradersByType.get(type));
        }

        ListMultimap<String, ModelChangeAdapter> upgradersByType = Multimaps.unmodifiableListMultimap(temporaryUpgradersByType);
        ListMultimap<String, ModelChangeAdapter> downgradersByType = Multimaps.unmodifiableListMultimap(temporaryDowngradersByType);

        this.currentModelChangeSet = Collections.unmodifiableSet(adaptersIds);
        // Copied before wrapping, so later changes to the caller's list do not reach getAdapters.
        this.adapters = Collections.unmodifiableList(new ArrayList<>(adapters));
        // Both applicators get read-only lists, and the method reference picks which adapter call
        // runs for each entry.
        this.upgradeApplicator = new AdapterApplicator(ModelChangeAdapter::upgrade, upgradersByType);
        this.downgradeApplicator = new AdapterApplicator(ModelChangeAdapter::downgrade, downgradersByType);
    }

    public void upgrade(@NotNull EntitiesUpdateItem updateItem, @NotNull Set<String> modelChanges) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Upgrading entity %s from model changes set %s", updateItem, modelChanges));
        }

        XMLValue xmlValue = XMLValue.fromOuterXml(updateItem.getXml());
        Map<String, Boolean> appliedChanges = upgrade(xmlValue, updateItem.getType(), modelChanges);
        // The XML is serialised back and the item flagged only when at least one value is true. An
        // empty map or all-false values leave the item untouched.
        if (appliedChanges.values().stream().anyMatch(Boolean.TRUE::equals)) {
            updateItem.setXml(xmlValue.getXml());
            updateItem.setXmlUpgraded(true);
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("Entities upgrade finished.");
        }
    }

    @NotNull
    public Map<String, Boolean> upgrade(
            @NotNull XMLValue xml,
            @NotNull String type,
            @Nullable Set<String> modelChanges
    ) {
        // The map comes straight from the applicator, and callers treat any true value as meaning
        // the XML was altered.
        return upgradeApplicator.apply(xml, type, modelChanges);
    }

    public void downgrade(@NotNull EntitiesUpdateItem updateItem, @NotNull Set<String> modelChanges) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Downgrading entity %s to model changes set %s", updateItem, modelChanges));
        }

        XMLValue xmlValue = XMLValue.fromOuterXml(updateItem.getXml());
        Map<String, Boolean> appliedChanges = downgrade(xmlValue, updateItem.getType(), modelChanges);
        // Same write-back rule as upgrade: the item's XML and flag change only if some downgrade
        // reports true.
        if (appliedChanges.values().stream().anyMatch(Boolean.TRUE::equals)) {
            updateItem.setXml(xmlValue.getXml());
            updateItem.setXmlUpgraded(true);
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("Downgrade has been finished successfully.");
        }
    }

    @NotNull
    public Map<String, Boolean> downgrade(
            @NotNull XMLValue xml,
            @NotNull String type,
            @Nullable Set<String> modelChanges
    ) {
        return downgradeApplicator.apply(xml, type, modelChanges);
    }

    /**
     * Return entity classes which should be preloaded to the format specified by the current model changeset,
     * i.e. the classes of adapters whose change ids are not known to the client.
     * @param clientChangeSet model change set obtained from client
     * @return map: entity class -> list of {@link ModelChangeAdapter}. This method does not check any
     * preconditions, i.e. it won't fail on incorrect input (it will just return all possible classes/adapters)
     */
    @NotNull
    public Map<String, List<ModelChangeAdapter>> getClassesToPreload(@NotNull Set<String> clientChangeSet) {
        // Works on a copy so the shared unmodifiable set is not touched. Example: a current set
        // {c1, c2, c3} and a client set {c1, c4} leave {c2, c3}, because ids known only to the
        // client are ignored.
        Set<String> unknownChangeIds = new HashSet<>(currentModelChangeSet);
        unknownChangeIds.removeAll(clientChangeSet);

        Map<String, List<ModelChangeAdapter>> result = new HashMap<>();

        for (ModelChangeAdapter adapter : getAdaptersByChangeIds(unknownChangeIds)) {
            for (String cls : adapter.getReplicatedClassesToPreload()) {
                // An adapter appears once under each preload class it names. Several unknown
                // adapters naming the same class share one list, and its order follows set
                // iteration, so it is not fixed.
                result.computeIfAbsent(cls, key -> new ArrayList<>())
                        .add(adapter);
            }
        }
        return result;
    }

    @NotNull
    public Set<ModelChangeAdapter> getAdaptersByChangeIds(@NotNull Collection<String> changeIds) {
        // Empty input returns an immutable empty set at once, without scanning the adapters.
        if (changeIds.isEmpty()) return Collections.emptySet();
        // A linear scan over all adapters, where ids that match no adapter simply produce nothing.
        return adapters.stream()
                .filter(adapter -> changeIds.contains(adapter.getChangeId()))
                .collect(Collectors.toSet());
    }

    @NotNull
    public Set<String> getCurrentModelChangeSet() {
        // A read-only view in registration order.
        return currentModelChangeSet;
    }

    @NotNull
    public List<ModelChangeAdapter> getAdapters() {
        return adapters;
    }
}
