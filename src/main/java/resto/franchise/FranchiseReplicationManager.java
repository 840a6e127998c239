/*
 * The franchise replication service of this server: it makes the JMS listener for a connection
 * group's incoming queue, the flush listener that sends changed entities out, and gives the JMS
 * template messages are sent with (null while replication is not set up).
 */
package resto.franchise;

import javax.jms.MessageListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.jms.core.JmsTemplate;

import resto.db.FlushTaskListener;

public interface FranchiseReplicationManager {

    @NotNull
    MessageListener createListener(ConnectionGroup connectionGroup);

    @NotNull
    FlushTaskListener createOnFlushListener();

    @Nullable
    JmsTemplate getEventQueueJmsTemplate();
}
