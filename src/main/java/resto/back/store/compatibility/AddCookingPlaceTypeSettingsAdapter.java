/*
 * Reshapes the cooking-place map on Group entities (defaultCookingPlaceMap) and RestaurantSection
 * entities (cookingPlaceMap). In the older form each map value is a bare cooking-place Guid. In
 * the newer form each value is a structure holding a cookingPlace Guid and an
 * additionalCookingPlaces property. upgrade wraps each bare Guid and drops entries whose Guid is
 * null. downgrade unwraps each value back to its cookingPlace Guid. getCookingPlaceMapTagName
 * picks the map property from the concrete class name.
 */
package resto.back.store.compatibility;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.log4j.RestoLogger;

public class AddCookingPlaceTypeSettingsAdapter implements ModelChangeAdapter {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final Set<String> CLASSES = Sets.newHashSet("Group", "RestaurantSection");

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        String tagName = getCookingPlaceMapTagName(entity);
        // Classes other than the two handled ones have no map to convert.
        if (tagName == null)
            return false;
        XMLValue oldCookingPlaceMap = entity.getProperty(tagName);
        Map<XMLValue, XMLValue> newCookingPlaceMap = new HashMap<>();
        // An empty map has nothing to convert, so it is left as is and reported unchanged.
        if (oldCookingPlaceMap.getMapValue().isEmpty())
            return false;
        for (Map.Entry<XMLValue, XMLValue> entry : oldCookingPlaceMap.getMapValue().entrySet()) {
            XMLValue value = entry.getValue();
            // A value that already has cookingPlace means the map is in the new form. Returning
            // here discards the partly built new map, so the original map stays untouched.
            if (value.tryGetProperty("cookingPlace") != null)
                return false;
            Guid cookingPlaceId = value.getGuidValue();
            // An entry with a null Guid is logged and left out of the rebuilt map, so its key
            // disappears after upgrade.
            if (cookingPlaceId == null) {
                LOG.warn.format("Removing wrong entry from %s[%s].%s: cookingPlaceType=%s, cookingPlace=null",
                        entity.getConcreteClassName(), entity.getId(), tagName, entry.getKey().getGuidValue());
                continue;
            }
            XMLValue newValue = XMLValue.newEmptyValue("v");
            XMLValue cookingPlace = newValue.createProperty("cookingPlace");
            cookingPlace.setGuidValue(cookingPlaceId);
            // Created empty, because the old form carries no additional cooking places.
            newValue.createProperty("additionalCookingPlaces");
            newCookingPlaceMap.put(entry.getKey(), newValue);
        }
        // The old map is replaced only after every entry has passed the checks above, so upgrade
        // either rewrites the whole map or none of it.
        oldCookingPlaceMap.setMapValue(newCookingPlaceMap);
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        String tagName = getCookingPlaceMapTagName(entity);
        XMLValue defaultCookingPlaceMap = entity.getProperty(tagName);
        if (tagName == null)
            return false;
        for (Map.Entry<XMLValue, XMLValue> entry : defaultCookingPlaceMap.getMapValue().entrySet()) {
            XMLValue value = entry.getValue();
            XMLValue cookingPlace = value.tryGetProperty("cookingPlace");
            // An entry without cookingPlace is taken to be in the old form and the method returns
            // false. Entries visited earlier in the loop have already been rewritten in place.
            if (cookingPlace == null)
                return false;
            Guid cookingPlaceId = cookingPlace.getGuidValue();
            // Clearing first removes both cookingPlace and additionalCookingPlaces, so only the
            // primary Guid survives as the plain value.
            value.clearValue();
            value.setGuidValue(cookingPlaceId);
        }
        return true;
    }

    @Nullable
    private String getCookingPlaceMapTagName(@NotNull XMLValue entity) {
        // Any other class yields null.
        switch (entity.getConcreteClassName()) {
            case "Group": return "defaultCookingPlaceMap";
            case "RestaurantSection": return "cookingPlaceMap";
            default: return null;
        }
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "AddCookingPlaceTypeSettingsAdapter";
    }
}
