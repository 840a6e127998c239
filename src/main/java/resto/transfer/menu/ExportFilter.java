/*
 * Decides which nomenclature entities and which cooking place types go into an exported menu.
 */
package resto.transfer.menu;

import resto.config.CookingPlaceType;
import resto.db.PersistedEntity;

public interface ExportFilter {

    boolean includeEntity(PersistedEntity entity);

    boolean includeCookingPlaceType(CookingPlaceType cookingPlaceType);
}
