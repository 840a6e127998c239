/*
 * Provides the Integer forms of the external-key lookups by parsing the String forms, and answers
 * true for exportWriteoffOrders. All other ExportContext methods are left to subclasses.
 */
package resto.transfer;

import resto.db.PersistedEntity;

public abstract class EntityExportContext implements ExportContext {

    /**
     * Возвращает первый внешний ключ соответствующий объекту.
     *
     * @param entity объект для которого запрашивается внешний ключ.
     * @return первый внешний ключ соответствующий объекту.
     */
    @Override
    public Integer getIntegerExternalKey(PersistedEntity entity) {
        final String val = getExternalKey(entity);
        if (val == null) {
            return null;
        }
        // Integer.valueOf throws NumberFormatException for a key that is not a decimal integer. A
        // null key stays null.
        return Integer.valueOf(val);

    }

    @Override
    public Integer getIntegerExternalKey(PersistedEntity entity, ExportNotFoundBehavior behavior) {
        final String val = getExternalKey(entity, behavior);
        return val != null ? Integer.valueOf(val) : null;
    }

    @Override
    public boolean exportWriteoffOrders() {
        return true;
    }
}
