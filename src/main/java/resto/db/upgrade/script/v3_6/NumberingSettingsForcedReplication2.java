/*
 * Runs the inherited NumberingSettingsForcedReplication upgrade unchanged and only reports a
 * different id from getId.
 */
package resto.db.upgrade.script.v3_6;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.script.v2_5.NumberingSettingsForcedReplication;

public class NumberingSettingsForcedReplication2 extends NumberingSettingsForcedReplication {
	@NotNull
	@Override
	public String getId() {
		return "NumberingSettingsForcedReplication3";
	}
}
