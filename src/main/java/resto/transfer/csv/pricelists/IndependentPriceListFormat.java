/*
 * Defines the columns of a CSV file that imports an independent price list, and turns each row's
 * cell text into a product, containers or decimal values. Every constant reads its own cell from a
 * row map keyed by field. The container columns first resolve the product through PRODUCT, so they
 * depend on the same row's product code. CONTAINER and CONTAINER_CODE name each other as
 * alternatives, so a row can identify its container either way. Of the constructor arguments, only
 * the required flag is kept.
 */
package resto.transfer.csv.pricelists;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Container;
import resto.back.store.Product;
import resto.back.store.pricelist.IndependentPriceList;
import resto.transfer.csv.Field;
import resto.transfer.csv.FieldImporter;
import resto.utils.DecimalUtils;

/**
 * Поля файла импорта независимого прайс-листа.
 */
public enum IndependentPriceListFormat implements FieldImporter<IndependentPriceList, IndependentPriceListImporter> {

    PRODUCT("Код номенклатуры", "Код (артикул) элемента номенклатуры", true) {
        @Override
        public Product findValue(IndependentPriceListImporter assistant, Map<Field, String> rowContext) {
            // The raw cell text goes straight to IncomingPriceListImportHelper.getProductInternal,
            // and the assistant argument is not used.
            return IncomingPriceListImportHelper.getProductInternal(rowContext.get(this));
        }
    },

    CONTAINER("Фасовка", "Название фасовки номенклатуры. Фасовка будет создана, если отсутствует. " +
            "Если указано количество в фасовке, и оно не совпадает с количеством в существующей фасовке, " +
            "будет создана новая фасовка с тем же названием. Можно указать название основной единицы измерения товара. " +
            "Для стандартных единиц рекомендуется использовать системные имена: kg, lt, pieces, portion, " +
            "либо импорт должен запускаться на том же языке, что и файл",true) {
        @Override
        public List<Container> findValue(IndependentPriceListImporter assistant, Map<Field, String> rowContext) {
            // Reuses PRODUCT's lookup on the same row rather than reading the product cell again;
            // the cast relies on PRODUCT returning a Product.
            Product product = (Product) PRODUCT.findValue(assistant, rowContext);
            String containerName = rowContext.get(this);
            // Several containers can share one name, so the whole sorted list is returned and no
            // single container is chosen here.
            List<Container> containers = product.getContainersByNameSorted(containerName);
            return containers;
        }

        @NotNull
        @Override
        public Set<Field> getAlternativeFields() {
            // This column and CONTAINER_CODE point to each other, which makes the alternative
            // relationship symmetric in both directions.
            return Sets.newHashSet(new Field[]{CONTAINER_CODE});
        }
    },

    CONTAINER_CODE("Код фасовки", "Код фасовки. Имеет приоритет перед названием фасовки. " +
            "Если фасовки с указанным кодом нет, импорт будет отклонен. При поиске фасовки по коду размер не учитывается", true) {
        @Override
        public Container findValue(IndependentPriceListImporter assistant, Map<Field, String> rowContext) {
            Product nativeProduct = (Product) PRODUCT.findValue(assistant, rowContext);
            String containerNum = rowContext.get(this);
            // The container is looked up only by its code within the product's containers, so the
            // CONTAINER_COUNT cell plays no part here.
            return nativeProduct.getContainerByNum(containerNum);
        }

        @NotNull
        @Override
        public Set<Field> getAlternativeFields() {
            return Sets.newHashSet(new Field[]{CONTAINER});
        }
    },

    CONTAINER_COUNT("Количество в фасовке", "Количество в фасовке. Если не указано, и фасовки с таким именем нет, " +
            "будет создана фасовка с количеством 1. Если не указано, и фасовка есть, фасовка не изменится. " +
            "Если передан код фасовки, то поле игнорируется.",false) {
        @Override
        public BigDecimal findValue(IndependentPriceListImporter assistant, Map<Field, String> rowContext) {
            // Parsing is the same as for PRICE and ALLOWABLE_PRICE_DEVIATION: the cell text is
            // passed to DecimalUtils.parseDecimal with null as the second argument.
            return DecimalUtils.parseDecimal(rowContext.get(this), null);
        }
    },

    PRICE("Цена", "Цена за фасовку. Если не указана и прайс-лист перезаписывается, цена остается прежней. " +
            "Если не указана и прайс-лист создается новый, а также если стоит галочка \"удалять существующие\", цена устанавливается в 0.",false) {
        @Override
        public BigDecimal findValue(IndependentPriceListImporter assistant, Map<Field, String> rowContext) {
            return DecimalUtils.parseDecimal(rowContext.get(this), null);
        }
    },

    ALLOWABLE_PRICE_DEVIATION("Допустимое отклонение", "Допустимое отклонение от цены во внутреннем прайс-листе " +
            "(в процентах). Если не указано и прайс-лист перезаписывается, остается прежним." +
            "Если не указано и прайс-лист создается новый, а также если стоит галочка \"удалять существующие\", " +
            "устанавливается в 0.",false) {
        @Override
        public BigDecimal findValue(IndependentPriceListImporter assistant, Map<Field, String> rowContext) {
            return DecimalUtils.parseDecimal(rowContext.get(this), null);
        }
    };

    /**
     * This is the only per-constant state, and isRequired returns it.
     */
    private final boolean required;

    IndependentPriceListFormat(String name, String description, boolean required) {
        this.required = required;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public String getChoiceCategory() {
        // None of these fields belongs to a choice category, so this always returns null.
        return null;
    }
}
