/*
 * Inherits the numbering settings upgrade from the v2_5 script unchanged and only supplies its own
 * identifier.
 */
package resto.db.upgrade.script.v4_4;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.script.v2_5.NumberingSettingsForcedReplication;

public class NumberingSettingsForcedReplication4Upgrade extends NumberingSettingsForcedReplication
{
    @Override
    @NotNull
    public String getId()
    {
        return "NumberingSettingsForcedReplication4";
    }
}
