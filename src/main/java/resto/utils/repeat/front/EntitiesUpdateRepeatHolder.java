/*
 * Binds the front-update repeat holder to EntitiesUpdateItem values, pairing it with an
 * EntitiesUpdateItemFormatter and the given core properties.
 */
package resto.utils.repeat.front;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoCoreProperties;
import resto.db.EntitiesUpdateItem;
import resto.utils.repeat.formatter.EntitiesUpdateItemFormatter;

public class EntitiesUpdateRepeatHolder extends AbstractFrontUpdateRepeatHolder<EntitiesUpdateItem> {
    public EntitiesUpdateRepeatHolder(@NotNull final RestoCoreProperties restoProperties) {
        super(new EntitiesUpdateItemFormatter(), restoProperties);
    }
}
