/*
 * Registers DynamicRestoProperty as a newly added data class, using a change id equal to the
 * adapter's own simple name.
 */
package resto.back.compatibility;

/**
 * Адаптер для добавления новой таблицы в БД
 */
public class NewDynamicRestoPropertyDataClassesAdapter extends NewDataClassesAdapter {

    public NewDynamicRestoPropertyDataClassesAdapter() {
        super("NewDynamicRestoPropertyDataClassesAdapter", "DynamicRestoProperty");
    }
}
