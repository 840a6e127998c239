/*
 * Keeps SavedImageDao's checksum entries in step with SavedImage lifecycle events raised through
 * the EntityManager. initialize must run to register the listener. After that, creation adds a
 * checksum and deletion removes it. An update removes the old entry before the change and adds the
 * new one afterwards, while unload events leave entries untouched.
 */
package resto.back.images;

import org.jetbrains.annotations.NotNull;

import resto.back.images.dao.SavedImageDao;
import resto.config.ServerComponent;
import resto.config.tableseditor.SavedImage;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.ObjectEventListener;

public class SavedImageListener implements ObjectEventListener<SavedImage>, ServerComponent {

    @NotNull
    private final EntityManager em;

    public SavedImageListener(@NotNull EntityManager em) {
        this.em = em;
    }

    @Override
    public void initialize() {
        em.addListener(SavedImage.class, this);
    }

    @Override
    public void onCreated(SavedImage entity) {
        addImage(entity);
    }

    @Override
    public void onUpdating(SavedImage entity) {
        removeImage(entity);
    }

    @Override
    public void onUpdated(SavedImage entity) {
        addImage(entity);
    }

    @Override
    public void onDeleted(SavedImage entity) {
        removeImage(entity);
    }

    @Override
    public void onUnloading(SavedImage entity) {

    }

    @Override
    public void onUnloaded(SavedImage entity) {

    }

    private void addImage(SavedImage entity) {
        RestoServiceLocator.get(SavedImageDao.class).putCheckSum(entity);
    }

    private void removeImage(SavedImage entity) {
        // Removal is keyed by id only, so any SavedImage with the right id clears the entry.
        RestoServiceLocator.get(SavedImageDao.class).removeCheckSum(entity.getId());
    }
}
