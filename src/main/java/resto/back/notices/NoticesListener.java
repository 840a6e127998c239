/*
 * Turns every create, update or delete of a notice into a refresh of the shared NoticesState
 * timestamp, and ignores unloads.
 */
package resto.back.notices;

import resto.db.ObjectEventListener;

/**
 * Слушатель обновлений оповещений (для обновления {@link NoticesState})
 *
 */
public class NoticesListener implements ObjectEventListener<Notice> {

    public NoticesListener() {
    }

    @Override
    public void onCreated(Notice entity) {
        change();
    }

    /**
     * The updating and updated events both call change(), so an update that raises both refreshes
     * the timestamp twice.
     */
    @Override
    public void onUpdating(Notice entity) {
        change();
    }

    @Override
    public void onUpdated(Notice entity) {
        change();
    }

    @Override
    public void onDeleted(Notice entity) {
        change();
    }

    @Override
    public void onUnloading(Notice entity) {
        // игнорим
    }

    @Override
    public void onUnloaded(Notice entity) {
        // игнорим
    }

    private void change() {
        NoticesState.getInstance().refreshDateUpdate();
    }
}
