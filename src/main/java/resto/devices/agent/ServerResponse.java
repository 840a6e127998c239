/*
 * Server's answer to an agent request: the messages queued for the agent since its last request.
 */
package resto.devices.agent;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class ServerResponse {
    @NotNull
    private final List<AgentMessage<?>> messages;

    @ConstructorWithoutArgs(publicInSharp = true)
    public ServerResponse() {
        this.messages = new ArrayList<>();
    }

    public ServerResponse(@NotNull List<AgentMessage<?>> messages) {
        this.messages = messages;
    }

    @NotNull
    public List<AgentMessage<?>> getMessages() {
        return messages;
    }
}
