/*
 * Imports cooking place types received from the franchise: name and default cooking times. The
 * local type keeps the franchise id as its own id.
 */
package resto.franchise.importing;

import org.jetbrains.annotations.NotNull;

import resto.config.CookingPlaceType;
import resto.db.Guid;
import resto.franchise.dto.CookingPlaceTypeDto;

public class CookingPlaceTypeImporter extends FranchiseEntityImporter<CookingPlaceTypeDto, CookingPlaceType> {

    public CookingPlaceTypeImporter(@NotNull FranchiseImportEntityGenerator generator) {
        super(generator, CookingPlaceType.class);
    }

    @Override
    @NotNull
    protected CookingPlaceType create(@NotNull CookingPlaceTypeDto dto) {
        return new CookingPlaceType(Guid.fromUUID(dto.getId()), dto.getName(), dto.getDefaultCookingTimeMillis());
    }

    @Override
    protected void update(@NotNull CookingPlaceType entity, @NotNull CookingPlaceTypeDto dto) {
        entity.setNameLocal(dto.getName());
        entity.setDefaultCookingTimeMillis(dto.getDefaultCookingTimeMillis());
        entity.setDefaultCookingTimePeakMillis(dto.getDefaultCookingTimePeakMillis());
    }
}
