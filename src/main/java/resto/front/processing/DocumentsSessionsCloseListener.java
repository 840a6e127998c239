/*
 * Reacts to closed sessions by loading their close events and running
 * SessionWriteoffHelper.processSessionClosed for each one, all inside one store session template.
 * The listener registers itself with FrontUpdateService only in initialize, so it receives nothing
 * before that runs.
 */
package resto.front.processing;

import java.util.Collection;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.CloseSessionEvent;
import resto.back.sales.SessionsCloseListener;
import resto.back.sales.dao.CloseSessionEventsDao;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.frontnet.cache.FrontUpdateService;

class DocumentsSessionsCloseListener implements SessionsCloseListener, ServerComponent {

    @Override
    public void onSessionsClosed(@NotNull Collection<Guid> closedSessionIds) {
        Collection<CloseSessionEvent> sessionEvents = RestoServiceLocator.get(CloseSessionEventsDao.class)
                .getBySessionIds(new HashSet<>(closedSessionIds));
        StoreSessionTemplate.create().exec(() -> sessionEvents.forEach(SessionWriteoffHelper::processSessionClosed));
    }

    @Override
    public void initialize() {
        FrontUpdateService.addSessionsCloseListener(this);
    }
}
