/*
 * Resolves what an incoming price list row refers to: a product container named or coded in the
 * row, a product by article number, and a supplier by code. Container handling is generic over the
 * row's FieldImporter columns, whose findValue turns cell text into typed values with the caller's
 * assistant. Failed product, supplier and container-code lookups go through
 * Exceptions.illegalArgument with a localized message. A container missing by name is created on
 * the product instead.
 */
package resto.transfer.csv.pricelists;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.dao.LoadedUsers;
import resto.back.store.Container;
import resto.back.store.Product;
import resto.back.store.dao.LoadedProductsDao;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.front.User;
import resto.front.UserType;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.transfer.csv.Field;
import resto.transfer.csv.FieldImporter;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

public class IncomingPriceListImportHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final String PRICE_LIST_DATE_FROM = "priceListDateFrom";
    public static final String CLEAR_EXISTING = "clearExisting";

    /**
     * Returns null when the code is blank and the name is blank or equals the name or system name
     * of the product's main unit, so such a row is priced in the main unit. Otherwise it looks
     * containers up and creates one when nothing matches, but a code that finds nothing throws
     * instead.
     */
    @Nullable
    public static <T, A> Container getOrCreateContainer(@NotNull Product product, @NotNull Map<Field, String> data,
                                                        @NotNull FieldImporter<T, A> containerField,
                                                        @NotNull FieldImporter<T, A> containerCodeField,
                                                        @NotNull FieldImporter<T, A> containerCountField,
                                                        @NotNull A assistant) {
        final String containerName = data.get(containerField);
        final String containerCode = data.get(containerCodeField);

        // A non-blank code always goes on to the lookup, even when the name equals the main unit.
        if (StringUtils.isBlank(containerCode) && (StringUtils.isBlank(containerName)
                || Objects.equals(containerName, product.getMainUnit().getName())
                || Objects.equals(containerName, product.getMainUnit().getSystemName()))) {
            return null;
        }
        List<Container> containers = findContainers(data, containerField, containerCodeField, containerCountField, assistant);

        if (containers.isEmpty()) {
            // A missing count defaults to one, and the full container weight is count times
            // product unit weight: a count of 6 with unit weight 0.5 gives 3.0.
            final BigDecimal newCount = (BigDecimal) containerCountField.findValue(assistant, data);
            final BigDecimal newCountNotNull = null == newCount ? BigDecimal.ONE : newCount;
            final BigDecimal newFullContainerWeight = newCountNotNull.multiply(product.getUnitWeight());

            // Numbered by converting product.nextContainerNum() to a string; the container is
            // added to the product before it is returned, so the caller's product is changed.
            Container container = new Container(
                    Guid.next(),
                    String.format("%s", product.nextContainerNum()),
                    containerName,
                    newCountNotNull,
                    BigDecimal.ZERO,
                    newFullContainerWeight
            );
            LOG.warn.format("Creating new product container: %s, %s, count: %s, fullContainerWeight: %s", product, container, newCountNotNull, newFullContainerWeight);
            product.addContainer(container);
            return container;
        } else if (containers.size() > 1) {
            LOG.warn.format("Using first container with same name for product %s: %s", product, containers);
            return containers.iterator().next();
        }

        return containers.iterator().next();
    }

    /**
     * With a code, returns exactly that container, or throws if it is missing or deleted. Without
     * one, returns the containers matching the name, narrowed to the row count when a count is
     * given. Only the name path can return an empty list.
     */
    private static <T, A> List<Container> findContainers(@NotNull Map<Field, String> data, @NotNull FieldImporter<T, A> containerField,
                                                         @NotNull FieldImporter<T, A> containerCodeField, @NotNull FieldImporter<T, A> containerCountField,
                                                         @NotNull A assistant) {
        final String number = data.get(containerCodeField);

        if (!StringUtils.isBlank(number)) {
            final Container container = (Container) containerCodeField.findValue(assistant, data);
            if (container == null) {
                throw Exceptions.illegalArgument(LocalizationUtil.getMessage(RestoServerErrors.MainUnitByNumNotFound), number);
            } else if (container.isDeleted()) {
                throw Exceptions.illegalArgument(LocalizationUtil.getMessage(RestoServerErrors.MainUnitIsDeleted), number);
            } else {
                return Collections.singletonList(container);
            }
        } else {
            final BigDecimal newCount = (BigDecimal) containerCountField.findValue(assistant, data);
            // A blank name never reaches this point, because getOrCreateContainer has already
            // returned null for a blank name with a blank code.
            @SuppressWarnings("unchecked")
            List<Container> containersByName = (List<Container>) containerField.findValue(assistant, data);
            List<Container> containersByNameAndCount = containersByName
                    .stream()
                    .filter(c -> newCount == null || DecimalUtils.areEqual(newCount, c.getCount()))
                    .collect(Collectors.toList());
            return containersByNameAndCount;
        }
    }

    /**
     * Tries the article lookup with the flag set to true first. If nothing is found,
     * getProductInternal repeats it with false and throws when that also fails, so this method
     * never returns null.
     */
    public static Product getProductSupplier(String num) {
        Product product = RestoServiceLocator.get(LoadedProductsDao.class).getProductByArticleNum(num, true);
        return product == null ? getProductInternal(num) : product;
    }

    public static Product getProductInternal(String num) {
        Product product = RestoServiceLocator.get(LoadedProductsDao.class).getProductByArticleNum(num, false);
        if (product == null) {
            throw Exceptions.illegalArgument(LocalizationUtil.getMessage(RestoServerErrors.ElementWithPartNumberNomenclatureNotFound), num);
        }
        return product;
    }

    public static User getSupplier(String supplierCode) {
        // Only users of type SUPPLIER are searched, so a code held by another kind of user counts
        // as not found and throws.
        User supplier = RestoServiceLocator.get(LoadedUsers.class).getUserByCodeAndAnyTypes(supplierCode, UserType.SUPPLIER);

        if (supplier == null) {
            throw Exceptions.illegalArgument(LocalizationUtil.getMessage(RestoServerErrors.SupplierCodeNotFound), supplierCode);
        }
        return supplier;
    }
}
