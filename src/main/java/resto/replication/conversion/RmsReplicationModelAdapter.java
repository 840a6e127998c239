/*
 * Applies every registered RMS transform whose class set contains the entity's type to one parsed
 * XML value, in registration order. The XML is written back to the update item only if at least
 * one transform reports a change, and no model change ids are consulted.
 */
package resto.replication.conversion;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.EntitiesUpdateItem;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

public class RmsReplicationModelAdapter {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private final List<RmsModelChangeAdapter> adapters;

    public RmsReplicationModelAdapter(@NotNull Collection<RmsModelChangeAdapter> adapters) {
        // Guava's immutable copy keeps the adapter order fixed and rejects null elements.
        this.adapters = ImmutableList.copyOf(adapters);
    }

    public void process(@NotNull EntitiesUpdateItem updateItem) {
        if (LOG.isTraceEnabled()) {
            LOG.trace.format("Applying RMS adapters for entity %s", new Object[]{updateItem});
        }

        boolean xmlChanged = false;
        XMLValue xmlValue = XMLValue.fromOuterXml(updateItem.getXml());
        for (RmsModelChangeAdapter adapter : adapters) {
            if (!adapter.getClasses().contains(updateItem.getType())) continue;

            if (LOG.isTraceEnabled()) {
                LOG.trace.format("Applying adapter %s...", new Object[]{adapter.getClass().getSimpleName()});

            }
            // process is called before the OR, so every matching adapter still runs after an
            // earlier one has changed the XML. Later adapters see the earlier edits.
            xmlChanged = adapter.process(xmlValue) || xmlChanged;
            if (LOG.isTraceEnabled()) {
                LOG.trace.format("Adapter %s had been applied.", new Object[]{adapter.getClass().getSimpleName()});
            }
        }

        if (xmlChanged) {
            updateItem.setXml(xmlValue.getXml());
            updateItem.setXmlUpgraded(true);
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace.format("RMS adapters applied for entity %s.", new Object[]{updateItem});
        }
    }

    @NotNull
    public List<RmsModelChangeAdapter> getAdapters() {
        return adapters;
    }
}
