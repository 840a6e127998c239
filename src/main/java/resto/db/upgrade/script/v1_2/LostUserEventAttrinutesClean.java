/*
 * Deletes user event attribute rows whose event_id matches no userevent row, using one SQL delete
 * before entities load.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.db.QueryBuilder;
import resto.db.upgrade.OldUpgradeScript;

/**
 * Удаляет записи usereventattribute, которые не связаны ни с одним userevent.
 */
public class LostUserEventAttrinutesClean extends OldUpgradeScript {
    /**
     * Ошибка удаления логируется и не прерывает обновление.
     */
    @Override
    public void beforeLoadEntites() throws Exception {
        try {
            // A count of zero from the correlated subquery means no parent row exists. An
            // attribute with a null event_id also yields zero and is deleted.
            executeUpdate(new QueryBuilder(
                "delete from usereventattribute where (select count(*) from userevent where id = usereventattribute.event_id) = 0"
            ));
        } catch(Throwable e) {
            // Catching Throwable covers errors as well as exceptions.
            log().error.format(e, "Unable to complete upgrade script LostUserEventAttrinutesClean, skipped...");
        }
    }

    @NotNull
    @Override
    public String getId() {
        return "LostUserEventAttributesClean";
    }
}
