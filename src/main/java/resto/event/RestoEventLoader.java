/*
 * Loads RestoEvent subclasses ordered or filtered by DATE, reading dates through FUNCTION_DATE;
 * disabled entities are excluded unless requested.
 */
package resto.event;

import resto.db.loaders.TimestampedEntityLoader;

public class RestoEventLoader<T extends RestoEvent> extends TimestampedEntityLoader<T> {
    public RestoEventLoader() {
        super(RestoEvent.class, RestoEvent.DATE, RestoEvent.FUNCTION_DATE, true, false);
    }

    public RestoEventLoader(boolean includeDisabled) {
        super(RestoEvent.class, RestoEvent.DATE, RestoEvent.FUNCTION_DATE, true, includeDisabled);
    }
}
