/*
 * Told when the front reports cash sessions closed, with the ids of those sessions.
 */
package resto.back.sales;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

public interface SessionsCloseListener {

    void onSessionsClosed(@NotNull Collection<Guid> closedSessionIds);
}
