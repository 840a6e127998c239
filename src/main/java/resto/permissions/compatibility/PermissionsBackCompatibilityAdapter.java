/*
 * Configures the map-key filter superclass for the "permissions" map of Role and User entities,
 * with PermissionState values and key names taken from the permissions a subclass passes. It
 * answers the superclass hooks by returning the stored change identifier, loading an entity's
 * currently saved permission map by id, and parsing key strings back into Permission constants.
 */
package resto.permissions.compatibility;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.compatibility.UpgradableMapKeysFilter;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.upgrade.XMLValue;
import resto.permissions.Permission;
import resto.permissions.PermissionState;
import resto.permissions.SimplePermissionOwner;

public abstract class PermissionsBackCompatibilityAdapter extends UpgradableMapKeysFilter<Permission, PermissionState> {

	protected static final Set<String> CLASSES = Sets.newHashSet("Role", "User");

	@NotNull
	private final String changeId;

	protected PermissionsBackCompatibilityAdapter(@NotNull final String changeId,
			@NotNull final Permission... newPermissions) {
		// Each constant becomes its name, e.g. CAN_EDIT_TIPS_TYPE becomes "CAN_EDIT_TIPS_TYPE";
		// repeated arguments collapse into one entry in the set.
		super(CLASSES, "permissions", Arrays.stream(newPermissions)
				.map(Enum::name).collect(Collectors.toSet()), PermissionState.class);
		this.changeId = changeId;
	}

	@NotNull
	@Override
	public String getChangeId() {
		return changeId;
	}

	@Nullable
	@Override
	protected Map<Permission, PermissionState> getSavedObjectMapFieldValue(@NotNull final XMLValue entity) {
		//Для поддержки случаев с уже удалёнными объектами
		final SimplePermissionOwner savedEntity =
				RestoServiceLocator.get(EntityManager.class).get(SimplePermissionOwner.class, entity.getId());
		// A missing owner yields null instead of a map.
		return savedEntity == null ? null : savedEntity.getPermissions();
	}

	@NotNull
	@Override
	protected Permission convertStringToKey(@NotNull final String keyStr) {
		// Enum.valueOf throws IllegalArgumentException for a string that matches no constant.
		return Permission.valueOf(keyStr);
	}
}
