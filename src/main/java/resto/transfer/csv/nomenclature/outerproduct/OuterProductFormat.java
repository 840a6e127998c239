/*
 * Describes the columns of the outer product import. Each constant copies one cell of a row into a
 * Product through updateObject, which receives the cell text, the importer as assistant and the
 * whole row keyed by column. Code and name are required columns and the third is optional. No
 * column belongs to a choice category.
 */
package resto.transfer.csv.nomenclature.outerproduct;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.transfer.csv.Field;
import resto.transfer.csv.FieldImporter;

public enum OuterProductFormat implements FieldImporter<Product, OuterProductImporter> {

    /**
     * Writes the cell to the product num; the same cell also feeds the Product constructor in
     * OuterProductImporter.createNewEntity.
     */
    CODE(
            "\u041a\u043e\u0434",
            "\u041a\u043e\u0434 \u0432\u043d\u0435\u0448\u043d\u0435\u0433\u043e \u0442\u043e\u0432\u0430\u0440\u0430",
            true) {

        @Override
        public void updateObject(@NotNull Product object, String num,
                                 OuterProductImporter assistant, Map<Field, String> rowContext) {
            object.setNum(num);
        }
    },

    /**
     * Stored as the local name; the same cell also supplies the name that createNewEntity passes
     * to the Product constructor.
     */
    NAME("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435",
            "\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0432\u043d\u0435\u0448\u043d\u0435\u0433\u043e \u0442\u043e\u0432\u0430\u0440\u0430",
            true) {

        @Override
        public void updateObject(@NotNull Product object, String name,
                                 OuterProductImporter assistant, Map<Field, String> rowContext) {
            object.setNameLocal(name);
        }
    },

    /**
     * Optional, so a row without this column is still accepted; the value goes to setEgaisAlcCode
     * unchanged.
     */
    EGAIS_CODE(
            "\u041a\u043e\u0434 \u0432 \u0415\u0413\u0410\u0418\u0421",
            "\u041a\u043e\u0434 \u0432 \u0415\u0413\u0410\u0418\u0421",
            false) {

        @Override
        public void updateObject(@NotNull Product object, String egaisCode,
                                 OuterProductImporter assistant, Map<Field, String> rowContext) {
            object.setEgaisAlcCode(egaisCode);
        }
    };

    /**
     * Fixed per constant: true for CODE and NAME, false for EGAIS_CODE.
     */
    private final boolean required;

    private OuterProductFormat(String name, String desctiption, boolean isRequired) {
        this.required = isRequired;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    /**
     * Every constant shares this implementation, so none of the columns reports a choice category.
     */
    @Nullable
    @Override
    public String getChoiceCategory() {
        return null;
    }
}
