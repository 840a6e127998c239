/*
 * Runs sale-event processing for one fsRarId by creating a new processing object, which loads its
 * events at construction, and calling processAll on it.
 */
package resto.external.egais.service;

import org.jetbrains.annotations.NotNull;

import resto.db.Transactional;
import resto.external.egais.model.markinfo.EgaisSaleEventProcessingFactory;

public class EgaisSaleEventProcessingFactoryImpl implements EgaisSaleEventProcessingFactory {

    @Transactional
    public void processAll(@NotNull String fsRarId) {
        new EgaisSaleEventProcessing(fsRarId).processAll();
    }
}
