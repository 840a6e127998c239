/*
 * An entity that belongs to a cash session and can name it by id; used to find the sessions an
 * incoming change affects and to group sales data by session.
 */
package resto.back.sales;

import resto.db.Guid;

public interface SessionBase {

    /**
     * Id of the cash session this entity belongs to, or null when it belongs to none.
     */
    Guid getSessionId();
}
