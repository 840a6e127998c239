/*
 * Remote operations that edit the floor-plan schemas of restaurant sections: attach a schema to a
 * section, create, copy, rename, resize and delete schemas, and replace their drawn objects and
 * rendered image. Each operation loads entities through the EntityManager from RestoServiceLocator
 * and changes them between updating() and update(). It stamps the modification date and the
 * current terminal user, then fires the matching SetupEvents notification. Image contents live
 * apart from the schema in ImageService, and the schema only keeps image ids, so the image
 * operations order their storage and entity steps with care.
 */
package resto.config.tableseditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import resto.back.images.ImageService;
import resto.back.images.SavedImageInfo;
import resto.back.images.SavedImageRequest;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.config.RestaurantSection;
import resto.config.Table;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.event.SetupEvents;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;

@RemoteService(name = "tableseditor")
public class TablesEditorService {

    /**
     * Устанавливает схему для секции
     *
     * @param sectionID Идентификатор секции
     * @param schemaID  Идентификатор схемы
     */
    @Op
    public static void setSectionSchema(@Arg("sectionID") Guid sectionID, @Arg("schemaID") Guid schemaID) {
        // The schema is fetched with get, while the section below uses getStrict.
        RestaurantSectionSchema schema = RestoServiceLocator.get(EntityManager.class).get(RestaurantSectionSchema.class, schemaID);
        RestaurantSection section = RestoServiceLocator.get(EntityManager.class).getStrict(RestaurantSection.class, sectionID);
        // The target section is marked as updating before the loop, because the loop may also
        // visit and change this same section.
        section.updating();
        // Any section that already holds this schema is detached from it first, so that after the
        // call only the target section points at the schema. If the target already held it, it is
        // cleared here and set again below.
        for (RestaurantSection sec : RestoServiceLocator.get(EntityManager.class).getAll(RestaurantSection.class)) {
            if (sec.getSectionSchema() != null) {
                if (sec.getSectionSchema().equals(schema)) {
                    if (!sec.equals(section)) {
                        sec.updating();
                    }
                    sec.setSectionSchema(null);
                    sec.update();
                }
            }
        }
        // A null schema leaves the target section with no schema, after the loop has cleared
        // nothing.
        section.setSectionSchema(schema);
        section.update();
    }

    /**
     * Создаёт новую схему для секции.
     *
     * @param name      Наименование
     * @param sectionID Идентификатор секции
     */
    @Op
    public static Guid createSchema(@Arg("name") String name, @Arg("sectionID") Guid sectionID) {
        Guid id = Guid.next();
        RestaurantSection section = RestoServiceLocator.get(EntityManager.class).getStrict(RestaurantSection.class, sectionID);
        RestaurantSectionSchema scheme = new RestaurantSectionSchema(id, name, section);
        scheme.setModificationDate(new Date());
        scheme.setModifier(TerminalSessionImpl.getUserSafe());
        // Tables start at (10, 10) and are placed in columns 90 apart, which leaves a 10-unit gap
        // between the 80x80 rectangles.
        int x = 10;
        int y = 10;
        List<Table> tables = new ArrayList<>();
        // The section's tables are copied into a new list so that sorting does not reorder the
        // section's own collection.
        tables.addAll(section.getTables());
        Collections.sort(tables, TableNumberComparator.INSTANCE);
        for (Table table : tables) {
            // The third argument grows by 100 for each object already added: 5 for the first
            // table, 105 for the second, 205 for the third.
            RestaurantSectionTable newTable = new RestaurantSectionTable(x, y, scheme.getObjects().size() * 100 + 5, 0, RestaurantSectionTable.INITIAL_SIZE, RestaurantSectionTable.INITIAL_SIZE, TableType.RECTANGLE);
            newTable.setTable(table);
            scheme.getObjects().add(newTable);
            // The column wraps when y reaches the schema's width minus 80. With a width of 500,
            // tables land at y = 10, 100, 190, 280 and 370, then y becomes 460, which is at least
            // 420, so the next table goes to (100, 10).
            y += 90;
            if (y >= scheme.getWidth() - RestaurantSectionTable.INITIAL_SIZE) {
                y = 10;
                x += 90;
            }
        }

        // The schema is saved with all its generated table objects before the creation event is
        // fired.
        scheme.save();

        SetupEvents.fireSchemaCreated(scheme);

        return id;
    }

