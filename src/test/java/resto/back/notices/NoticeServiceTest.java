/*
 * The "notices" RPC service: a notice saved as cloud notices are saved (NoticeService.saveOrUpdateNotices) is
 * in the feed from a revision at or below its own and not above it.
 */
package resto.back.notices;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import resto.back.BackRpc;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NoticeServiceTest {

    @Test
    void feedsNoticesFromRevision() {
        BackRpc.fixture();
        final Guid id = Guid.next();
        final Notice notice = new Notice(id, "Notice " + id, NoticeType.EVENTS, new Date(), new Date(), 1, null);
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // saveOrUpdateNotices is called directly rather than through RPC, so it runs inside
        // callTransacted; the lambda returns null only to satisfy the callable.
        em.callTransacted(() -> {
            NoticeService.saveOrUpdateNotices(List.of(notice));
            return null;
        });

        // Reading from revision 0 finds the notice and gives its stored revision, which the two
        // later reads build on.
        final Collection<Notice> fromStart = BackRpc.call(NoticeService.class, "getNoticesByRevision", 0);
        final Notice fed = fromStart.stream().filter(n -> n.getId().equals(id)).findFirst().orElseThrow();
        final Collection<Notice> fromOwn = BackRpc.call(NoticeService.class, "getNoticesByRevision", fed.getRevision());
        assertTrue(fromOwn.stream().anyMatch(n -> n.getId().equals(id)));
        // One past the notice's own revision must leave it out of the feed.
        final Collection<Notice> fromNext = BackRpc.call(NoticeService.class, "getNoticesByRevision", fed.getRevision() + 1);
        assertFalse(fromNext.stream().anyMatch(n -> n.getId().equals(id)));
    }
}
