/*
 * Carries a localized back-office warning about a cost price item, built from one
 * RestoServerErrors resource.
 */
package resto.back.store;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.Err;
import resto.ErrorGroup;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;

/**
 * Исключение валидации позиции себестоимости.
 */
public class CostPriceItemValidationException extends DisplayableException {

    /**
     * The localized message for resId fills both message arguments, and the error is filed under
     * ErrorGroup.BACK_WARN.
     */
    public CostPriceItemValidationException(@NotNull RestoServerErrors resId) {
        super(Err.class,
                null,
                ErrorGroup.BACK_WARN,
                null,
                resId,
                true,
                LocalizationUtil.getMessage(resId),
                LocalizationUtil.getMessage(resId)
        );
    }
}
