/*
 * How delivery orders in one state are shown in the call center list: background and text colours
 * (as #RRGGBB).
 */
package resto.front.delivery;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

@DataClassEntityField
public class DeliveryAppearanceSetting {

    @Nullable
    private String backgroundColor;
    @Nullable
    private String textColor;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected DeliveryAppearanceSetting() {
    }

    @Nullable
    public String getBackgroundColor() {
        return backgroundColor;
    }

    @Nullable
    public String getTextColor() {
        return textColor;
    }
}
