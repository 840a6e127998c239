/*
 * Builds the displayable error raised when an incoming inventory cannot be processed because
 * another inventory conflicts with it for the same product and store within a date interval. The
 * static factory assembles a localized user message and a detailed technical cause. The
 * constructor only forwards its arguments to DisplayableException.
 */
package resto.back.documents;

import java.util.Date;

import org.intellij.lang.annotations.Subst;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.Err;
import resto.ErrorGroup;
import resto.RestoException;
import resto.back.store.IncomingInventory;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;

public class UnableToProcessIncomingInventoryException extends DisplayableException
{
    protected UnableToProcessIncomingInventoryException(@NotNull Class<Err> errClass, @Nullable Throwable cause, @Nullable @NonNls ErrorGroup errorGroup, @Nullable @NonNls String errorCode, @Nullable LocalizedMessages descriptionResId, boolean warning, @NotNull @Subst("") @Nls String descriptionHeader, @NotNull @Subst("") @Nls String messageBody) {
        super(errClass, cause, errorGroup, errorCode, descriptionResId, warning, descriptionHeader, messageBody);
    }

    @NotNull
    public static UnableToProcessIncomingInventoryException build(@NotNull Product product,
                                                                  @NotNull Store store,
                                                                  @NotNull IntervalCriteria<Date> dateIntervalCriteria,
                                                                  @NotNull IncomingInventory newInventory,
                                                                  @Nullable IncomingInventory oldInventory)
    {
        // When no conflicting inventory is known, both its number and date fall back to the "???"
        // placeholder, so the message can still be formatted.
        String invNumStr = oldInventory == null ? "???" : oldInventory.getDocumentNumber();
        String invDateStr = oldInventory == null ? "???" : DateUtils.DATETIME_FORMAT.format(oldInventory.getDateIncoming());
        // The localized text receives, in this order, the product type name, product name,
        // conflicting number, a newline character and the conflicting date.
        String message = LocalizationUtil.getMessage(
                RestoServerErrors.IncomingInventory_unable_to_process_conflict_with_another,
                LocalizationUtil.getEnumName(product.getType()),
                product.getName(),
                invNumStr,
                '\n',
                invDateStr);
        // The technical cause names the product and store by class, id and name, and adds the
        // interval and the full text of both inventories; it is attached as the exception's cause.
        RestoException detailsException = RestoException.format("Cannot process inventory due to conflict: %s[%s] '%s' (%s) on %s[%s] '%s'" +
                        "has another inventory %s processed in interval %s:%n" +
                        "old: %s%n" +
                        "new: %s",
                product.getClass().getSimpleName(), product.getId(), product.getName(), product.getType(),
                store.getClass().getSimpleName(), store.getId(), store.getName(),
                invNumStr, dateIntervalCriteria, oldInventory, newInventory);
        // The same localized message serves as both header and body; the error code is null and
        // the warning flag is false.
        return new UnableToProcessIncomingInventoryException(
                Err.class,
                detailsException,
                ErrorGroup.BACK,
                null,
                RestoServerErrors.IncomingInventory_unable_to_process_conflict_with_another,
                false,
                message,
                message);
    }
}
