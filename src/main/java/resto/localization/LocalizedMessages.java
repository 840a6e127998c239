/*
 * A key of a localized message: its resource id in the .resx message resources.
 */
package resto.localization;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public interface LocalizedMessages {

    @NotNull
    @NonNls
    String getResId();
}
