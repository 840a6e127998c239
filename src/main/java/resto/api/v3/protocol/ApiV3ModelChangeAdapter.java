/*
 * Declares a model change with the id "ApiV3" that converts nothing: it lists no upgradeable or
 * downgradeable classes, and upgrade and downgrade return false for every entity.
 */
package resto.api.v3.protocol;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class ApiV3ModelChangeAdapter implements ModelChangeAdapter {
	public static final String CHANGE_ID = "ApiV3";

	@NotNull
	@Override
	public String getChangeId() {
		return CHANGE_ID;
	}

	@NotNull
	@Override
	public Set<String> getDowngradeableClasses() {
		return Collections.emptySet();
	}

	@NotNull
	@Override
	public Set<String> getUpgradeableClasses() {
		return Collections.emptySet();
	}

	@Override
	public boolean upgrade(@NotNull XMLValue entity) {
		return false;
	}

	@Override
	public boolean downgrade(@NotNull XMLValue entity) {
		return false;
	}
}