    /**
     * Удаление схемы для секции.
     *
     * @param id Идентификатор удаляемой схемы.
     */
    @Op
    public static void deleteSchema(@Arg("id") Guid id) {
        RestaurantSectionSchema schema = RestoServiceLocator.get(EntityManager.class).getStrict(RestaurantSectionSchema.class, id);
        // The owning section is read before the schema is marked deleted, so that it can be
        // detached first.
        RestaurantSection section = schema.getSection();

        schema.updating();
        // The section is cleared only when this schema is its current one. A schema that belongs
        // to the section but is not active leaves the section untouched.
        if (schema.equals(section.getSectionSchema())) {
            section.updating();
            section.setSectionSchema(null);
            section.update();
        }
        // The schema is marked deleted and updated rather than removed, and the event below still
        // receives the schema object.
        schema.markDeleted();
        schema.update();

        SetupEvents.fireSchemaDeleted(schema);
    }

    @Op
    public static Guid createSchemaCopy(@Arg("id") Guid id, @Arg("name") String name) {
        RestaurantSectionSchema schema = RestoServiceLocator.get(EntityManager.class).getStrict(RestaurantSectionSchema.class, id);

        Guid newId = Guid.next();
        // deepClone copies the source schema and its contents under newId. The source schema
        // itself is never passed to updating() or changed.
        RestaurantSectionSchema schemaNew = (RestaurantSectionSchema) schema.deepClone(newId);
        schemaNew.setNameLocal(name);
        schemaNew.setModificationDate(new Date());
        schemaNew.setModifier(TerminalSessionImpl.getUserSafe());

        // The copy is a new entity, so save is used here instead of the updating()/update() pair.
        schemaNew.save();
        SetupEvents.fireSchemaCreated(schemaNew);

        return newId;
    }

    /**
     * Изменяет наименование схемы секции
     *
     * @param id   Идентификатор схемы
     * @param name Наименование
     */
    @Op
    public static void setSectionName(@Arg("schemaID") Guid id, @Arg("name") String name) {
        RestaurantSectionSchema schema = RestoServiceLocator.get(EntityManager.class).getStrict(RestaurantSectionSchema.class, id);
        schema.updating();
        // Only the schema's name changes here; the section's own name is not touched.
        schema.setNameLocal(name);
        schema.setModificationDate(new Date());
        schema.setModifier(TerminalSessionImpl.getUserSafe());
        schema.update();

        SetupEvents.fireSchemaUpdated(schema);
    }

    /**
     * Устанавливает ширину и высоту схемы секции
     *
     * @param id     Идентификатор схемы секции.
     * @param width  Ширина
     * @param height Высота
     */
    @Op
    public static void setSectionSize(@Arg("schemaID") Guid id, @Arg("width") int width, @Arg("height") int height) {
        RestaurantSectionSchema schema = RestoServiceLocator.get(EntityManager.class).getStrict(RestaurantSectionSchema.class, id);
        schema.updating();
        // Width and height are stored as given, with no range check in this method. createSchema
        // reads the width later to decide where table columns wrap.
        schema.setWidth(width);
        schema.setHeight(height);
        schema.setModificationDate(new Date());
        schema.setModifier(TerminalSessionImpl.getUserSafe());
        schema.update();

        SetupEvents.fireSchemaUpdated(schema);
    }

    @IgnoreUsageCheck("Используется в iikoWeb")
    @Deprecated
    @Op
    @UsesDB(requiresSync = false)
    public static String getSectionObjectImage(@Arg("imageID") Guid id) {
        // A null result from the loader is turned into an empty string, so callers never get null.
        String image = ImageService.loadImageAsBase64(id);
        return image == null ? "" : image;
    }

