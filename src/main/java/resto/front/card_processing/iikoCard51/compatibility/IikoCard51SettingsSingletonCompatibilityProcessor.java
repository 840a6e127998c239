/*
 * A data processor for the settings type that reports every instance as not replicatable, so no
 * settings object passes through it. It identifies its change by a fixed string id.
 */
package resto.front.card_processing.iikoCard51.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.card_processing.iikoCard51.IikoCard51Settings;
import resto.replication.processor.AbstractDataProcessor;

public class IikoCard51SettingsSingletonCompatibilityProcessor extends AbstractDataProcessor<IikoCard51Settings> {

    public IikoCard51SettingsSingletonCompatibilityProcessor() {
        super(IikoCard51Settings.class);
    }

    @Override
    public String getChangeId() {
        return "IikoCard51SettingsSingletonCompatibilityProcessor";
    }

    @Override
    public boolean isReplicatable(@NotNull IikoCard51Settings o) {
        return false;
    }
}
