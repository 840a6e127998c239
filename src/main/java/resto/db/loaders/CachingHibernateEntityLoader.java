/*
 * Hibernate loader that reports its entities as cacheable and fully cacheable and never lets them
 * be unloaded; AllEntityLoaders assigns it to force-load classes.
 */
package resto.db.loaders;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;

public class CachingHibernateEntityLoader<T extends CachedEntity> extends HibernateEntityLoader<T> {
    /**
     * Public and without arguments, as AllEntityLoaders needs when it instantiates loaders by
     * reflection; it passes CachedEntity as the root class.
     */
    public CachingHibernateEntityLoader() {
        super(CachedEntity.class);
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public boolean isFullyCacheable() {
        return true;
    }

    @Override
    public boolean canBeUnloaded(@NotNull T entity, @NotNull Date periodStartDate) {
        if (entity == null) {
            reportNull(0);
        }

        if (periodStartDate == null) {
            reportNull(1);
        }

        // Entities stay loaded whatever the period start date is.
        return false;
    }

    /**
     * Throws IllegalArgumentException naming entity for code 0 or periodStartDate for code 1 of
     * canBeUnloaded.
     */
    private static void reportNull(int i) {
        Object[] args = new Object[3];
        switch (i) {
            case 0:
            default:
                args[0] = "entity";
                break;
            case 1:
                args[0] = "periodStartDate";
        }

        args[1] = "resto/db/loaders/CachingHibernateEntityLoader";
        args[2] = "canBeUnloaded";
        String message = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", args);
        throw new IllegalArgumentException(message);
    }
}
