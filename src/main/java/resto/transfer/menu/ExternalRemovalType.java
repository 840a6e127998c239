/*
 * Converts removal types between the internal RemovalType entity and a flat record with an integer
 * id, name, write-off flag and a type code that is SIMPLE or FLYER. Import gets or creates the
 * entity through the ImportResolvingStrategy cache and syncs its name. On write-off it attaches a
 * cost-of-goods-sold account, and it sets the manual flag from the type code. For FLYER it makes
 * every non-deleted FlyerDiscountType point at this removal type, then undeletes the entity and
 * reports whether anything changed. Export maps manual to SIMPLE and non-manual to FLYER, so the
 * type survives a round trip.
 */
package resto.transfer.menu;

import com.google.common.base.Objects;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.AccountType;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableValue;
import resto.front.order.RemovalType;
import resto.front.order.discount.flyer.FlyerDiscountType;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.transfer.ExportContext;
import resto.transfer.ExportNotFoundBehavior;
import resto.transfer.ImportResolvingStrategy;

@DataClass
public class ExternalRemovalType {
    int id;
    String name;
    boolean isWriteOff;

    public static final int SIMPLE = 0;
    /**
     * Скидка по флаеру
     */
    public static final int FLYER = 1;
    /**
     * Only SIMPLE and FLYER are accepted; toInternal throws on any other code.
     */
    int type = SIMPLE;

    public ExternalRemovalType() {
    }

    public ExternalRemovalType(int id, String name, boolean isWriteOff, int type) {
        this.id = id;
        this.name = name;
        this.isWriteOff = isWriteOff;
        this.type = type;
    }

    /**
     * @noinspection UnnecessaryBoxing
     */
    public static RemovalType toInternal(ExternalRemovalType extRemovalType, ImportResolvingStrategy resolvingStrategy) {
        RemovalType removalType = tryGetOrCreateRemovalType(String.valueOf(extRemovalType.id), resolvingStrategy);
        boolean changed = false;

        if (!Objects.equal(extRemovalType.name, removalType.getName())) {
            changed = true;
            removalType.setNameLocal(extRemovalType.name);
        }

        // An account is added only when write-off is requested and none is set yet, so an existing
        // account is never replaced, and isWriteOff false never clears one.
        if (extRemovalType.isWriteOff && removalType.getAccount() == null) {
            changed = true;
            Account acc = null;
            String schema;
            String name;
            String id;
            // FLYER uses the flyer-discount account id, schema and name. Every other code uses the
            // remove-with-writeoff set, including an unknown code, which only throws further down.
            if (extRemovalType.type == FLYER) {
                schema = "5.08";
                name = LocalizationUtil.getMessage(RestoServerResources.FlyerDiscountsAccount);
                id = "flyerDiscountsAccount";
            } else {
                schema = "5.07";
                name = LocalizationUtil.getMessage(RestoServerResources.RemoveDishWithWriteoff);
                id = "removeDishWithWriteoff";
            }

            // An existing account is reused only if it is cost of goods sold and its id equals
            // Guid.named of the chosen id string.
            for (Account sourceAcc : RestoServiceLocator.get(EntityManager.class).getAllCopy(Account.class)) {
                if (sourceAcc.getType() == AccountType.COST_OF_GOODS_SOLD &&
                        sourceAcc.getId().equals(Guid.named(id))) {
                    acc = sourceAcc;
                    break;
                }
            }

            // A new account is only attached to the removal type here; it is not passed to
            // addEntityToSave.
            if (acc == null) {
                acc = new Account(Guid.named(id), AccountType.COST_OF_GOODS_SOLD, schema, name, "");
            }

            removalType.setAccount(acc);
            // A newly attached write-off account enables writing off to the cafe, the waiter and
            // the user alike.
            removalType.setCanWriteoffToCafe(true);
            removalType.setCanWriteoffToWaiter(true);
            removalType.setCanWriteoffToUser(true);
        }

        if (extRemovalType.type == SIMPLE) {
            if (!removalType.isManual()) {
                changed = true;
                removalType.setManual(true);
            }
        } else if (extRemovalType.type == FLYER) {
            if (removalType.isManual()) {
                changed = true;
                removalType.setManual(false);
            }

            //находим FlyerDiscountType, если его нет, то создаем
            List<FlyerDiscountType> flyerDiscountTypes = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(FlyerDiscountType.class);
            // With no non-deleted flyer type present, one is created for this removal type, queued
            // for saving and marked as related.
            if (flyerDiscountTypes.isEmpty()) {
                changed = true;
                FlyerDiscountType flyerDiscountType = createFlyerType(removalType);
                resolvingStrategy.addEntityToSave(flyerDiscountType);
                resolvingStrategy.markRelatedEntity(flyerDiscountType);
            } else {
                // Every existing flyer type that points elsewhere is retargeted. The change is
                // bracketed by updating() and update(), and setDefaultValues resets its other
                // settings.
                for (FlyerDiscountType flyerDiscountType : flyerDiscountTypes) {
                    if (!Objects.equal(flyerDiscountType.getRemovalType(), removalType)) {
                        changed = true;
                        flyerDiscountType.updating();
                        flyerDiscountType.setRemovalType(removalType);
                        flyerDiscountType.setDefaultValues();
                        flyerDiscountType.update();
                        resolvingStrategy.markRelatedEntity(flyerDiscountType);
                    }
                }
            }
        } else {
            // The import stops here, but the name and account changes already made stay on the
            // cached entity.
            throw RestoException.format("Unknown removalType %s for typeId=%s", extRemovalType.type, extRemovalType.id);
        }

        // An imported removal type is always active, even if it was deleted locally.
        if (removalType.isDeleted()) {
            changed = true;
            removalType.setDeleted(false);
        }

        resolvingStrategy.onInitialized(removalType, changed);
        return removalType;
    }

