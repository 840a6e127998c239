/*
 * Defines a named, localizable reason for cancelling a delivery, with system and reserved flags.
 * Instances are built with either a plain name or a resource message id, and both are handed to
 * the parent. validate checks that a system cause is not marked deleted and reports the problem
 * through ValidationInfo rather than throwing.
 */
package resto.front.delivery;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerResources;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields("departments")
public class DeliveryCancelCause extends LocalizableNamePersistedEntity implements Validatable {

    /**
     * Leaves the name unset and both flags false, so code creating causes directly should use one
     * of the constructors below.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected DeliveryCancelCause() {
    }

    /**
     * Создает полностью проинициализированный объект с идентификатором и именем причины отмены доставки.
     * @param id ИД
     * @param name Имя причины отмены
     */
    public DeliveryCancelCause(Guid id, @NotNull String name) {
        super(id, name);
    }

    /**
     * Создаёт полностью проинициализированный объект с идентификатором и id ресурсного сообщения,
     * содержащего названия сообщения.
     * @param id ИД
     * @param resourceId ИД ресурсного сообщения
     */
    public DeliveryCancelCause(Guid id, @NotNull LocalizedMessages resourceId) {
        super(id, resourceId);
    }

    /**
     * A cause with this flag set cannot pass validation once deleted. Nothing in this class reads
     * reserved.
     */
    @DefaultBool(false)
    private boolean system;

    @DefaultBool(false)
    private boolean reserved;

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public boolean isReserved() {
        return reserved;
    }

    public void setReserved(boolean reserved) {
        this.reserved = reserved;
    }

    @Override
    public void validate(@NotNull ValidationInfo info) {
        // Only the combination of system and deleted is an error. A deleted non-system cause, or a
        // live system cause, passes with nothing added to info.
        if (isSystem() && isDeleted())
            info.error(LocalizationUtil.getMessage(RestoServerResources.DELETION_SYSTEM_DELIVERY_CANCEL_CAUSES_IS_PROHIBITED));
    }
}
