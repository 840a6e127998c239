/*
 * Rewrites serialized IncentiveProgram XML between a single "cookingPlace" value and a
 * "cookingPlaces" collection. upgrade always reports success. downgrade succeeds only when the
 * collection can be reduced to exactly one GUID, which it writes back into the old field. When the
 * collection is null, downgrade looks up the active cooking place types through the EntityManager.
 */
package resto.incentive.compatibility;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.config.CookingPlaceType;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class IncentiveProgramCookingPlacesAdapter implements ModelChangeAdapter {

    public static final Set<String> CLASS = Collections.singleton("IncentiveProgram");
    public static final String ID = "IncentiveProgramCookingPlacesAdapter";

    public static final String OLD_FIELD = "cookingPlace";
    public static final String NEW_FIELD = "cookingPlaces";

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASS;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASS;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return ID;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue incentiveProgram) {

        XMLValue cookingPlace = incentiveProgram.tryGetProperty(OLD_FIELD);
        // When the old value is missing or null, the new property is only created, with no
        // collection value set.
        if (cookingPlace == null || cookingPlace.isNull()) {
            incentiveProgram.tryDeleteProperty(OLD_FIELD);
            incentiveProgram.tryCreateProperty(NEW_FIELD);
        } else {
            String value = cookingPlace.getStringValue();
            // The old value's string is parsed again as inner XML named after OLD_FIELD and
            // becomes the single element of the new collection.
            XMLValue xmlValue = XMLValue.fromInnerXml(value, OLD_FIELD);
            incentiveProgram.tryDeleteProperty(OLD_FIELD);
            incentiveProgram.tryCreateProperty(NEW_FIELD).setCollectionValue(Collections.singleton(xmlValue));
        }
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue incentiveProgram) {

        XMLValue cookingPlaceTypes = incentiveProgram.tryGetProperty(NEW_FIELD);
        // A program without the new property cannot be downgraded, so this returns false.
        if (cookingPlaceTypes == null) {
            return false;
        }

        // A null collection is resolved through the database. If exactly one not-deleted cooking
        // place type exists, its id is written; with zero or two or more, the method falls through
        // to false.
        if (cookingPlaceTypes.isNull()) {
            EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            List<CookingPlaceType> activeCookingPlaceTypes = entityManager.getAllNotDeletedCopy(CookingPlaceType.class);
            if (activeCookingPlaceTypes.size() == 1) {
                Guid onlyCookingPlaceId = activeCookingPlaceTypes.get(0).getId();
                downgradeCookingPlaceProperty(incentiveProgram, onlyCookingPlaceId);
                return true;
            }
        } else if (cookingPlaceTypes.getCollectionValue().size() == 1) {
            Guid onlyCookingPlaceId = cookingPlaceTypes.getCollectionValue().get(0).getGuidValue();
            downgradeCookingPlaceProperty(incentiveProgram, onlyCookingPlaceId);
            return true;
        }
        return false;
    }

    private void downgradeCookingPlaceProperty(XMLValue incentiveProgram, Guid onlyCookingPlaceId) {
        // The new property is deleted before the old one is created, so the result carries only
        // OLD_FIELD.
        incentiveProgram.tryDeleteProperty(NEW_FIELD);
        incentiveProgram.tryCreateProperty(OLD_FIELD).setGuidValue(onlyCookingPlaceId);
    }
}