    @NotNull
    private static RemovalType tryGetOrCreateRemovalType(@NotNull String id,
                                                         @NotNull ImportResolvingStrategy resolvingStrategy) {
        // On a cache miss the factory gives a new Guid, an empty name, a null account and two
        // false flags, which toInternal then fills in.
        return resolvingStrategy.getOrCreateCachedEntity(RemovalType.class, id,
                () -> new RemovalType(Guid.next(), "", null, false, false));
    }

    private static FlyerDiscountType createFlyerType(RemovalType removalType) {
        // The id comes from Guid.named of the resource id, and the name and short name come from
        // the same localized resource.
        FlyerDiscountType flyerDiscountType = new FlyerDiscountType(Guid.named(RestoServerResources.FlyerDiscountType.getResId()),
                LocalizationUtil.getMessage(RestoServerResources.FlyerDiscountType));
        flyerDiscountType.setVisualCode("FL");
        flyerDiscountType.setRemovalType(removalType);
        flyerDiscountType.setShortName(new LocalizableValue(RestoServerResources.FlyerDiscountType));
        flyerDiscountType.setPrintPrecheque(true);
        return flyerDiscountType;
    }

    /**
     * @noinspection UnnecessaryBoxing
     */
    public static @Nullable ExternalRemovalType toExternal(RemovalType removalType, ExportContext mapping) {
        ExternalRemovalType extRemovalType = new ExternalRemovalType();

        // A null key means the removal type is unmapped and is left out of the export.
        String key = mapping.getExternalKey(removalType, ExportNotFoundBehavior.RETURN_NULL);
        if (key == null)
            return null;

        // The key must be numeric; otherwise Integer.valueOf throws NumberFormatException.
        extRemovalType.id = Integer.valueOf(key);
        extRemovalType.name = removalType.getName();
        extRemovalType.isWriteOff = removalType.isWriteoff();
        // This is the reverse of the manual-flag mapping in toInternal: manual types become SIMPLE
        // and all others become FLYER.
        if (removalType.isManual()) {
            extRemovalType.type = SIMPLE;
        } else {
            extRemovalType.type = FLYER;
        }
        return extRemovalType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isWriteOff() {
        return isWriteOff;
    }

    public void setWriteOff(boolean writeOff) {
        isWriteOff = writeOff;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
