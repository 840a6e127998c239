/*
 * Passes a change id and the class name ChangeProductTaxCategoryTask to NewDataClassesAdapter,
 * which does all the work.
 */
package resto.config.compatibility;

import resto.back.compatibility.NewDataClassesAdapter;

public class ChangeProductTaxCategoryTaskAdapter extends NewDataClassesAdapter {

    public ChangeProductTaxCategoryTaskAdapter() {
        super("ChangeProductTaxCategoryTaskAdapter", "ChangeProductTaxCategoryTask");
    }

}
