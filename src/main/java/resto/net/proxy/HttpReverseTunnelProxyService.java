/*
 * Pairs server-side callers with terminal agents that long-poll for work.
 * executeReverseProxiedRequest puts a request on the per-terminal pending queue and blocks on a
 * one-slot response queue keyed by the request id. The agent takes requests via waitHttpRequest,
 * runs them, and returns results through reportHttpResponse, which checks that the answer comes
 * from the terminal the request was sent through. The three concurrent maps are the shared state
 * between these calls. A terminal's queue exists only once its agent has polled, so requests for a
 * terminal that never polled fail at once as not connected.
 */
package resto.net.proxy;

import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.Err;
import resto.RestoException;
import resto.RestoProperties;
import resto.RestoRemoteException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.devices.Terminal;
import resto.localization.generated.RestoServerErrors;
import resto.net.proxy.dto.ProxiedRequestDto;
import resto.net.proxy.dto.ProxiedResponseDto;
import resto.rpc.LongPolling;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.VisibleForFront;
import resto.utils.log4j.RestoLogger;

/**
 * Организовывает прокси, через которые можно пробросить HTTP запросы через туннель.
 */
@RemoteService(name = "httpReverseTunnelProxyService")
public class HttpReverseTunnelProxyService implements ServerComponent {
    private final static RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Capacity of each terminal's pending queue. ArrayBlockingQueue.add throws
     * IllegalStateException when a 51st request is added while 50 are still waiting.
     */
    private final static int DEFAULT_PROXY_QUEUE_SIZE = 50;

    /**
     * Очередь необработанных запросов на проксирование запроса.
     */
    private final ConcurrentMap<Guid, BlockingQueue<ProxiedRequestDto>> pendingRequests = new ConcurrentHashMap<>();

    /**
     * Очереди, по которым отправляется ответ для проксируемого запроса.
     */
    private final ConcurrentMap<Guid, BlockingQueue<ProxiedResponseDto>> expectedResponses = new ConcurrentHashMap<>();

    /**
     * Терминалы, через которые был отправлен проксируемый запрос.
     */
    private final ConcurrentMap<Guid, Guid> expectedResponseTerminals = new ConcurrentHashMap<>();

    public HttpReverseTunnelProxyService() {
        LOG.info("Service instance created");
    }

    @Override
    public void initialize() {
        // Ленивой инициализации не требуется
    }

    /**
     * Round trip for one proxied request, run on the caller's thread. It returns only a response
     * without an internal error message; every other outcome (not connected, duplicate id,
     * timeout, internal error, interruption) ends in an exception. The finally block always
     * removes the request and its bookkeeping, so a late reportHttpResponse finds no queue.
     */
    public @NotNull ProxiedResponseDto executeReverseProxiedRequest(@NotNull Guid terminalId, @NotNull ProxiedRequestDto requestDto, long waitTimeoutMillis) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The terminal may be absent from the database; buildTerminalName then falls back to the
        // id for messages.
        final Terminal terminal = em.get(Terminal.class, terminalId);
        final String terminalName = buildTerminalName(terminal, terminalId);

        // The queue is created by the terminal's own waitHttpRequest and removed after an
        // unacquired timeout, so null here means the agent has not polled since.
        final BlockingQueue<ProxiedRequestDto> requestQueue = pendingRequests.get(terminalId);

        if (requestQueue == null) {
            throw DisplayableException
                    .message(RestoServerErrors.ErrorReverseProxyAgentNotActive, terminalName)
                    .code(Err.CONNECT_EGAIS_PROXY)
                    .format("Reverse proxy %s '%s' is not connected", terminalId, terminalName);
        }

