/*
 * Holder of the links between products and EGAIS alc codes that the supplier price lists give,
 * in both directions; EgaisEntitiesService.fillMappings fills them.
 */
package resto.external.egais.service;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

public interface WithEgaisMappings {

    /**
     * Для каждого продукта - набор его алкокодов; карта изменяемая.
     */
    @NotNull
    Map<Guid, Set<String>> getAlcCodeByProduct();

    /**
     * Для каждого алкокода - набор продуктов; карта изменяемая.
     */
    @NotNull
    Map<String, Set<Guid>> getProductByAlcCode();
}
