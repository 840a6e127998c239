/*
 * Replaces one tax category with another on product tree entities and on the CafeSetup prepay
 * setting when the scheduled task runs, and the current server's role decides which of the two it
 * touches. The four category references and the replication flag are persisted fields, set by the
 * constructor or the setters. doTaskOnce checks the server type and calls one or both process
 * methods. Each process method only logs a warning unless both its old and new categories are set.
 * Every entity change sits between updating() and update().
 */
package resto.config.scheduler;

import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.DocumentReplicationHelper;
import resto.back.store.ProductTreeEntity;
import resto.back.store.TaxCategory;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Transactional;
import resto.front.CafeSetup;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.replication.ServerInstance;
import resto.utils.log4j.RestoLogger;

/**
 * Задание для обновления налоговых категорий товаров, групп товаров и предоплаты
 * (набор обрабатываемых категорий зависит от типа сервера)
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("ChangeProductTaxCategoryTask")
@Transactional
public class ChangeProductTaxCategoryTask extends SimpleContinuousScheduledTask {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Category searched for on product tree entities; if this or productNewTaxCategory is null,
     * the product pass is skipped with a warning.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private TaxCategory productOldTaxCategory;

    /**
     * Category written onto every product tree entity whose current category equals
     * productOldTaxCategory.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private TaxCategory productNewTaxCategory;

    /**
     * Compared with CafeSetup's current prepay category; the prepay pass needs both this and
     * prepayNewTaxCategory to be non-null.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private TaxCategory prepayOldTaxCategory;

    /**
     * Written into CafeSetup only when its current prepay category equals prepayOldTaxCategory.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private TaxCategory prepayNewTaxCategory;

    /**
     * Read only on a CHAIN server: when true, the run ends by asking DocumentReplicationHelper to
     * replicate departments now; other server types ignore it.
     */
    private boolean forcedReplication;

    /**
     * No-argument constructor for the persistence layer; all categories stay null and
     * forcedReplication stays false.
     */
    protected ChangeProductTaxCategoryTask() {
    }

    /**
     * @param plannedDate дата, в которую должна быть выполнена задача
     * @param forcedReplication если true, то на сервере CHAIN изменение будет сразу отправлено через репликацию
     */
    public ChangeProductTaxCategoryTask(@NotNull Date plannedDate, @Nullable TaxCategory productOldTaxCategory,
                                        @Nullable TaxCategory productNewTaxCategory, @Nullable TaxCategory prepayOldTaxCategory,
                                        @Nullable TaxCategory prepayNewTaxCategory, boolean forcedReplication) {
        // The period passed to the base class is always NONE. Categories are stored as given, so a
        // null in either pair makes that pass a logged no-op at run time.
        super(plannedDate, ClosePeriodSchedulerPeriods.NONE);

        this.productOldTaxCategory = productOldTaxCategory;
        this.productNewTaxCategory = productNewTaxCategory;
        this.prepayOldTaxCategory = prepayOldTaxCategory;
        this.prepayNewTaxCategory = prepayNewTaxCategory;
        this.forcedReplication = forcedReplication;
    }

    @Override
    public String getDescription() {
        return "Scheduled update of product and prepay tax categories";
    }

    @Override
    public void doTaskOnce() {
        LOG.info("Executing ChangeProductTaxCategoryTask");

        // The server role is read when the task runs, not when it is created. The branches are
        // checked in order, so a CHAIN server takes the first branch even if another flag is also
        // true. Example with product A→B and prepay C→D: on a replicating RMS only C→D is applied,
        // and on a standalone RMS both changes are applied.
        final boolean isChain = ServerInstance.isChain();
        final boolean isStandaloneRms = ServerInstance.getCurrent().isStandaloneRms();
        final boolean isReplicatingRms = ServerInstance.getCurrent().isReplicatingRMS();

        if (isChain) {
            LOG.info("CHAIN server: processing Product and Product groups tax categories only");
            processProductTreeEntityTaxCategory();

            if (forcedReplication) {
                // Replication is requested only after every matching product tree entity has been
                // updated. The localized message passed here names the tax category update.
                DocumentReplicationHelper.updateDepartmentsToReplicateNow(null, true,
                        LocalizationUtil.getMessage(RestoServerResources.ReplicationNow_TaxCategoriesUpdated));
            }
        } else if (isStandaloneRms) {
            LOG.info("Standalone RMS: processing Product, Product groups, Prepay tax categories");
            processProductTreeEntityTaxCategory();
            processPrepayTaxCategory();
        } else if (isReplicatingRms) {
            LOG.info("Replicating RMS: processing Prepay tax categories only");
            processPrepayTaxCategory();
        } else {
            // No pass runs for any other server type; only a warning is logged.
            LOG.warn("Task skipped: unknown server type");
        }
    }

    /**
     * Заменить налоговую категорию предоплаты в CafeSetup, если она совпадает со старой категорией
     */
    private void processPrepayTaxCategory() {
        // Both prepay categories must be set; otherwise nothing is read or written.
        if (prepayOldTaxCategory == null || prepayNewTaxCategory == null) {
            LOG.warn.format("Prepay tax category update skipped. Tax categories to change are not set. " +
                    "prepayOldTaxCategory=%s, prepayNewTaxCategory=%s", prepayOldTaxCategory, prepayNewTaxCategory);
            return;
        }

        // The single CafeSetup instance is fetched from the entity manager on each run.
        final CafeSetup cafeSetup = RestoServiceLocator.get(EntityManager.class).getSingleton(CafeSetup.class);

        //noinspection ConstantConditions
        final TaxCategory prepayTaxCategory = cafeSetup.getPrepayTaxCategory();
        // Only a setup whose prepay category equals the old one is changed. Example with old=A and
        // new=B: a setup holding A becomes B, while one holding C or null is left alone. A second
        // run after a successful change therefore writes nothing.
        if (prepayTaxCategory != null && Objects.equals(prepayTaxCategory, prepayOldTaxCategory)) {
            LOG.info.format("Updating CafeSetup prepay tax category: %s -> %s", prepayOldTaxCategory, prepayNewTaxCategory);

            // The setter is placed between updating() and update(), the same bracket used for
            // every entity change in these classes.
            cafeSetup.updating();
            cafeSetup.setPrepayTaxCategory(prepayNewTaxCategory);
            cafeSetup.update();
        }
    }

    private void processProductTreeEntityTaxCategory() {
        // Same guard as the prepay pass: both product categories must be set, or no entity is
        // loaded.
        if (productOldTaxCategory == null || productNewTaxCategory == null) {
            LOG.warn.format("Products and product groups tax categories update skipped. " +
                    "Tax categories to change are not set. productOldTaxCategory=%s, productNewTaxCategory=%s",
                    productOldTaxCategory, productNewTaxCategory);
            return;
        }

        LOG.info.format("Update Products and Product groups tax categories: %s -> %s", productOldTaxCategory, productNewTaxCategory);

        int updatedCount = 0;

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Only entities returned by getAllNotDeletedCopy are examined.
        final Collection<ProductTreeEntity> allProductTreeEntities =
                em.getAllNotDeletedCopy(ProductTreeEntity.class);

        for (ProductTreeEntity productTreeEntity : allProductTreeEntities) {
            final TaxCategory productTaxCategory = productTreeEntity.getTaxCategory();

            // Example with old=A and new=B: entities holding A switch to B and raise the count,
            // and entities holding C or no category are skipped. Three matches log "Updated tax
            // category for 3 Product and Product groups".
            if (productTaxCategory != null && Objects.equals(productTaxCategory, productOldTaxCategory)) {
                productTreeEntity.updating();
                productTreeEntity.setTaxCategory(productNewTaxCategory);
                productTreeEntity.update();

                updatedCount++;
            }
        }

        LOG.info.format("Updated tax category for %d Product and Product groups", updatedCount);
    }


    //--------------------------------------------------------------------------
    // GETTER/SETTER
    //--------------------------------------------------------------------------

    @Nullable
    public TaxCategory getProductOldTaxCategory() {
        return productOldTaxCategory;
    }

    @Nullable
    public TaxCategory getProductNewTaxCategory() {
        return productNewTaxCategory;
    }

    @Nullable
    public TaxCategory getPrepayOldTaxCategory() {
        return prepayOldTaxCategory;
    }

    @Nullable
    public TaxCategory getPrepayNewTaxCategory() {
        return prepayNewTaxCategory;
    }

    public boolean isForcedReplication() {
        return forcedReplication;
    }

    /**
     * These setters assign fields directly without updating()/update(), unlike the setters of
     * CronScheduledTask and DepartmentPeriodCloseTask.
     */
    public void setPrepayNewTaxCategory(@Nullable TaxCategory setupNewTaxCategory) {
        this.prepayNewTaxCategory = setupNewTaxCategory;
    }

    public void setPrepayOldTaxCategory(@Nullable TaxCategory setupOldTaxCategory) {
        this.prepayOldTaxCategory = setupOldTaxCategory;
    }

    public void setProductNewTaxCategory(@Nullable TaxCategory productNewTaxCategory) {
        this.productNewTaxCategory = productNewTaxCategory;
    }

    public void setProductOldTaxCategory(@Nullable TaxCategory productOldTaxCategory) {
        this.productOldTaxCategory = productOldTaxCategory;
    }

    public void setForcedReplication(boolean replicationEnabled) {
        this.forcedReplication = replicationEnabled;
    }

}
