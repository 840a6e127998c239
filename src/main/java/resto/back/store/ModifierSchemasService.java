/*
 * Remote operations on modifier schemas. Saving validates and normalizes each choice binding
 * before merging the schema through the entity manager. Deleting or restoring only sets the
 * deleted flag.
 */
package resto.back.store;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.front.ChoiceBinding;
import resto.rpc.RemoteService;

@RemoteService(name = "modifierSchemas")
public class ModifierSchemasService {

    @SuppressWarnings("deprecation")
    @Op
    public static ModifierSchema createOrUpdateModifierSchema(@Arg("modifierSchema") @NotNull ByValue<ModifierSchema> modifierSchema) {
        ModifierSchema schema = modifierSchema.value();
        checkAndFixBeforeSave(schema);
        RestoServiceLocator.get(EntityManager.class).mergeSaveOrUpdate(schema);
        // Returns the same unwrapped instance that was passed to mergeSaveOrUpdate.
        return schema;
    }

    private static void checkAndFixBeforeSave(@NotNull ModifierSchema modifierSchema) {
        for (ChoiceBinding choiceBinding : modifierSchema.getModifiers()) {
            // Bindings are checked one by one, so bindings before a failing one already have their
            // default amount reset to 0 when the exception is thrown.
            if (choiceBinding.getFreeOfChargeAmount().intValue() != 0) {
                throw RestoException.format("Free of charge amount must be 0 in a modifier schema!");
            }
            choiceBinding.setDefaultAmount(0);
        }
    }

    @Op
    public static void deleteOrRestoreModifierSchema(@Arg("modifierSchema") @NotNull ModifierSchema modifierSchema,
                                                     @Arg("delete") boolean delete) {
        modifierSchema.setDeleted(delete);
    }

}
