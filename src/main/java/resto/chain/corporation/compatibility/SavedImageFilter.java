/*
 * Replication filter that decides, for each SavedImage, whether it is sent as is, sent as deleted
 * or not sent at all. The decision rests on a set of image ids that data still references: user
 * photos, external hierarchy images, and product and product group front images. For RMS imports
 * by push or chain exports by pull, the set also holds the signature images of the target
 * department's legal person and the pictures of assembly charts visible to that department.
 * processReplicatable gets that set from the replication context through getContextLocal, with
 * collectReplicableImageIds as factory, and checks the image id against it.
 */
package resto.chain.corporation.compatibility;

import com.google.common.base.Function;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.images.SavedImageInfo;
import resto.back.store.AssemblyChart;
import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.api.ExternalHierarchy;
import resto.back.store.api.ExternalHierarchyTreeEntity;
import resto.back.store.api.ExternalHierarchyTreeEntityImage;
import resto.back.store.dao.LoadedAssemblyChartDao;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.JurPerson;
import resto.chain.corporation.OfficialEmployee;
import resto.config.tableseditor.SavedImage;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.replication.ReplicationContext;
import resto.replication.ServerNode;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class SavedImageFilter extends AbstractDataProcessor<SavedImage> {
    /**
     * Factory handed to getContextLocal; it builds the referenced-id set for the given context.
     */
    private final Function<ReplicationContext, Collection<Guid>> replicableImagesSetFactory =
            SavedImageFilter::collectReplicableImageIds;

    protected SavedImageFilter() {
        super(SavedImage.class);
    }

    /**
     * Ids of the photos of all non-deleted users; users without a photo add nothing.
     */
    private static Collection<Guid> getUserPhotoIds() {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Set<Guid> result = new HashSet<>();
        for (final User user : em.getAllNotDeletedCopy(User.class)) {
            final SavedImageInfo photoId = user.getPhoto();
            if (photoId != null) {
                result.add(photoId.getImageId());
            }
        }
        return result;
    }

    /**
     * Front image ids of all non-deleted products; products without one add nothing.
     */
    private static Collection<Guid> getProductFrontImageIds() {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Set<Guid> result = new HashSet<>();
        for (final Product product : em.getAllNotDeletedCopy(Product.class)) {
            final SavedImageInfo frontImage = product.getFrontImage();
            if (frontImage != null) {
                result.add(frontImage.getImageId());
            }
        }
        return result;
    }

    private static Collection<Guid> getProductGroupImageIds() {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Collection<Guid> result = new HashSet<>();
        em.getAllNotDeletedCopy(ProductGroup.class).forEach(
                (productGroup -> {
                    if (productGroup.getFrontImage() != null) {
                        result.add(productGroup.getFrontImage().getImageId());
                    }
                })
        );
        return result;
    }

    /**
     * Signature image ids of the official employees of the department's parent; when the parent is
     * not a JurPerson the set is empty.
     */
    private static Collection<Guid> getFaximileImageIds(@NotNull DepartmentEntity targetDepartment) {
        final Set<Guid> result = new HashSet<>();
        final CorporatedEntity parent = targetDepartment.getParent();
        if (parent instanceof JurPerson) {
            final Collection<OfficialEmployee> officialEmployees = ((JurPerson) parent).getOfficialEmployees().values();
            for (final OfficialEmployee officialEmployee : officialEmployees) {
                final SavedImageInfo signatureImage = officialEmployee.getSignatureImage();
                if (signatureImage != null) {
                    result.add(signatureImage.getImageId());
                }
            }
        }
        return result;
    }

    /**
     * Every image of every tree node of every non-deleted external hierarchy, whatever the
     * department.
     */
    private static Collection<Guid> getExternalImagesIds() {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Set<Guid> result = new HashSet<>();
        for (ExternalHierarchy externalHierarchy : em.getAllNotDeletedCopy(ExternalHierarchy.class)) {
            for (ExternalHierarchyTreeEntity hierarchyTreeEntity : externalHierarchy.getHierarchy()) {
                for (ExternalHierarchyTreeEntityImage image : hierarchyTreeEntity.getImages()) {
                    result.add(image.getImage().getImageId());
                }
            }
        }
        return result;
    }

    /**
     * Picture ids of assembly charts whose date-to is after the period start date, read in a
     * read-only transaction. Charts are grouped under map keys, and a group counts only if its key
     * isVisibleFor the department. Charts without a picture are skipped.
     */
    private static Collection<Guid> getAssemblyChartImagesIds(@NotNull DepartmentEntity department) {
        Date periodStartDate = RestoServiceLocator.get(EntityManager.class).getPeriodStartDate();
        return RestoServiceLocator.get(EntityManager.class).callTransactedReadonly(() ->
                RestoServiceLocator.get(LoadedAssemblyChartDao.class).getAllByDateTo(IntervalCriteria.greaterThan(periodStartDate))
                        .entrySet()
                        .stream()
                        .filter(entry -> entry.getKey().isVisibleFor(department))
                        .map(Map.Entry::getValue)
                        .flatMap(Collection::stream)
                        .map(AssemblyChart::getPicture)
                        .filter(Objects::nonNull)
                        .map(SavedImageInfo::getImageId)
                        .collect(Collectors.toSet()));
    }


    @Override
    protected EntityReplicationAction processReplicatable(@NotNull SavedImage image, ReplicationContext replicationContext) {
        // Pull imports accept the image unconditionally.
        if (isImporting(replicationContext) && !replicationContext.isPushReplication()) {
            return EntityReplicationAction.REPLICATE;
        }
        // Chain exports by push send the image unconditionally.
        if (isExportingOnChain(replicationContext) && replicationContext.isPushReplication()) {
            return EntityReplicationAction.REPLICATE;
        }
        final Collection<Guid> replicableImages = replicationContext.getContextLocal(this,
                replicableImagesSetFactory);
        if (replicableImages.contains(image.getId())) {
            return EntityReplicationAction.REPLICATE;
        }
        // From here on the image is unreferenced: chain exports send it as deleted, RMS exports
        // skip it, and every other case, such as a push import, sends it as deleted.
        if (isExportingOnChain(replicationContext)) {
            return EntityReplicationAction.REPLICATE_AS_DELETED;
        }
        if (isExportingOnRms(replicationContext)) {
            return EntityReplicationAction.NOT_REPLICATE;
        }
        return EntityReplicationAction.REPLICATE_AS_DELETED;
    }


    private static Collection collectReplicableImageIds(ReplicationContext context) {
        final Set<Guid> imageIds = new HashSet<>();
        // Department-specific images join the set only for a push import on an RMS or a pull
        // export on the chain; both cases use the target node's RMS department.
        if ((isImportingOnRms(context) && context.isPushReplication()) || (isExportingOnChain(context) && !context.isPushReplication())) {
            final ServerNode target = context.getSourceTargetPair().getTarget();
            final DepartmentEntity rmsDepartment = target.getRmsDepartment();
            imageIds.addAll(getFaximileImageIds(rmsDepartment));
            imageIds.addAll(getAssemblyChartImagesIds(rmsDepartment));
        } else if (isExportingOnRms(context)) {

        }
        // These ids join the set in every direction.
        imageIds.addAll(getUserPhotoIds());
        imageIds.addAll(getExternalImagesIds());
        imageIds.addAll(getProductFrontImageIds());
        imageIds.addAll(getProductGroupImageIds());
        return imageIds;
    }
}
