/*
 * Receives agent requests as XML over HTTP, creates or revives the matching Agent entity,
 * dispatches the request to AgentQueue and writes back the XML ServerResponse. A static map keyed
 * by agent id, guarded by its own monitor, records each agent's in-flight request count, last
 * request time in seconds and clock offset. processRequest increments the count before dispatch
 * and decrements it in a finally block. A periodic sweep, started once the runtime is up and
 * entities are loaded, deletes agents that have no in-flight requests and have been silent for
 * more than ten seconds; agents that still own undeleted devices are only marked deleted.
 * getAgentAddresses returns the stored addresses with loopback hosts swapped for the local address
 * of the current services request.
 */
package resto.devices.agent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.InputSource;

import resto.RestoProperties;
import resto.RestoRuntimeManager;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.devices.AgentDevice;
import resto.devices.Terminal;
import resto.rpc.ServicesServlet;
import resto.utils.FileUtil;
import resto.utils.log4j.RestoLogger;
import resto.web.RestoServlet;

public class AgentServlet extends RestoServlet {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Measured in seconds, to match the seconds stored in lastRequestTime.
     */
    private static final int AGENT_OFFLINE_TIMEOUT_SEC = 10;
    /**
     * This is a plain HashMap, so every write goes through synchronized(AGENT_STATISTICS).
     * getStatistics creates entries lazily, and only onAgentDeleted removes them.
     */
    private static final Map<Guid, AgentStatistics> AGENT_STATISTICS = new HashMap<Guid, AgentStatistics>();

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        // In DB-shrink exclusive mode no startup is requested and no sweep is ever scheduled.
        if (!RestoServiceLocator.get(RestoProperties.class).isDbShrinkExclusiveMode()) {
            RestoServiceLocator.get(RuntimeManager.class).startupLater(true);

            if (RestoServiceLocator.get(RuntimeManager.class).isStarted()) {
                // started before this servlet: the entity load listeners have already run
                scheduleAgentExpirationTask();
            } else {
                // Otherwise scheduling waits until entities are loaded, so the first sweep sees
                // the full Agent list.
                RestoServiceLocator.get(EntityManager.class)
                    .addEntityLoadListener(() -> scheduleAgentExpirationTask());
            }
        }
    }

    private static void scheduleAgentExpirationTask() {
        // The arguments evaluate to an initial delay of 30000 and a period of 15000.
        ScheduledFuture<?> task = RestoServiceLocator.get(RuntimeManager.class).scheduleAtFixedRate(() -> {
            RestoServiceLocator.get(BackgroundTaskTracker.class).setTaskName("AgentServlet.deleteDeadAgents");
            // Everything thrown inside the task is logged here instead of propagating out of the
            // scheduled run.
            try {
                if (!RestoServiceLocator.get(RestoRuntimeManager.class).isWorking())
                    return;

                // The whole sweep runs in one transaction, so all deletions and marks of a pass
                // are committed together.
                RestoServiceLocator.get(EntityManager.class).runTransacted(() -> deleteDeadAgents());
            } catch (Throwable e) {
                LOG.error.format(e, "Internal error");
            }
        }, 60000 / 2, 30000 / 2);

        // On shutdown the task is cancelled, and a running sweep is interrupted.
        RestoServiceLocator.get(RuntimeManager.class).addShutdownListener(() -> task.cancel(true));
    }

    /**
     * Delete a local agent from the list if it was unavailable for
     * AGENT_OFFLINE_TIMEOUT_SEC seconds. If the agent has devices, it is
     * only marked as deleted.
     */
    private static void deleteDeadAgents() {
        // getAgentList returns a snapshot set, so deleting agents inside the loop does not disturb
        // the iteration.
        for (Agent a : getAgentList()) {
            // An agent with no request since server start gets a fresh entry whose lastRequestTime
            // is 0, so the first sweep treats it as offline. Example: at now=1,000,000 s, a last
            // time of 999,995 gives 5 ≤ 10 and the agent is skipped; 999,985 gives 15 and the
            // agent is processed.
            AgentStatistics statistics = getStatistics(a.getId());

            //Пропускаем те агенты, на которых идут запросы или которые обращались не позднее таймаута
            if (statistics.getRequestCount() > 0
                || System.currentTimeMillis() / 1000 - statistics.getLastRequestTime() <= AGENT_OFFLINE_TIMEOUT_SEC) {
                continue;
            }

            if (!hasDevices(a)) {
                //Если ни одного девайса нет и агент не поступает более 10 секунд - удаляем его
                a.delete();
                // Removing the statistics entry stops the map from keeping entries for deleted
                // agents.
                onAgentDeleted(a);

                if (LOG.isInfoEnabled()) {
                    LOG.info("Agent: " + a.getId() + " (" + a.getName()
                        + ") did not connect for more than " + AGENT_OFFLINE_TIMEOUT_SEC + " seconds."
                        + " It has no devices, so it was deleted.");
                }
            } else if (!a.isDeleted()) {
                //Если у агента есть хоть 1 девайс, не удаляем его, а помечаем как удаленный
                a.markDeleted();

                if (LOG.isInfoEnabled()) {
                    LOG.info("Agent: " + (a.getId() + " (" + a.getName()
                        + ") did not connect for more than " + AGENT_OFFLINE_TIMEOUT_SEC + " seconds."
                        + " It has devices and so it was marked as deleted."));
                }
            }
        }
    }

    /**
     * Creates the entry on first use. The lock is reentrant, so callers that already hold
     * AGENT_STATISTICS can call this. The returned object is read outside the lock, which is why
     * its fields are atomic or volatile.
     */
    private static AgentStatistics getStatistics(Guid id) {
        synchronized (AGENT_STATISTICS) {
            if (!AGENT_STATISTICS.containsKey(id)) {
                AGENT_STATISTICS.put(id, new AgentStatistics());
            }

            return AGENT_STATISTICS.get(id);
        }
    }

    /**
     * Linear scan over every AgentDevice on each call.
     */
    private static boolean hasDevices(Agent agent) {
        for (AgentDevice d : RestoServiceLocator.get(EntityManager.class).getAll(AgentDevice.class)) {
            //Смотрим все девайсы, кроме тех, которые уже помечены на удаление
            if (!d.isDeleted() && agent.getId().equals(d.getAgentId())) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void process(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, XMLStreamException
    {
        InputStream in = request.getInputStream();
        AgentRequest agentRequest;
        try {
            // The body is buffered into bytes so it can be logged and then parsed from the same
            // data.
            byte[] bytes = FileUtil.loadStream(in);

            if (LOG.isDebugEnabled()) {
                // The logged text is always decoded as UTF-8, whatever encoding the request
                // declares.
                LOG.debug("Processing agent request " + request.getRemoteAddr() + ": " + new String(bytes, "UTF-8"));
            }

            agentRequest = XMLConverter.INSTANCE.fromInputSource(AgentRequest.class,
                                                                 new InputSource(new ByteArrayInputStream(bytes)));
        } catch (Exception e) {
            LOG.warn.format("Cannot parse agent request %s: %s", request.getRemoteAddr(), e);
            // Any read or parse failure answers 400 with the exception message, and nothing
            // further is processed.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }

        //Если агент принадлежит локалке, заменяем его внешний адрес на адрес локальной сети
        Collection<String> addresses = agentRequest.getAddresses();
        for (String address : new ArrayList<>(addresses)) {
            if (address != null && address.startsWith("http://127.0.0.1")) {
                addresses.remove(address);
                addresses.add(replaceAddressInAgentUrl(request.getRemoteAddr(), address));
            }
        }
        // Stores the rewritten collection back on the request before dispatch.
        agentRequest.setAddresses(addresses);

        ServerResponse serverResponse = processRequest(agentRequest);

        String xml = XMLConverter.INSTANCE.getXml(ServerResponse.class, serverResponse);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Sending response to agent " + agentRequest.getName() + "/" + agentRequest.getAgentId() + ": " + xml);
        }

        response.setContentType("text/xml");

        response.addHeader("Cache-Control", "no-cache");

        // The encoding must be set before getWriter is called, or the writer will not use UTF-8.
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(xml);
    }

    // Replaces the host of the URL with the given address, keeping the port
    private static String replaceAddressInAgentUrl(String addr, String url) {
        Matcher matcher = Pattern.compile("http://([\\w\\.\\d]+)(:\\d+)?").matcher(url);
        if (matcher.matches()) {
            String port = matcher.group(2);
            return "http://" + addr + (port != null ? port : "");
        }

        return url;
    }

    /**
     * Finding or creating the agent, clearing its deleted flag, undeleting its terminals and
     * storing its addresses all happen in one transaction. Statistics are updated outside that
     * transaction.
     */
    public static ServerResponse processRequest(AgentRequest agentRequest) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Agent agent = em.callTransacted(()->{
            Agent agentEntity = em.get(Agent.class, agentRequest.getAgentId());
            if (agentEntity == null) {
                agentEntity = new Agent(agentRequest.getAgentId(), agentRequest.getName());
                agentEntity.save();
            } else {
                // For an existing agent the name is refreshed on every request.
                agentEntity.setNameLocal(agentRequest.getName());
                // Если агент уже существует, снимаем с него пометку об удалении
                agentEntity.setDeleted(false);
            }

            undeleteTerminal(agentEntity);

            Collection<String> agentAddresses = agentRequest.getAddresses();
            // An empty address list keeps the previously stored addresses instead of wiping them.
            if (!agentAddresses.isEmpty()) {
                agentEntity.setAddresses(agentAddresses);
            }

            return agentEntity;
        });

        try {
            onRequestStarted(agent, agentRequest.getLocalTime());
            // Every request is dispatched to the AgentQueue singleton as its visitor.
            return agentRequest.process(AgentQueue.getInstance());
        } finally {
            if (agent != null) {
                // Runs in finally so the in-flight count drops even when process throws; otherwise
                // the agent would never look idle to the sweep.
                onRequestFinished(agent);
            }
       }
    }

    /**
     * Снимает пометку «удалён» с связанного с агентом терминала.
     * @param agentEntity агент
     */
    private static void undeleteTerminal(Agent agentEntity) {
        // Scans every Terminal and undeletes each one whose agent id matches.
        for (Terminal terminal : RestoServiceLocator.get(EntityManager.class).getAll(Terminal.class)) {
            if (!agentEntity.getId().equals(terminal.getAgentId())) continue;

            terminal.setDeleted(false);
        }
    }

    /**
     * Все параметры, которые могут модифицироваться из нескольких потоков, синхронизируем по AGENT_STATISTICS
     */
    private static void onRequestStarted(Agent agent, long localTime) {
        synchronized (AGENT_STATISTICS) {
            AgentStatistics statistics = getStatistics(agent.getId());

            statistics.setLastRequestTime(System.currentTimeMillis() / 1000);
            statistics.incrementRequestCount();
            // Offset = server seconds − agent localTime. Example: server 1,000,100 and agent
            // 1,000,000 give 100, meaning the agent clock is 100 s behind.
            statistics.setTimeDelta(System.currentTimeMillis() / 1000 - localTime);
        }
    }

    /**
     * Все параметры, которые могут модифицироваться из нескольких потоков, синхронизируем по AGENT_STATISTICS
     */
    private static void onRequestFinished(Agent agent) {
        synchronized (AGENT_STATISTICS) {
            AgentStatistics statistics = getStatistics(agent.getId());

            // The time is refreshed again at the end, so a long request counts as activity up to
            // the moment it finishes.
            statistics.setLastRequestTime(System.currentTimeMillis() / 1000);
            statistics.decrementRequestCount();
        }
    }

    private static void onAgentDeleted(Agent agent) {
        synchronized (AGENT_STATISTICS) {
            AGENT_STATISTICS.remove(agent.getId());
        }
    }

    public static long getAgentDelta(Guid id) {
        // Asking about an unknown id creates an entry and returns 0.
        return getStatistics(id).getTimeDelta();
    }

    @NotNull
    public static Collection<String> getAgentAddresses(@Nullable Guid id) {
        // A null or EMPTY id yields an empty list without touching the EntityManager.
        if (id == null || Objects.equals(id, Guid.EMPTY)) {
            return Collections.emptyList();
        }

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Agent a = em.get(Agent.class, id);
        if (a == null) {
            return Collections.emptyList();
        }

        // Copies into a mutable list, because the entity only exposes an unmodifiable view.
        Collection<String> addresses = new ArrayList<>(a.getAddresses());

        //Если агент принадлежит локалке, заменяем его внешний адрес на адрес клиента, обратившегося к сервису коммуникации.
        for (String address : new ArrayList<>(addresses)) {
            if ((address.startsWith("http://localhost") || address.startsWith("http://127.0.0.1"))
                    && ServicesServlet.getHttpRequest() != null) {
                addresses.remove(address);
                addresses.add(replaceAddressInAgentUrl(ServicesServlet.getHttpRequest().getLocalAddr(), address));
            }
        }

        return addresses;
    }

    public static Set<Agent> getAgentList() {
        return new HashSet<>(RestoServiceLocator.get(EntityManager.class).getAll(Agent.class));
    }

    /**
     * Per-agent counters. deleteDeadAgents reads them without holding the lock, so the fields are
     * atomic or volatile.
     */
    private static class AgentStatistics {
        private AtomicInteger requestCount;
        private volatile long lastRequestTime;
        private volatile long timeDelta;

        AgentStatistics() {
            requestCount = new AtomicInteger();
        }

        public long getLastRequestTime() {
            return lastRequestTime;
        }

        public void setLastRequestTime(long lastRequestTime) {
            this.lastRequestTime = lastRequestTime;
        }

        public int getRequestCount() {
            return requestCount.get();
        }

        public void incrementRequestCount() {
            requestCount.incrementAndGet();
        }

        public void decrementRequestCount() {
            requestCount.decrementAndGet();
        }

        public long getTimeDelta() {
            return timeDelta;
        }

        public void setTimeDelta(long timeDelta) {
            this.timeDelta = timeDelta;
        }
    }
}
