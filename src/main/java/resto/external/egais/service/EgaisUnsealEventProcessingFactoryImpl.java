/*
 * Runs unseal-event processing for one fsRarId in a transaction by creating a new
 * EgaisUnsealEventProcessing and calling processAll on it.
 */
package resto.external.egais.service;

import org.jetbrains.annotations.NotNull;

import resto.db.Transactional;
import resto.external.egais.model.markinfo.EgaisUnsealEventProcessingFactory;

public class EgaisUnsealEventProcessingFactoryImpl implements EgaisUnsealEventProcessingFactory {
    @Override
    @Transactional
    public void processAll(@NotNull String fsRarId) {
        new EgaisUnsealEventProcessing(fsRarId).processAll();
    }
}
