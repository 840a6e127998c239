/*
 * Modifier schemas: a new schema is saved through modifierSchemas, then deleted and restored; a schema
 * whose modifier is free of charge is refused.
 */
package resto.back.store;

import org.junit.jupiter.api.Test;

import resto.db.ByValue;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.EntityManager;
import resto.front.ChoiceBinding;
import resto.rpc.ServiceResult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.callOp;
import static resto.back.store.StoreRpc.entityManager;
import static resto.back.store.StoreRpc.op;
import static resto.back.store.StoreRpc.uniqueName;

class ModifierSchemasServiceTest {

    /**
     * Reads the deleted flag from the server's own instance, found by the schema's id in a
     * read-only transaction, not from the local copy the test built.
     */
    private static boolean deletedOnServer(ModifierSchema schema) {
        final EntityManager em = entityManager();
        return em.callTransactedReadonly(() -> em.getStrict(ModifierSchema.class, schema.getId()).isDeleted());
    }

    @Test
    void savesDeletesAndRestoresSchema() {
        // The schema is built locally with a fresh id and is sent wrapped in ByValue, as the new
        // entities in these tests are, because the server holds no instance of it yet.
        final ModifierSchema schema = Entity.create(ModifierSchema.class, Guid.next());
        schema.setNameLocal(uniqueName("schema"));
        final ModifierSchema saved = op(ModifierSchemasService.class, "createOrUpdateModifierSchema",
                "modifierSchema", new ByValue<>(schema));
        // The returned schema is an instance read from the reply, so it is compared with the local
        // one by id.
        assertEquals(schema.getId(), saved.getId());
        assertFalse(deletedOnServer(schema));

        // One operation both deletes and restores, chosen by the delete flag; here the saved
        // schema is passed unwrapped, so it goes as a reference to the server's instance.
        op(ModifierSchemasService.class, "deleteOrRestoreModifierSchema", "modifierSchema", schema, "delete", true);
        assertTrue(deletedOnServer(schema));
        op(ModifierSchemasService.class, "deleteOrRestoreModifierSchema", "modifierSchema", schema, "delete", false);
        assertFalse(deletedOnServer(schema));
    }

    @Test
    void refusesFreeOfChargeModifier() {
        final Product modifier = StoreRpc.newGoods("modifier");
        final ModifierSchema schema = Entity.create(ModifierSchema.class, Guid.next());
        schema.setNameLocal(uniqueName("schema"));
        // The binding makes the new goods product a modifier of the schema; a free-of-charge
        // amount of 1 is the value the server has to refuse.
        final ChoiceBinding binding = new ChoiceBinding(modifier, false);
        binding.setFreeOfChargeAmount(1);
        schema.getModifiers().add(binding);
        // callOp is used instead of op, because op would turn the failed call into an
        // AssertionError before the result could be inspected.
        final ServiceResult result = callOp(ModifierSchemasService.class, "createOrUpdateModifierSchema",
                "modifierSchema", new ByValue<>(schema));
        assertFalse(result.isSuccess());
        // The error string is also the assertion message, so a refusal for another reason shows
        // the server's actual text.
        assertTrue(result.getErrorString().contains("Free of charge"), result.getErrorString());
    }
}
