/*
 * What the server does with a cash register's printer driver: printing queues a print task for the
 * register's device agent, and the agent's posted result reaches the caller; a driver that cannot print
 * fails the call at once and queues nothing.
 */
package resto.front.print;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import resto.db.Guid;
import resto.devices.CashRegister;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentMessage;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentQueue;
import resto.devices.agent.Callback;
import resto.front.print.cheque.PrintTextTask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.server;
import static resto.front.FrontRpc.write;

/**
 * Drives CashRegister.print through two drivers and watches the agent queue. A Recorder collects
 * whatever the print call reports back. For the queuing driver, the task taken from AgentQueue is
 * answered with postResult, and that result must reach the same recorder. Each register is bound
 * to its own fresh agent id, so takeMessages sees only that register's tasks.
 */
class ChequePrinterDriverTest {

    /**
     * Collects both outcomes in one list: the ok result object itself, or the error's message
     * string. This lets the test tell the two apart by type.
     */
    private static final class Recorder implements Callback<AgentOkResult> {
        final List<Object> results = new ArrayList<>();

        @Override
        public void completed(AgentOkResult result) {
            results.add(result);
        }

        @Override
        public void failed(AgentErrorResult result) {
            results.add(result.getMessage());
        }
    }

    /**
     * Creates and stores the register inside a write transaction. Only the agent id and the driver
     * vary between calls.
     */
    private static CashRegister register(Guid agentId, ChequePrinterDriver driver) {
        return write(() -> new CashRegister(agentId, Guid.next(), driver, "Register", 1, 42, true, false, new ArrayList<>(), false));
    }

    @Test
    void queuesPrintTasksForAgent() {
        server();
        final Guid agentId = Guid.next();
        final CashRegister register = register(agentId, new AtolDriver());
        final Recorder recorder = new Recorder();
        // Printing runs inside a write transaction. The lambda returns null because write takes a
        // value-returning lambda.
        write(() -> {
            register.print("Hello", recorder);
            return null;
        });
        final List<AgentMessage<?>> messages = AgentQueue.getInstance().takeMessages(agentId).getMessages();
        assertEquals(1, messages.size());
        final PrintTextTask task = (PrintTextTask) messages.get(0);
        assertEquals(register.getId(), task.getDeviceId());
        // Nothing is reported until the agent answers, since print only queued the task.
        assertTrue(recorder.results.isEmpty());
        final AgentOkResult ok = new AgentOkResult();
        // The result is posted under the queued task's id. The next line checks that it has
        // already reached the recorder.
        AgentQueue.getInstance().postResult(agentId, task.getId(), ok);
        assertEquals(List.of(ok), recorder.results);

        final Guid otherAgent = Guid.next();
        final CashRegister silent = register(otherAgent, new ChequePrinterNullDriver());
        final Recorder refused = new Recorder();
        write(() -> {
            silent.print("Hello", refused);
            return null;
        });
        // The null driver reports a single failure straight away, carrying a message rather than
        // an ok result.
        assertEquals(1, refused.results.size());
        assertTrue(refused.results.get(0) instanceof String);
        assertTrue(AgentQueue.getInstance().takeMessages(otherAgent).getMessages().isEmpty());
    }
}