        try {
            // Очередь, в которую будет положен результат, когда агент отчитается об его исполнении
            final BlockingQueue<ProxiedResponseDto> responseQueue = new ArrayBlockingQueue<>(1);
            // Records which terminal must answer this id, so reportHttpResponse can reject an
            // answer that arrives from another terminal.
            expectedResponseTerminals.put(requestDto.getRequestId(), terminalId);
            final BlockingQueue<ProxiedResponseDto> oldResponseQueue =
                    expectedResponses.put(requestDto.getRequestId(), responseQueue);

            // Request ids come from Guid.next in the filter, so a collision is treated as an error
            // rather than overwriting another caller's queue.
            if (oldResponseQueue != null)
                throw RestoException.format(
                        "Pending request with same id %s already exists when trying to add %s",
                        requestDto.getRequestId(),
                        requestDto
                );

            // Помещаем в очередь запрос для обработки агентом
            requestQueue.add(requestDto);

            // Ждем результат выполнения запроса агентом в течение заданного таймаута
            final ProxiedResponseDto responseDto = responseQueue.poll(waitTimeoutMillis, TimeUnit.MILLISECONDS);
            // A null poll result means no response arrived within waitTimeoutMillis. Whether the
            // request is still queued tells apart an agent that never took it from one that took
            // it but did not report.
            if (responseDto == null) {
                // Запрос не был выполнен в течение waitTimeoutMillis
                if (requestQueue.removeIf(r -> r.getRequestId().equals(requestDto.getRequestId()))) {
                    // Запрос не был взят агентом на исполнение - то ли его нет на связи,
                    // то ли он сейчас занят чем-то другим, в любом случае поведение по сути одинаковое
                    pendingRequests.remove(terminalId, requestQueue);
                    // Dropping the terminal's queue marks it as disconnected. Later requests fail
                    // fast at the null check above until the agent polls again and a new queue is
                    // created.
                    throw DisplayableException
                            .message(RestoServerErrors.ErrorReverseProxyAgentNotActive, terminalName)
                            .code(Err.CONNECT_EGAIS_PROXY)
                            .format("Request have been not acquired by proxy %s '%s' for processing", terminalId, terminalName);
                } else {
                    // Запрос был взят агентом на исполнение, но по какой-то причине он не исполнился в течение заданного timeout
                    throw DisplayableException
                            .message(RestoServerErrors.ErrorReverseProxyAgentNotActive, terminalName)
                            .code(Err.CONNECT_EGAIS_PROXY)
                            .format("Request have been acquired by proxy %s '%s' but it didn't report result", terminalId, terminalName);
                }
            } else {
                // An internal error message means the agent failed to run the request. Its HTTP
                // status, message and stack trace are wrapped into the cause, tagged with the
                // terminal id and URL.
                if (responseDto.getInternalErrorMessage() != null) {
                    throw DisplayableException
                            .message(
                                    RestoServerErrors.ErrorReverseProxyInternalError,
                                    terminalName,
                                    responseDto.getInternalErrorMessage()
                            )
                            .code(Err.CONNECT_EGAIS_PROXY)
                            .cause(
                                    new RestoRemoteException(
                                            String.valueOf(responseDto.getHttpStatus()),
                                            responseDto.getInternalErrorMessage(),
                                            responseDto.getInternalErrorStackTrace(), String.format("reverse:%s:%s", terminalId, requestDto.getUrl())));
                }

                return responseDto;
            }
        } catch (InterruptedException e) {
            // Interruption while waiting is rethrown; the finally block still clears this
            // request's entries.
            throw RestoException.rethrow(e);
        } finally {
            // При любом раскладе удаляем запрос из очереди
            requestQueue.removeIf(r -> r.getRequestId().equals(requestDto.getRequestId()));
            // Removing the response queue makes any answer that arrives later be rejected as
            // unexpected.
            expectedResponses.remove(requestDto.getRequestId());
            expectedResponseTerminals.remove(requestDto.getRequestId());
        }
    }

    /**
     * Long-poll endpoint called by a terminal agent to fetch the next request to run. Each call
     * blocks for at most the configured maximum, and a null result just means the agent should
     * poll again.
     */
    @LongPolling
    @Nullable
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    @NotTransacted
    @Op(dontSendEntityUpdates = true)
    public ProxiedRequestDto waitHttpRequest(
            @Arg("timeoutMillis") int timeoutMillis
    ) {
        // The terminal comes from the calling session, not from an argument, so an agent can only
        // drain its own queue.
        final Terminal terminal = getCurrentTerminal();

        final Guid terminalId = terminal.getId();
        final String terminalName = buildTerminalName(terminal, terminalId);

        final HttpReverseTunnelProxyMode mode = RestoServiceLocator
                .get(RestoProperties.class)
                .getHttpReverseTunnelProxyMode();

        switch (mode) {
            case ENABLED: {
                try {
                    // The first poll creates the terminal's queue, which is what makes
                    // executeReverseProxiedRequest treat the terminal as connected.
                    final BlockingQueue<ProxiedRequestDto> requestQueue = pendingRequests.computeIfAbsent(
                            terminalId,
                            c -> new ArrayBlockingQueue<>(DEFAULT_PROXY_QUEUE_SIZE)
                    );

                    final int maxTimeoutMills = RestoServiceLocator
                            .get(RestoProperties.class)
                            .getHttpReverseTunnelProxyWaitHttpRequestTimeoutMaxMillis();

                    // The agent's requested wait is capped by the server setting. For example, an
                    // agent asking for 60000 ms against a maximum of 30000 ms waits 30000 ms.
                    final int pollingTimeout = Math.min(timeoutMillis, maxTimeoutMills);

                    if (LOG.isDebugEnabled()) {
                        LOG.debug(
                                String.format(
                                        "Polling queue %s '%s' for %d ms",
                                        terminalId,
                                        terminalName,
                                        pollingTimeout
                                )
                        );
                    }

                    final ProxiedRequestDto requestDto;
                    if ((requestDto = requestQueue.poll(pollingTimeout, TimeUnit.MILLISECONDS)) == null) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(
                                    String.format(
                                            "No requests for %s '%s' have been made, returning null",
                                            terminalId,
                                            terminalName
                                    )
                            );
                        }

                        // An empty poll is a normal result, and the queue stays in place for the
                        // next poll.
                        return null;
                    }

                    // Bodies can be large, so they are logged only at trace level; debug logs just
                    // the DTO.
                    if (LOG.isTraceEnabled()) {
                        LOG.trace(
                                String.format(
                                        "Returning request for execution on %s '%s': %s:%n%s",
                                        terminalId,
                                        terminalName,
                                        requestDto,
                                        requestDto.getBody()
                                )
                        );
                    } else if (LOG.isDebugEnabled()) {
                        LOG.debug(
                                String.format(
                                        "Returning request for execution on %s '%s': %s",
                                        terminalId,
                                        terminalName,
                                        requestDto
                                )
                        );
                    }

                    return requestDto;
                } catch (InterruptedException e) {
                    throw RestoException.rethrow(e);
                }
            }

            // Polling while reverse tunnelling is off is refused for both non-enabled modes.
            case DISABLED:
            case FORCE_DIRECT: {
                //Плохо - нас отключили, а мы все равно тут что-то пытаемся делать.
                throw RestoException.format(
                        "Reverse tunneling disabled on server (%s). Ignoring request from proxy %s '%s'",
                        mode,
                        terminalId,
                        terminalName
                );
            }

            default: {
                throw HttpReverseTunnelProxyMode.newUnsupportedException(mode);
            }
        }
    }

    /**
     * Called by the agent with the outcome of a request it took from waitHttpRequest. It accepts
     * the answer only while the caller still waits and only from the terminal that was recorded
     * for that request id. The answer is then put into the one-slot queue, which wakes
     * executeReverseProxiedRequest.
     */
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    @Op(dontSendEntityUpdates = true)
    public void reportHttpResponse(@Arg("httpResponse") @NotNull ProxiedResponseDto proxiedResponseDto) {
        final Terminal terminal = getCurrentTerminal();

        final Guid terminalId = terminal.getId();
        final String terminalName = terminal.getName();

        final HttpReverseTunnelProxyMode mode = RestoServiceLocator
                .get(RestoProperties.class)
                .getHttpReverseTunnelProxyMode();

        switch (mode) {
            case ENABLED: {
                final Guid requestId = proxiedResponseDto.getRequestId();
                // A null queue means the caller has already finished, usually by timing out, since
                // its finally block removes the entry.
                final BlockingQueue<ProxiedResponseDto> responseQueue = expectedResponses.get(requestId);

                if (responseQueue == null) {
                    // Ответ на этот запрос уже не ожидается, вероятно, из-за таймаута на сервере
                    throw RestoException.format(
                            "Response to request %s was not expected from proxy %s '%s', probably due to server timeout: %s",
                            requestId,
                            terminalId,
                            terminalName,
                            proxiedResponseDto
                    );
                }

                // Rejects answers from a terminal other than the one the request went through. The
                // one-slot response queue would throw IllegalStateException on a second add for
                // the same id.
                if (!terminalId.equals(expectedResponseTerminals.get(requestId))) {
                    // Запрос отправлялся через другой терминал
                    throw RestoException.format(
                            "Response to request %s was not expected from proxy %s '%s': %s",
                            requestId,
                            terminalId,
                            terminalName,
                            proxiedResponseDto
                    );
                }

                // Передаём ответ в очередь, которую ожидает executeReverseProxiedRequest
                responseQueue.add(proxiedResponseDto);
            }
            break;

            // Reports are refused while reverse tunnelling is off, just like polling.
            case DISABLED:
            case FORCE_DIRECT: {
                //Плохо - нас отключили, а мы все равно тут что-то пытаемся делать.
                throw RestoException.format(
                        "Reverse tunneling disabled on server (%s). Ignoring report from proxy %s '%s'",
                        mode,
                        terminalId,
                        terminalName
                );
            }

            default: {
                throw HttpReverseTunnelProxyMode.newUnsupportedException(mode);
            }
        }
    }

    /**
     * Resolves the terminal bound to the current thread's session. It throws NullPointerException
     * with a descriptive message when no session or no terminal is set.
     */
    private static @NotNull Terminal getCurrentTerminal() {
        final TerminalSession terminalSession = TerminalSessionImpl.tryGet();
        Objects.requireNonNull(terminalSession, "TerminalSession is not set for current thread");
        final Terminal terminal = terminalSession.getTerminal();
        Objects.requireNonNull(terminal, "Terminal is not set in current TerminalSession");
        return terminal;
    }

    /**
     * Builds the label used in messages and logs. A known terminal gives "computerName (name)", a
     * missing terminal gives the formatted id, and when both are null the result is an empty
     * string.
     */
    private static @NotNull String buildTerminalName(@Nullable Terminal terminal, @Nullable Guid terminalId) {
        if (terminal == null && terminalId == null)
            return "";

        if (terminal != null)
            return String.format("%s (%s)", terminal.getComputerName(), terminal.getName());

        return terminalId.format();
    }
}
