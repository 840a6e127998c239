/*
 * Service that recomputes all sale events of one UTM (FSRAR id) against the EGAIS balances;
 * EgaisSaleEventProcessingFactoryImpl does it.
 */
package resto.external.egais.model.markinfo;

import org.jetbrains.annotations.NotNull;

public interface EgaisSaleEventProcessingFactory {

    void processAll(@NotNull String fsRarId);
}
