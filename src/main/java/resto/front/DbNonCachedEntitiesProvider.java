/*
 * Loads one entity of a requested class straight from the database by id, picking the DAO or
 * loader by exact class match. Any class other than the four handled ones yields null. The lookup
 * runs inside EntityLockManager.execRetry and a HibernateSession. It must not be called from
 * within a RestoExecutor context, which the first call asserts.
 */
package resto.front;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.NonCachedEntitiesProvider;
import resto.db.filter.DbGuidsFilter;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.front.address.Street;
import resto.front.address.dao.StreetDao;
import resto.front.customer.Customer;
import resto.front.customer.dao.CustomerDao;
import resto.front.delivery.Delivery;
import resto.front.delivery.dao.DeliveryDao;
import resto.utils.entitylock.EntityLockManager;

/**
 * Поставщик сущностей, загружаемых из БД в обход кэша
 */
public class DbNonCachedEntitiesProvider<T extends CachedEntity> implements NonCachedEntitiesProvider<T> {
    @Override
    @Nullable
    public T get(@NotNull Class<T> cls, @NotNull final Guid id) {
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContext();

        // The lambda cannot assign a local variable, so the loaded entity comes out through an
        // AtomicReference. It stays null if no branch matched or nothing was found.
        AtomicReference<T> result = new AtomicReference<>();
        RestoServiceLocator.get(EntityLockManager.class).execRetry(0L, () -> HibernateSession.exec(() -> {
            // Classes are compared with ==, so a subclass of Customer, Delivery or Street matches
            // no branch.
            if (Customer.class == cls) {
                result.set((T) RestoServiceLocator.get(CustomerDao.class).getCustomerByIdNullable(id));
            } else if (Delivery.class == cls) {
                result.set((T) RestoServiceLocator.get(DeliveryDao.class).tryGetById(id));
            } else if (Street.class == cls) {
                result.set((T) RestoServiceLocator.get(StreetDao.class).getStreetByIdNullable(id));
            } else if (TreeMenuChangeDocument.class == cls) {
                // документ загружается из БД, только если он может там находиться
                RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
                // A negative load-days offset turns off database loading of menu change documents
                // entirely.
                if (properties.getMenuChangeDocumentLoadDaysOffset() >= 0) {
                    CachedEntityLoader<? extends CachedEntity> loader = AllEntityLoaders.getEntityLoader(cls);
                    // When the id check is disabled the read always happens. Otherwise the guid
                    // filter must report that the id might be stored in a closed period.
                    if (!properties.isReplicationEntitiesIdsCheckInDbEnabled() ||
                        RestoServiceLocator.get(DbGuidsFilter.class).dbMightContainInClosedPeriod(loader, id)) {

                        // The read runs in a nested read-only session.
                        result.set(HibernateSession.execReadonly(() -> HibernateUtil.getById(cls, id)));
                    }
                }
            }
        }));

        return result.get();
    }
}
