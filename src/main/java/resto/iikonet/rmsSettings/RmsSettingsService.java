/*
 * Server settings the cloud service asks for: the restaurant sections and the marketing sources
 * (deleted ones left out), and the update of the loyalty card service password of this server's
 * department.
 */
package resto.iikonet.rmsSettings;

import com.google.common.collect.Iterables;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.db.hibernate.HibernateSession;
import resto.front.card_processing.iikoCard51.IikoCard51DepartmentSettings;
import resto.front.card_processing.iikoCard51.IikoCard51Settings;
import resto.front.marketing.MarketingSource;
import resto.iikobiz.IikoBizRequestProcessException;
import resto.iikonet.orders.MarketingSourceInfo;
import resto.replication.ServerInstance;

/**
 * Both getters only read entities through the injected EntityManager. The password update is the
 * only method that writes, and it does so inside HibernateSession.execAndUpdateRevision.
 */
public class RmsSettingsService {
    @NotNull
    private final EntityManager entityManager;

    public RmsSettingsService(@NotNull EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @NotNull
    public RestaurantSectionsResponse getRestaurantSections() {
        final RestaurantSectionsResponse result = new RestaurantSectionsResponse();
        // The entity is fully qualified because the response's RestaurantSection in this package
        // has the same simple name. Each section is copied as its UUID, name and revision.
        for (resto.config.RestaurantSection section : entityManager.getAllNotDeletedCopy(resto.config.RestaurantSection.class)) {
            result.getSections().add(new RestaurantSection(section.getId().toUUID(), section.getName(), section.getRevision()));
        }
        return result;
    }

    @NotNull
    public MarketingSourcesResponse getMarketingSources() {
        final MarketingSourcesResponse result = new MarketingSourcesResponse();
        // Only sources that are not deleted are returned, and each one is reduced to its id and
        // name by MarketingSourceInfo.
        for (MarketingSource source : entityManager.getAllNotDeletedCopy(MarketingSource.class)) {
            result.getMarketingSources().add(new MarketingSourceInfo(source));
        }
        return result;
    }

    /** Stores the new password (the command body) in the loyalty card settings of this server's department. */
    public void updateIikoCardPassword(String password) {
        // A null or empty password is rejected before any session work starts, so nothing is
        // changed.
        if (password == null || password.isEmpty()) {
            throw new IikoBizRequestProcessException("Loyalty card service password is empty.");
        }
        HibernateSession.execAndUpdateRevision(() -> {
            // Guava's getOnlyElement requires exactly one non-deleted IikoCard51Settings. It
            // throws if there are none or more than one.
            final IikoCard51Settings settings = Iterables.getOnlyElement(
                    Iterables.filter(entityManager.getAll(IikoCard51Settings.class), s -> !s.isDeleted()));
            // The department entry is looked up under the current server's RMS department. A
            // missing entry throws below, before anything is modified.
            final IikoCard51DepartmentSettings departmentSettings =
                    settings.getDepartmentSpecific().get(ServerInstance.getCurrent().getRmsDepartment());
            if (departmentSettings == null) {
                throw new IikoBizRequestProcessException("Loyalty card service is not set up for this department.");
            }
            // The password and its timestamp are changed between updating() and update() on the
            // parent settings. The department entry is not saved on its own.
            settings.updating();
            departmentSettings.setPassword(password);
            // The generation time is this server's clock in epoch milliseconds, taken at the
            // moment of the change.
            departmentSettings.setWhenPasswordGenerated(System.currentTimeMillis());
            settings.update();
            // The lambda returns null because the caller needs no value from it.
            return null;
        });
    }
}