    /**
     * Устанавливает отрисованное изображение схемы секции
     *
     * @param id   Идентификатор схемы
     * @param data Содержимое изображения
     */
    @Op
    @NotTransacted
    public static void setSectionImage(@Arg("schemaID") Guid id, @Arg("data") String data) {
        final RestaurantSectionSchema schema =
                RestoServiceLocator.get(EntityManager.class).getStrict(RestaurantSectionSchema.class, id);

        // An existing rendered image id is reused, so the new data overwrites that image. A fresh
        // id is made only when the schema has no rendered image yet.
        Guid imageId = schema.getRenderedImage() != null ? schema.getRenderedImage().getImageId() : Guid.next();

        // The method is @NotTransacted, so the image write runs in its own execAndUpdateRevision
        // block, apart from the entity change below.
        HibernateSession.execAndUpdateRevision(() -> {
            // The source text records which schema and section own the image, built from their
            // class names and ids.
            String source = String.format(
                    "%s[%s].renderedImageId for section %s[%s]",
                    RestaurantSectionSchema.class.getSimpleName(),
                    schema.getId(),
                    RestaurantSection.class.getSimpleName(),
                    schema.getSection().getId());

            ImageService.saveOrUpdateImage(new SavedImageRequest(imageId, data, source));
        });

        // The synchronizer is flushed between the image write and the schema change, so its
        // pending changes are pushed before the schema is set to reference imageId.
        RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();

        // The schema change runs in its own transaction, after the image is stored, and stamps the
        // modifier before updating() is called.
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            schema.setModifier(TerminalSessionImpl.getUserSafe());
            schema.updating();
            schema.setRenderedImage(new SavedImageInfo(imageId));
            schema.setModificationDate(new Date());
            schema.update();
        });
    }

    /**
     * @deprecated used in iikoWeb
     */
    @Deprecated
    @IgnoreUsageCheck("Используется в iikoWeb")
    @Op
    @UsesDB(write = true)
    public static void setSectionObjectImage(@Arg("imageID") Guid id, @Arg("data") String data) {
        ImageService.saveOrUpdateImage(new SavedImageRequest(id, data, "unknown image from TablesEditorService.setSectionObjectImage"));
    }

    /**
     * Устанавливает список объектов схемы секции
     *
     * @param id      Идентификатор схемы
     * @param objects Список объектов схемы
     */
    @Op
    public static void setSectionObjects(@Arg("schemaID") Guid id, @Arg("objects") Set<RestaurantSectionObject> objects) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final RestaurantSectionSchema schema = entityManager.getStrict(RestaurantSectionSchema.class, id);
        // Old image ids are gathered first and deleted only after the read transaction has
        // finished.
        final List<Guid> oldImageIdsToDelete = new ArrayList<>();

        // Only RestaurantSectionImage objects that have an image attached add an id. Other object
        // kinds have no image to remove.
        entityManager.runTransacted(() -> {
            for (RestaurantSectionObject object : schema.getObjects()) {
                if (object instanceof RestaurantSectionImage) {
                    RestaurantSectionImage image = (RestaurantSectionImage) object;
                    if (image.getImage() != null) {
                        oldImageIdsToDelete.add(image.getImage().getImageId());
                    }
                }
            }
        });

        // images still referenced by the new objects are kept
        final List<Guid> keptImageIds = new ArrayList<>();
        for (RestaurantSectionObject object : objects) {
            if (object instanceof RestaurantSectionImage && ((RestaurantSectionImage) object).getImage() != null) {
                keptImageIds.add(((RestaurantSectionImage) object).getImage().getImageId());
            }
        }
        oldImageIdsToDelete.removeAll(keptImageIds);

        // delete the images of the objects being replaced
        oldImageIdsToDelete.forEach(ImageService::deleteImage);

        // The new object set replaces the old one as a whole, and the update event is fired inside
        // the same transaction.
        entityManager.runTransacted(() -> {
            schema.updating();
            schema.setModifier(TerminalSessionImpl.getUserSafe());
            schema.setObjects(objects);
            schema.setModificationDate(new Date());
            schema.update();

            SetupEvents.fireSchemaUpdated(schema);
        });
    }
}
