/*
 * Abstract base for requests sent by an agent: its id, address list, local clock reading and name.
 * Each subclass implements process to hand itself to an AgentRequestVisitor and return a
 * ServerResponse. AgentServlet rewrites the addresses through setAddresses before it calls
 * process.
 */
package resto.devices.agent;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public abstract class AgentRequest {
    protected Guid agentId;

    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Collection<String> addresses;

    /**
     * AgentServlet subtracts this value from the server's current epoch seconds, so it is treated
     * as seconds.
     */
    protected long localTime;

    protected String name;

    @ConstructorWithoutArgs
    protected AgentRequest() {
        this.addresses = null;
    }

    public abstract ServerResponse process(AgentRequestVisitor visitor);

    public Guid getAgentId() {
        return agentId;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<String> getAddresses() {
        return addresses;
    }

    public void setAddresses(@org.jetbrains.annotations.NotNull Collection<String> addresses) {
        this.addresses = addresses;
    }

    public long getLocalTime() {
        return localTime;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // String.valueOf prints "null" when the id is missing.
        return String.valueOf(getAgentId()) + " " + getName();
    }
}
