/*
 * A cash session of a front group: its id, its number within the group, and the group.
 */
package resto.front;

import resto.config.Group;
import resto.db.Guid;

public interface ICafeSession {

    Guid getId();

    int getNumber();

    Group getGroup();
}
