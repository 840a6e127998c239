/*
 * A line of an EGAIS document that names the batch (form B registration id) its goods come from.
 */
package resto.external.egais.model;

import org.jetbrains.annotations.Nullable;

public interface EgaisSourceBRegIdItem {

    /**
     * Регистрационный номер справки Б, с которой списывается продукция; может быть еще неизвестен.
     */
    @Nullable
    String getSourceBRegId();
}
