/*
 * Declares a table that an upgrade script rewrites in bulk, so the upgrade runs it accelerated: the
 * indexes that would slow the writes are dropped and the listed ones (plus indexes on the id and date
 * columns, as the algorithm needs them) are made for the run, and a columns updater processes the
 * table in batches by date or by pages. Repeatable: one per table.
 */
package resto.db.upgrade.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import resto.db.TableIndex;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(AcceleratedUpgrade.Container.class)
public @interface AcceleratedUpgrade {

    String table();

    /** Column of the rows' date, by which the table is processed in parts; empty for none. */
    String dateColumn() default "";

    String idColumn() default "id";

    /** The script updates the table through a ColumnsUpdater. */
    boolean columnsUpdater();

    /** The script only reads the table, so its indexes are kept. */
    boolean readOnly() default false;

    /** Indexes the script needs while it runs. */
    TableIndex[] indexes() default {};

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface Container {
        AcceleratedUpgrade[] value();
    }
}
