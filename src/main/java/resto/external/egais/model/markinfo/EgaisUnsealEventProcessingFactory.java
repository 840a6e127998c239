/*
 * Service that recomputes all unseal events of one UTM (FSRAR id) into write-offs;
 * EgaisUnsealEventProcessingFactoryImpl does it.
 */
package resto.external.egais.model.markinfo;

import org.jetbrains.annotations.NotNull;

public interface EgaisUnsealEventProcessingFactory {

    void processAll(@NotNull String fsRarId);
}
