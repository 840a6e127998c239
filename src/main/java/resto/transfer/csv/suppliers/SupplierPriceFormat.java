/*
 * Defines the columns of a supplier price CSV file, each of which turns one row's cell into a
 * value for SupplierPriceImporter. Each constant reads its own cell from the row map, which is
 * keyed by the constant itself. It then resolves the cell through IncomingPriceListImportHelper, a
 * native product's containers or a decimal parser. The two container columns both depend on the
 * native product column of the same row. They also name each other as alternatives, so a row may
 * identify the container by either one. Each constant also states whether its column is required.
 */
package resto.transfer.csv.suppliers;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Container;
import resto.back.store.Product;
import resto.back.store.pricelist.SupplierPriceList;
import resto.front.User;
import resto.transfer.csv.Field;
import resto.transfer.csv.FieldImporter;
import resto.transfer.csv.pricelists.IncomingPriceListImportHelper;
import resto.utils.DecimalUtils;

/**
 * This enum describes format of one sample of supplier price csv file. Supports field alternatives.
 */
public enum SupplierPriceFormat implements FieldImporter<SupplierPriceList, SupplierPriceImporter> {

    /**
     * Looks up the product by the code the supplier uses for it, passing the raw cell to
     * IncomingPriceListImportHelper.getProductSupplier.
     */
    SUPPLIER_PRODUCT(
            "Код номенклатуры у поставщика",
            "Код (артикул) элемента номенклатуры у поставщика",
            true) {
        @Override
        public Product findValue(SupplierPriceImporter assistant, Map<Field, String> rowContext) {
            return IncomingPriceListImportHelper.getProductSupplier(rowContext.get(this));
        }
    },

    /**
     * Looks up our own product by its code, via IncomingPriceListImportHelper.getProductInternal;
     * both container columns call this constant to find the product whose containers they search.
     */
    NATIVE_PRODUCT (
            "Код номенклатуры у нас",
            "Код (артикул) элемента номенклатуры у нас",
            true) {
        @Override
        public Product findValue(SupplierPriceImporter assistant, Map<Field, String> rowContext) {
            return IncomingPriceListImportHelper.getProductInternal(rowContext.get(this));
        }
    },
    /**
     * Resolves the supplier code cell to a User rather than a product.
     */
    SUPPLIER (
            "Код поставщика",
            "Код поставщика",
            true) {
        @Override
        public User findValue(SupplierPriceImporter assistant, Map<Field, String> rowContext) {
            return IncomingPriceListImportHelper.getSupplier(rowContext.get(this));
        }
    },
    CONTAINER (
            "Фасовка",
            "Название фасовки номенклатуры у нас. Фасовка будет создана, " +
                            "если отсутствует. Если указано количество в фасовке, и оно не совпадает с количеством в " +
                            "существующей фасовке, будет создана новая фасовка с тем же названием. Можно указать " +
                            "название основной единицы измерения товара у нас. Для стандартных единиц рекомендуется " +
                            "использовать системные имена: kg, lt, pieces, portion, либо импорт должен запускаться " +
                            "на том же языке, что и файл",
            true) {
        @Override
        public List<Container> findValue(SupplierPriceImporter assistant, Map<Field, String> rowContext) {
            // Re-resolves the native product from the same row instead of receiving it, so the row
            // needs a code that resolves to a product; the cast holds only while NATIVE_PRODUCT
            // returns a Product.
            final Product nativeProduct = (Product) NATIVE_PRODUCT.findValue(assistant, rowContext);
            final String containerName = rowContext.get(this);
            // Ищем фасовки по имени
            List<Container> containers = nativeProduct.getContainersByNameSorted(containerName);
            return containers;
        }

        @NotNull
        @Override
        public Set<Field> getAlternativeFields() {
            // A new set is built on each call; listing CONTAINER_CODE here, and CONTAINER in the
            // matching method below, makes the pair mutually alternative.
            return Sets.newHashSet(new Field[]{CONTAINER_CODE});
        }
    },
    CONTAINER_CODE (
            "Код фасовки",
            "Код фасовки у нас. Имеет приоритет перед названием фасовки. " +
                            "Если фасовки с указанным кодом нет, импорт будет отклонен. " +
                            "При поиске фасовки по коду размер не учитывается",
            true) {
        @Override
        public Container findValue(SupplierPriceImporter assistant, Map<Field, String> rowContext) {
            // Same dependency on the native product column as CONTAINER, so both container columns
            // search the same product's containers.
            final Product nativeProduct = (Product) NATIVE_PRODUCT.findValue(assistant, rowContext);
            final String containerNum = rowContext.get(this);
            // Ищем фасовку по коду
            return nativeProduct.getContainerByNum(containerNum);
        }

        @NotNull
        @Override
        public Set<Field> getAlternativeFields() {
            return Sets.newHashSet(new Field[]{CONTAINER});
        }
    },
    CONTAINER_COUNT (
            "Количество в фасовке",
            "Количество в фасовке. Если не указано, и фасовки с таким " +
                            "именем нет, будет создана фасовка с количеством 1. " +
                            "Если не указано, и фасовка есть, фасовка не изменится. " +
                            "Если передан код фасовки, то поле игнорируется.",
            false) {
        @Override
        public BigDecimal findValue(SupplierPriceImporter assistant, Map<Field, String> rowContext) {
            // The three numeric columns share this parsing, passing null as the second argument to
            // DecimalUtils.parseDecimal.
            return DecimalUtils.parseDecimal(rowContext.get(this), null);
        }
    },

    PRICE(
            "Цена",
            "Цена за фасовку. Если не указана и прайс-лист перезаписывается, " +
                            "цена остается прежней. " +
                            "Если не указана и прайс-лист создается новый, а также если " +
                            "стоит галочка \"удалять существующие\", " +
                            "цена устанавливается в 0.",
            false) {
        @Override
        public BigDecimal findValue(SupplierPriceImporter assistant, Map<Field, String> rowContext) {
            return DecimalUtils.parseDecimal(rowContext.get(this), null);
        }
    },

    ALLOWABLE_PRICE_DEVIATION(
            "Допустимое отклонение",
            "Допустимое отклонение от цены в прайс-листе поставщика (в процентах). " +
                            "Если не указано и прайс-лист перезаписывается, остается прежним." +
                            "Если не указано и прайс-лист создается новый, а также если " +
                            "стоит галочка \"удалять существующие\", " +
                            "устанавливается в 0.",
            false) {
        @Override
        public BigDecimal findValue(SupplierPriceImporter assistant, Map<Field, String> rowContext) {
            return DecimalUtils.parseDecimal(rowContext.get(this), null);
        }
    },
    /**
     * Ends the constant list; the members below are shared by every column.
     */
    ;

    /**
     * Only the first five columns are marked required; count, price and deviation are optional.
     */
    private final boolean required;

    SupplierPriceFormat(String name, String description, boolean required) {
        this.required = required;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public String getChoiceCategory() {
        // No column in this format belongs to a choice category, so every constant returns null.
        return null;
    }
}
