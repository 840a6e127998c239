/*
 * Package-private class that supplies the shared permissions processor with a fixed identifier and
 * three permissions: petrol acceptance, courier delivery and barcode editing.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

class Permissions14SpCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
	
	/**
	 * EnumSet stores these constants in Permission's declaration order.
	 */
	private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
			Permission.CAN_ACCEPT_PETROL,
			Permission.CAN_DELIVERY_COURIER,
			Permission.CAN_EDIT_BARCODES
	);
	
	public Permissions14SpCompatibilityProcessor(@NotNull EntityManager em) {
		super(em, "Permissions14SpCompatibility", NEW_PERMISSIONS);
	}
}
