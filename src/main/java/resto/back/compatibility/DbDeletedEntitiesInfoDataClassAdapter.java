/*
 * Configures NewDataClassesAdapter with this change id and the class name DbDeletedEntitiesInfo.
 */
package resto.back.compatibility;

public class DbDeletedEntitiesInfoDataClassAdapter extends NewDataClassesAdapter {

    protected DbDeletedEntitiesInfoDataClassAdapter() {
        super("DbDeletedEntitiesInfoDataClassAdapter", "DbDeletedEntitiesInfo");
    }
}
