/*
 * Converts image references in replicated entity XML between two shapes: a property that holds a
 * bare image guid, and a renamed property that holds a nested "imageId" child. upgrade and
 * downgrade switch on the concrete class name and pick the field name pairs for that class. They
 * hand those pairs to moveIdToInnerTag or moveIdToOuterTag, either on the entity itself or on
 * members of its employee map, images collection, hierarchy list or section objects. Each pair in
 * downgrade is the reverse of its pair in upgrade, so the renames undo each other. A class reports
 * true when at least one matching property was found and rewritten, even one holding no guid.
 */
package resto.back.store.compatibility;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class ImageGuidToSavedImageInfoAdapter implements ModelChangeAdapter {

    /**
     * Every name here has its own case in both upgrade and downgrade, and the same set is returned
     * for both directions.
     */
    private static final Set<String> CLASSES = Sets
            .newHashSet("Product", "ProductGroup", "User", "JurPerson", "Corporation", "Department",
                    "CafeSetup", "RestaurantSectionSchema", "ExternalHierarchy", "AssemblyChart");

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // The concrete class name selects the conversion. Each case calls every helper it needs
        // before combining the flags, so a field that was not found never stops another field from
        // being converted.
        switch (entity.getConcreteClassName()) {
            case "AssemblyChart":
                // The old and new names are both "picture", so the rename changes nothing and only
                // the guid gets nested.
                return this.moveIdToInnerTag(entity, "picture", "picture");
            case "CafeSetup":
                return this.moveIdToInnerTag(entity, "restoImageID", "restoImage");
            case "JurPerson": {
                // Employees are stored as the values of a map property, and each value's
                // signatureImageId is converted. If the map is absent, the JurPerson is left alone
                // and the case reports false.
                XMLValue officialEmployeesXml = entity.tryGetProperty("officialEmployees");
                boolean isEntityUpdated = false;
                if (officialEmployeesXml != null) {
                    Map<XMLValue, XMLValue> mapValue = officialEmployeesXml.getMapValue();
                    for (XMLValue employeeXml : mapValue.values()) {
                        boolean isEmployeeUpdated = this.moveIdToInnerTag(employeeXml, "signatureImageId", "signatureImage");
                        // The helper call runs on its own line before the OR, so every employee is
                        // converted even after an earlier one already reported a change.
                        isEntityUpdated = isEntityUpdated || isEmployeeUpdated;
                    }
                }
                return isEntityUpdated;
            }
            case "Department":
                return this.moveIdToInnerTag(entity, "backgroundId", "background");
            case "Corporation": {
                // Both calls run before the OR, so the icon is converted even when the background
                // already was.
                boolean isBackgroundChanged = this.moveIdToInnerTag(entity, "backgroundId", "backgroundImage");
                boolean isIconChanged = this.moveIdToInnerTag(entity, "iconId", "iconImage");
                return isBackgroundChanged || isIconChanged;
            }
            case "Product":
            case "ProductGroup": {
                boolean isFrontImageUpdated = this.moveIdToInnerTag(entity, "frontImageId", "frontImage");
                // Products and groups carry one front image plus an "images" collection whose
                // elements are converted one level deeper.
                boolean isImagesUpdated = this.upgradeImagesCollection(entity);
                return isFrontImageUpdated || isImagesUpdated;
            }
            case "ExternalHierarchy": {
                XMLValue hierarchyXml = entity.tryGetProperty("hierarchy");
                // A missing or null hierarchy yields false. For each element only its "images"
                // collection is converted; element front images are not touched.
                if (hierarchyXml != null && !hierarchyXml.isNull()) {
                    boolean isAnyProductUpdated = false;
                    List<XMLValue> productGroupListXml = hierarchyXml.getCollectionValue();
                    for (XMLValue xmlValue : productGroupListXml) {
                        boolean isProductImagesUpdated = this.upgradeImagesCollection(xmlValue);
                        isAnyProductUpdated = isAnyProductUpdated || isProductImagesUpdated;
                    }
                    return isAnyProductUpdated;
                }
                return false;
            }
            case "User":
                return this.moveIdToInnerTag(entity, "photoId", "photo");
            case "RestaurantSectionSchema": {
                boolean isRenderedImageUpdated = this.moveIdToInnerTag(entity, "renderedImageId", "renderedImage");
                // Only objects whose concrete class is RestaurantSectionImage carry an image to
                // convert; other section objects are skipped.
                XMLValue objectsXml = entity.tryGetProperty("objects");
                boolean isObjectsUpdated = false;
                if (objectsXml != null) {
                    List<XMLValue> objectXmlList = objectsXml.getCollectionValue();
                    for (XMLValue objectXml : objectXmlList) {
                        if ("RestaurantSectionImage".equals(objectXml.getConcreteClassName())) {
                            boolean isSectionImageUpdated = this.moveIdToInnerTag(objectXml, "imageID", "image");
                            isObjectsUpdated = isObjectsUpdated || isSectionImageUpdated;
                        }
                    }
                }
                return isRenderedImageUpdated || isObjectsUpdated;
            }
            default:
                return false;
        }
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // Mirrors upgrade case by case with each name pair swapped; for CafeSetup, for example,
        // "restoImage" goes back to "restoImageID".
        switch (entity.getConcreteClassName()) {
            case "AssemblyChart":
                return this.moveIdToOuterTag(entity, "picture", "picture");
            case "CafeSetup":
                return this.moveIdToOuterTag(entity, "restoImage", "restoImageID");
            case "JurPerson": {
                XMLValue officialEmployeesXml = entity.tryGetProperty("officialEmployees");
                if (officialEmployeesXml != null) {
                    Map<XMLValue, XMLValue> mapValue = officialEmployeesXml.getMapValue();
                    boolean isEntityUpdated = false;
                    for (XMLValue employeeXml : mapValue.values()) {
                        boolean isSignatureChanged = this.moveIdToOuterTag(employeeXml, "signatureImage", "signatureImageId");
                        isEntityUpdated = isEntityUpdated || isSignatureChanged;
                    }
                    return isEntityUpdated;
                }
                return false;
            }
            case "Department":
                return this.moveIdToOuterTag(entity, "background", "backgroundId");
            case "Corporation": {
                boolean isBackgroundUpdated = this.moveIdToOuterTag(entity, "backgroundImage", "backgroundId");
                boolean isIconUpdated = this.moveIdToOuterTag(entity, "iconImage", "iconId");
                return isBackgroundUpdated || isIconUpdated;
            }
            case "Product":
            case "ProductGroup": {
                boolean isFrontImageUpdated = this.moveIdToOuterTag(entity, "frontImage", "frontImageId");
                boolean isImagesUpdated = this.downgradeImagesCollection(entity);
                return isFrontImageUpdated || isImagesUpdated;
            }
            case "ExternalHierarchy": {
                XMLValue hierarchyXml = entity.tryGetProperty("hierarchy");
                if (hierarchyXml != null && !hierarchyXml.isNull()) {
                    boolean isAnyProductUpdated = false;
                    List<XMLValue> productGroupListXml = hierarchyXml.getCollectionValue();
                    for (XMLValue xmlValue : productGroupListXml) {
                        boolean isProductImagesUpdated = this.downgradeImagesCollection(xmlValue);
                        isAnyProductUpdated = isAnyProductUpdated || isProductImagesUpdated;
                    }
                    return isAnyProductUpdated;
                }
                return false;
            }
            case "User":
                return this.moveIdToOuterTag(entity, "photo", "photoId");
            case "RestaurantSectionSchema": {
                boolean isRenderedImageUpdated = this.moveIdToOuterTag(entity, "renderedImage", "renderedImageId");
                XMLValue objectsXml = entity.tryGetProperty("objects");
                boolean isObjectsUpdated = false;
                if (objectsXml != null) {
                    List<XMLValue> objectXmlList = objectsXml.getCollectionValue();
                    for (XMLValue objectXml : objectXmlList) {
                        if ("RestaurantSectionImage".equals(objectXml.getConcreteClassName())) {
                            boolean isSectionImageUpdated = this.moveIdToOuterTag(objectXml, "image", "imageID");
                            isObjectsUpdated = isObjectsUpdated || isSectionImageUpdated;
                        }
                    }
                }
                return isRenderedImageUpdated || isObjectsUpdated;
            }
            default:
                return false;
        }
    }

    // Renames the tag and wraps its plain guid value into a nested "imageId" property.
    private boolean moveIdToInnerTag(XMLValue xmlValue, String oldTagName, String newTagName) {
        // Returns false only when the old property is absent. A property that is present is
        // renamed and reported as changed, even if it holds no guid.
        XMLValue imageXml = xmlValue.tryGetProperty(oldTagName);
        if (imageXml != null) {
            // The guid is read before the rename and clearValue because clearing discards the bare
            // value. Example: frontImageId holding G becomes frontImage with a child imageId
            // holding G.
            Guid imageId = imageXml.getGuidValue();
            imageXml.rename(newTagName);
            // When the guid is null, the renamed property keeps whatever it held and gets no
            // imageId child.
            if (imageId != null) {
                imageXml.clearValue();
                XMLValue imageIdXml = imageXml.createProperty("imageId");
                imageIdXml.setGuidValue(imageId);
            }

            return true;
        } else {
            return false;
        }
    }

    // Renames the tag and replaces its nested "imageId" property with a plain guid value.
    private boolean moveIdToOuterTag(XMLValue xmlValue, String oldTagName, String newTagName) {
        // Same contract as moveIdToInnerTag: it returns false only when the old property is
        // absent.
        XMLValue imageXml = xmlValue.tryGetProperty(oldTagName);
        if (imageXml != null) {
            imageXml.rename(newTagName);
            XMLValue imageIdXml = imageXml.tryGetProperty("imageId");
            // A missing or null imageId child leaves the renamed property's content untouched.
            // Otherwise the guid is taken from the child before clearValue removes it. Example:
            // image with child imageId G becomes imageID holding G.
            if (imageIdXml != null && !imageIdXml.isNull()) {
                Guid imageId = imageIdXml.getGuidValue();
                imageXml.clearValue();
                imageXml.setGuidValue(imageId);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * In a non-null "images" collection, each element's own "imageId" property becomes "image"
     * with a nested imageId, so the element ends up with image, then imageId, then the guid.
     */
    private boolean upgradeImagesCollection(@NotNull XMLValue xmlValue) {
        boolean isImagesUpdated = false;
        XMLValue imagesXml = xmlValue.tryGetProperty("images");
        if (imagesXml != null && !imagesXml.isNull()) {
            List<XMLValue> imagesList = imagesXml.getCollectionValue();
            for (XMLValue productImageXml : imagesList) {
                boolean isUpdated = this.moveIdToInnerTag(productImageXml, "imageId", "image");
                // The helper runs before the OR is evaluated, so every element is converted
                // whatever the earlier results were.
                isImagesUpdated = isUpdated || isImagesUpdated;
            }
        }

        return isImagesUpdated;
    }

    /**
     * Reverses upgradeImagesCollection for each element: "image" with a nested imageId becomes a
     * bare "imageId" guid again.
     */
    private boolean downgradeImagesCollection(@NotNull XMLValue entity) {
        boolean isImagesUpdated = false;
        XMLValue imagesXml = entity.tryGetProperty("images");
        if (imagesXml != null && !imagesXml.isNull()) {
            List<XMLValue> imagesList = imagesXml.getCollectionValue();
            for (XMLValue productImageXml : imagesList) {
                boolean isUpdated = this.moveIdToOuterTag(productImageXml, "image", "imageId");
                isImagesUpdated = isUpdated || isImagesUpdated;
            }
        }

        return isImagesUpdated;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "ImageGuidToSavedImageInfoAdapter";
    }
}
