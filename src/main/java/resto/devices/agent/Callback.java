/*
 * Receives the outcome of an agent message: the agent's successful result or an error.
 */
package resto.devices.agent;

public interface Callback<T extends AgentOkResult> {

    void completed(T result);

    void failed(AgentErrorResult result);
}
