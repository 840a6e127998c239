/*
 * The `tableseditor` RPC service: a floor-plan schema created for a section gets a table object for each
 * of the section's tables, is renamed and resized, set as the section's schema and deleted, which also
 * clears it from the section; a picture sent again with the scheme's objects keeps its saved image.
 */
package resto.config.tableseditor;

import java.lang.reflect.Method;
import java.util.Set;

import org.junit.jupiter.api.Test;

import resto.back.images.SavedImageInfo;
import resto.config.ConfigRpc;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.Guid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.ConfigRpc.arg;
import static resto.config.ConfigRpc.op;
import static resto.front.FrontRpc.withField;

/**
 * The tests change the server's database through the RPC service and read the results back through
 * ConfigRpc; each schema is deleted by the test that creates it.
 */
class TablesEditorServiceTest {

    @Test
    void createsEditsAssignsAndDeletesSchema() {
        final RestaurantSection section = ConfigRpc.read(() -> ConfigRpc.em().getAllNotDeletedCopy(RestaurantSection.class).stream()
                .filter(s -> !s.getTables().isEmpty()).findFirst().orElseThrow());
        final Method create = op(TablesEditorService.class, "createSchema");
        // createSchema returns the id of the new schema, which every later call uses.
        final Guid schemaId = ConfigRpc.call(create, arg(create, "name", "p10 plan"), arg(create, "sectionID", section.getId()));

        final Method rename = op(TablesEditorService.class, "setSectionName");
        ConfigRpc.call(rename, arg(rename, "schemaID", schemaId), arg(rename, "name", "p10 plan renamed"));
        final Method size = op(TablesEditorService.class, "setSectionSize");
        ConfigRpc.call(size, arg(size, "schemaID", schemaId), arg(size, "width", 1234), arg(size, "height", 567));
        final Method assign = op(TablesEditorService.class, "setSectionSchema");
        ConfigRpc.call(assign, arg(assign, "sectionID", section.getId()), arg(assign, "schemaID", schemaId));

        ConfigRpc.read(() -> {
            final RestaurantSectionSchema schema = ConfigRpc.em().getStrict(RestaurantSectionSchema.class, schemaId);
            // The new schema is expected to hold one object for each table of the section.
            assertEquals(section.getTables().size(), schema.getObjects().size());
            assertEquals(1234, schema.getWidth());
            // The name is checked by containment only, so the stored name may hold more than the
            // text that was sent.
            assertTrue(schema.getName().contains("p10 plan renamed"), schema.getName());
            assertEquals(schemaId, ConfigRpc.em().getStrict(RestaurantSection.class, section.getId()).getSectionSchema().getId());
            return null;
        });

        final Method delete = op(TablesEditorService.class, "deleteSchema");
        ConfigRpc.call(delete, arg(delete, "id", schemaId));
        ConfigRpc.read(() -> {
            assertTrue(ConfigRpc.em().getStrict(RestaurantSectionSchema.class, schemaId).isDeleted());
            // Deleting the schema is expected to clear the section's link to it as well.
            assertNull(ConfigRpc.em().getStrict(RestaurantSection.class, section.getId()).getSectionSchema());
            return null;
        });
    }

    @Test
    void pictureSentAgainWithObjectsKeepsItsImage() {
        final RestaurantSection section = ConfigRpc.read(() -> ConfigRpc.em().getAllNotDeletedCopy(RestaurantSection.class).iterator().next());
        final Method create = op(TablesEditorService.class, "createSchema");
        final Guid schemaId = ConfigRpc.call(create, arg(create, "name", "p10 picture plan"), arg(create, "sectionID", section.getId()));
        // The image id is chosen by the client and used both to store the data and to refer to it.
        final Guid imageId = Guid.next();
        final Method saveImage = op(TablesEditorService.class, "setSectionObjectImage");
        // The image data is stored under the id before any object refers to it.
        ConfigRpc.call(saveImage, arg(saveImage, "imageID", imageId), arg(saveImage, "data", "AQID"));
        // The picture object refers to the stored image by its id only.
        final RestaurantSectionImage picture = withField(new RestaurantSectionImage(), "image", new SavedImageInfo(imageId));

        final Method setObjects = op(TablesEditorService.class, "setSectionObjects");
        ConfigRpc.call(setObjects, arg(setObjects, "schemaID", schemaId), arg(setObjects, "objects", Set.of(picture)));
        ConfigRpc.call(setObjects, arg(setObjects, "schemaID", schemaId), arg(setObjects, "objects", Set.of(picture)));
        // Flushing before the read makes it see what both calls stored.
        RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();

        final Method loadImage = op(TablesEditorService.class, "getSectionObjectImage");
        // Reading back the first payload shows that the image was kept.
        assertEquals("AQID", ConfigRpc.call(loadImage, arg(loadImage, "imageID", imageId)));
        final Method delete = op(TablesEditorService.class, "deleteSchema");
        // The schema is deleted at the end so that it does not remain in the shared database.
        ConfigRpc.call(delete, arg(delete, "id", schemaId));
    }
}
