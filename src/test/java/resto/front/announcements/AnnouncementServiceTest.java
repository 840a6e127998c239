/*
 * RPC service "announcements": saved announcements are listed for the office (visible in the office,
 * active now), for a front user (visible in the front) and in the full list, which leaves deleted
 * ones out unless asked for them.
 */
package resto.front.announcements;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.ServerFixture;
import resto.caller.OperationInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.front.User;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.server;

/**
 * Each test starts the server, saves two announcements through the "announcements" RPC service,
 * then checks which of them come back from each listing call, comparing by id.
 */
class AnnouncementServiceTest {

    /**
     * Reflective type for the list that each listing call returns; the RPC helper needs the
     * element type to turn the reply into Announcement objects, which List.class alone would not
     * give.
     */
    private static final java.lang.reflect.Type LIST = new TypeToken<List<Announcement>>() {}.getType();

    /**
     * Matches by id rather than by equals, because the listings return copies read back from the
     * reply, not the instances built in the test.
     */
    private static boolean contains(Collection<Announcement> announcements, Announcement announcement) {
        return announcements.stream().anyMatch(a -> a.getId().equals(announcement.getId()));
    }

    @Test
    void savesAndListsAnnouncements() {
        server();
        // The admin user is found by login among all stored users and is the author of both
        // announcements; orElseThrow fails the test at once if the fixture holds no such user.
        final User admin = read(() -> RestoServiceLocator.get(EntityManager.class).getAll(User.class).stream()
                .filter(u -> ServerFixture.ADMIN_LOGIN.equals(u.getLoginName())).findFirst().orElseThrow());
        final Date now = new Date();
        final Announcement office = new Announcement(Guid.next(), new OperationInfo(now, admin));
        // Starts one hour (3,600,000 ms) before now, so the announcement is already active when
        // the office listing asks for it right after the save.
        office.setDateFrom(new Date(now.getTime() - 3_600_000L));
        office.setTextPlain("office " + UUID.randomUUID());
        // Visible in the office and hidden in the front; the front announcement below has the
        // opposite flags, so each listing should hold exactly one of the two.
        office.getProperties().setVisibleInOffice(true);
        office.getProperties().setVisibleInFront(false);
        final Announcement front = new Announcement(Guid.next(), new OperationInfo(now, admin));
        front.setDateFrom(new Date(now.getTime() - 3_600_000L));
        front.setTextPlain("front " + UUID.randomUUID());
        front.getProperties().setVisibleInFront(true);
        front.getProperties().setVisibleInOffice(false);
        final String saving = arg("announcements", new TypeToken<Collection<Announcement>>() {}.getType(), List.of(office, front));
        call("announcements", "saveOrUpdateAnnouncements", saving);

        final List<Announcement> forOffice = call(LIST, "announcements", "getAnnouncementsOffice");
        assertTrue(contains(forOffice, office));
        assertFalse(contains(forOffice, front));
        // The front listing is asked for the admin user, who is also the author.
        final List<Announcement> forFront = call(LIST, "announcements", "getAnnouncementsFront", arg("user", User.class, admin));
        assertTrue(contains(forFront, front));
        assertFalse(contains(forFront, office));

        // The stored office announcement is read back and deep-cloned, so the deleted flag is set
        // on a separate copy carrying the stored state, not on the entity manager's object or the
        // test's first instance.
        final Announcement deleted = read(() -> XMLConverter.INSTANCE.deepClone(
                RestoServiceLocator.get(EntityManager.class).get(Announcement.class, office.getId()), false));
        deleted.setDeleted(true);
        call("announcements", "saveOrUpdateAnnouncements",
                arg("announcements", new TypeToken<Collection<Announcement>>() {}.getType(), List.of(deleted)));
        // Shared by both full-list calls: user, departments and both visibility flags are null,
        // the window runs from one day (86,400,000 ms) before now up to now, and expired ones are
        // excluded; only includeDeleted differs between the two calls.
        final String period = arg("user", User.class, null)
                + arg("departments", new TypeToken<Set<DepartmentEntity>>() {}.getType(), null)
                + arg("dateFrom", Date.class, new Date(now.getTime() - 86_400_000L)) + arg("dateTo", Date.class, now)
                + arg("visibleInFront", Boolean.class, null) + arg("visibleInOffice", Boolean.class, null)
                + "<includeExpired>false</includeExpired>";
        final List<Announcement> notDeleted = call(LIST, "announcements", "getAllAnnouncements", period,
                "<includeDeleted>false</includeDeleted>");
        assertFalse(contains(notDeleted, office));
        assertTrue(contains(notDeleted, front));
        assertTrue(contains(call(LIST, "announcements", "getAllAnnouncements", period,
                "<includeDeleted>true</includeDeleted>"), office));
    }
}
