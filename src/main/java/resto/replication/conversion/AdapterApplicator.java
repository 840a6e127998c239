/*
 * Runs one conversion direction, upgrade or downgrade, over a single XML entity using every
 * adapter registered for its type that has not yet been applied, and records for each adapter
 * whether it changed the entity. The two factory methods fix the direction by binding the matching
 * ModelChangeAdapter method. The multimap supplies the adapters for each type name in list order,
 * which is the order they run in.
 */
package resto.replication.conversion;

import com.google.common.collect.ListMultimap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.upgrade.XMLValue;

/**
 * Класс для применения адаптеров к Xml
 */
public class AdapterApplicator {

    private static final Logger LOG = Logger.getLogger(AdapterApplicator.class);

    /**
     * Direction of conversion; it is called with each adapter on the same entity, so later
     * adapters see the edits made by earlier ones.
     */
    private BiFunction<ModelChangeAdapter, XMLValue, Boolean> method;
    private ListMultimap<String, ModelChangeAdapter> adaptersByType;

    public AdapterApplicator(BiFunction<ModelChangeAdapter, XMLValue, Boolean> method,
                             ListMultimap<String, ModelChangeAdapter> adaptersByType) {
        this.method = method;
        this.adaptersByType = adaptersByType;
    }

    public static AdapterApplicator createUpgrader(ListMultimap<String, ModelChangeAdapter> adaptersByType) {
        return new AdapterApplicator(ModelChangeAdapter::upgrade, adaptersByType);
    }

    public static AdapterApplicator createDowngrader(ListMultimap<String, ModelChangeAdapter> adaptersByType) {
        return new AdapterApplicator(ModelChangeAdapter::downgrade, adaptersByType);
    }

    /**
     * Патчит {@link XMLValue} с помощью {@link ModelChangeAdapter},
     * которые указанны в {@code adaptersByType} для указанного типа {@code type}.
     * Игнорирует адаптеры, которые указанны в {@code alheadyApplied}
     *
     * @param xmlValue входящее {@link XMLValue}
     * @param type     тип входящего {@link XMLValue}
     * @param alheadyApplied адаптеры, которые применены на момент старта сессии репликации
     * @return true in map, если был сапатчен, иначе false
     */
    @NotNull
    public Map<String, Boolean> apply(@NotNull XMLValue xmlValue, @NotNull String type, @Nullable Set<String> alheadyApplied) {
        // A null set yields an empty map and no adapter runs. An empty set is different: it lets
        // every adapter for the type run.
        if (alheadyApplied == null) {
            return Collections.emptyMap();
        }
        // Adapters whose change id is in alheadyApplied are dropped; a type with no registered
        // adapters gives an empty list.
        List<ModelChangeAdapter> adapters = adaptersByType.get(type).stream().filter(adapter -> !alheadyApplied.contains(adapter.getChangeId()))
                .collect(Collectors.toList());
        if (adapters.isEmpty()) {
            return Collections.emptyMap();
        }

        // LinkedHashMap keeps entries in application order, and adapters sharing a change id would
        // share one entry, with the later result winning.
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (ModelChangeAdapter adapter : adapters) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Applying adapter %s...", adapter.getChangeId()));
            }
            Boolean adapterChangeXml = method.apply(adapter, xmlValue);
            result.put(adapter.getChangeId(), adapterChangeXml);
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Adapter %s had been applied.", adapter.getChangeId()));
            }
        }
        return result;
    }
}
