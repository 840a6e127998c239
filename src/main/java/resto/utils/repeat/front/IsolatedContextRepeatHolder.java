/*
 * Binds the front-update repeat holder to XMLValue items, with an XMLValueFormatter supplying
 * their type, hash and text.
 */
package resto.utils.repeat.front;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoCoreProperties;
import resto.db.upgrade.XMLValue;
import resto.utils.repeat.formatter.XMLValueFormatter;

public class IsolatedContextRepeatHolder extends AbstractFrontUpdateRepeatHolder<XMLValue> {
    public IsolatedContextRepeatHolder(@NotNull RestoCoreProperties restoProperties) {
        super(new XMLValueFormatter(), restoProperties);
    }
}
