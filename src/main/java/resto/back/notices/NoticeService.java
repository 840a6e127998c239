/*
 * Exposes notices to remote callers under the service name "notices". It looks up NoticesDao
 * through RestoServiceLocator on every call and saves a batch of notices one at a time.
 */
package resto.back.notices;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.rpc.RemoteService;

/**
 * Сервис для получения коллекций оповещений
 *
 */
@RemoteService(name = "notices")
public class NoticeService {

    private static EntityManager em = RestoServiceLocator.get(EntityManager.class);

    @Op
    @NotNull
    public static Collection<Notice> getNoticesByRevision(@Arg("revision") int revision) {
        final Collection<Notice> notices = RestoServiceLocator.get(NoticesDao.class).getNoticesByRevision(revision);
        return notices;
    }

    /**
     * Calls mergeSaveOrUpdate for each notice in iteration order; an empty collection does
     * nothing.
     */
    public static void saveOrUpdateNotices(@Arg("notices") @NotNull Collection<Notice> notices) {
        for (Notice notice : notices) {
            notice.mergeSaveOrUpdate();
        }
    }
}
