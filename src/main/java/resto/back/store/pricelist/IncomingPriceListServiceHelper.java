/*
 * Saves incoming price lists into their time table and checks product type changes against stored
 * price lists. On save, each list gets its dates cut to the start of the day and its created and
 * modified stamps set, then it is validated and written. Errors from all lists are gathered and
 * either thrown together or returned. On a product update, the type check loads every supplier or
 * independent price list whose item kind rejects the new type and fails if any live row uses the
 * product.
 */
package resto.back.store.pricelist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.store.Product;
import resto.back.timetable.TimeTable;
import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.validate.SimpleValidationInfo;

public class IncomingPriceListServiceHelper {

    /**
     * Сохраняет прайс-листы в БД.
     *
     * @param priceListTable         таблица хранения прайс-листов.
     * @param priceLists             Коллекция прайс-листов, которые мы хотим обновить.
     * @param deleteItemWithSameDate Флаг, передаваемый в таблицу при вставке или обновлении прайс-листа.
     * @param saveWithErrors         Флаг, позволяющий сохранить прайс-лист даже если в нем есть некорректные данные.
     * @return Результат сохранения со списком найденных ошибок.
     * @throws DisplayableException Если найдены ошибки и сохранение с ошибками не разрешено.
     */
    public static <T extends AbstractIncomingPriceList<?, ?>> PriceListSaveResult updatePriceLists(
            TimeTable<?, T> priceListTable,
            final Collection<T> priceLists,
            final boolean deleteItemWithSameDate,
            final boolean saveWithErrors) {

        // Error messages from all lists are gathered here, so one failing list does not stop the
        // others from being processed.
        final List<String> messages = new ArrayList<>();

        for (T priceList: priceLists) {
            fixDates(priceList);
            messages.addAll(checkPriceList(priceList));
        }

        // With saveWithErrors set, the same messages come back inside the result instead of being
        // thrown, joined one per line.
        if (!saveWithErrors && !messages.isEmpty())
            throw new DisplayableException(String.join("\n", messages));

        // The lists are passed to the table only after every list has been validated.
        for (T priceList: priceLists)
            priceListTable.insertOrUpdateItem(priceList, deleteItemWithSameDate);

        return new PriceListSaveResult(messages);
    }

    /**
     * Проверяет полученный прайс-лист
     *
     * @param priceList полученный прайс-лист
     * @return возвращает все найденные ошибки ввиде списка
     */
    public static List<String> checkPriceList(AbstractIncomingPriceList<?, ?> priceList) {
        // A new ValidationInfo is used for each list, so the returned errors belong to this list
        // only.
        SimpleValidationInfo validationInfo = new SimpleValidationInfo();
        priceList.validate(validationInfo);
        return validationInfo.getErrorsList();
    }

    /**
     * Приводит даты во входящем прайсе к началу суток и проставляет информацию о создании и изменении.
     *
     * @param incomingPriceList Прайс, в котором нужно привести даты к нужному виду
     */
    public static void fixDates(AbstractIncomingPriceList<?, ?> incomingPriceList) {

        Date dateFrom = incomingPriceList.getDateFrom();
        // Null bounds are left as they are. Only dates that are present are cut to the start of
        // the day.
        if (dateFrom != null)
            incomingPriceList.setDateFrom(DateUtils.toStartOfTheDay(dateFrom));

        Date dateTo = incomingPriceList.getDateTo();
        if (dateTo != null)
            incomingPriceList.setDateTo(DateUtils.toStartOfTheDay(dateTo));

        User user = TerminalSessionImpl.getUserSafe();
        Date currDate = new Date();

        // A single timestamp and user are used for both stamps, so a new list has created and
        // modified values that are equal. An existing created stamp is kept.
        incomingPriceList.setModifiedInfo(new OperationInfo(currDate, user));
        if (incomingPriceList.getCreatedInfo() == null)
            incomingPriceList.setCreatedInfo(new OperationInfo(currDate, user));

        incomingPriceList.setModifiedInfo(new OperationInfo(currDate, user));
    }

    /**
     * Изменение типа продукта не производится, если продукт является добавленным к позиции прайс-листа или
     * позиции независимого прайс-листа.
     *
     * @param productToUpdate Продукт, который попытаются обновить.
     * @param originalProduct Нативное состояние продукта, котрое он имел до применения изменений.
     * @throws DisplayableException Если тип продукта изменяется на недопустимый для прайс-листа, в котором продукт используется.
     */
    public static void checkPriceListsOnProductUpdate(
            Product productToUpdate,
            @Nullable Product originalProduct) {
        // The && binds tighter than the ||, so the last two checks form one condition. The method
        // stops when there is no earlier product state, when the type is unchanged, or when both
        // item kinds accept the new type.
        if (originalProduct == null ||
                originalProduct.getType() == productToUpdate.getType() ||
                IndependentPriceListItem.isProductTypeAllowed(productToUpdate.getType()) &&
                        SupplierPriceListItem.isProductTypeAllowed(productToUpdate.getType()))
            return;

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Only the list kind that rejects the new type is scanned. This avoids loading all price
        // lists of a kind that would accept the product anyway.
        if (!SupplierPriceListItem.isProductTypeAllowed(productToUpdate.getType())) {
            Collection<SupplierPriceList> priceLists = em.getAll(SupplierPriceList.class);
            checkPriceLists(priceLists, productToUpdate);
        }

        if (!IndependentPriceListItem.isProductTypeAllowed(productToUpdate.getType())) {
            Collection<IndependentPriceList> priceLists = em.getAll(IndependentPriceList.class);
            checkPriceLists(priceLists, productToUpdate);
        }
    }

    private static void checkPriceLists(Collection<? extends AbstractIncomingPriceList<?, ? extends
            AbstractIncomingPriceListItem>> priceLists, Product productToUpdate) {
        // Only live rows are checked through getItems, so a soft-deleted row using the product
        // does not block the change. The first match throws with the localized name of the new
        // type.
        for (AbstractIncomingPriceList<?, ? extends AbstractIncomingPriceListItem> priceList : priceLists)
            for (AbstractIncomingPriceListItem item : priceList.getItems())
                if (item.isProductUsed(productToUpdate))
                    throw DisplayableException.error(RestoServerErrors.ProductTypeCannotBeChangedAsUsedInPriceLists,
                            LocalizationUtil.getEnumName(productToUpdate.getType()));
    }
}
