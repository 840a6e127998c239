/*
 * Consumes iiko.Biz commands from a RabbitMQ queue, runs each one on a thread pool through a
 * processor chosen by command type, and sends the JSON result or error to the command's reply
 * queue. initialize starts a thread that checks whether exchange is allowed, opens the channel
 * under a write lock with a retry loop, and registers an exclusive, manually acknowledged
 * consumer. Each delivery goes through handleMessageSafe and handleMessage, which set a
 * delivery-user session, decode and parse the body and hand it to processMessageInThread before
 * acking. An optional waiter task writes thread dumps while a command runs too long. onShutdown
 * sets the shutdown flag that ends the retry loops, then closes the channel and connection.
 */
package resto.iikonet;

import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BasicProperties;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.ShutdownListener;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.customer.PersonalDataConsentStatus;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.front.Gender;
import resto.front.User;
import resto.iikobiz.CheckExchange;
import resto.iikobiz.IikoBizRequestProcessException;
import resto.iikobiz.IikoNetCheckExchangeClient;
import resto.iikonet.checkExchange.IikoBizRestCheckExchangeClient;
import resto.iikonet.survey.PersonalDataConsentStatusSerializer;
import resto.iikonet.survey.SurveyType;
import resto.licensing.ExternalConnectionChecker;
import resto.licensing.LicenseService;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfo;
import resto.monitoring.activity.RequestInfoFactory;
import resto.permissions.UserAuthorizer;
import resto.replication.ServerInstance;
import resto.rpc.RequestCallIdHelper;
import resto.rpc.ServiceMethodCallStatistic;
import resto.utils.DateUtils;
import resto.utils.XmlUtil;
import resto.utils.log4j.AccessLogger;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

import tools.rabbitmq.RabbitMqUtils;

/**
 * Runs as a server component: initialize starts listening and onShutdown closes the channel, but
 * onShutdown is only registered once a consumer exists.
 */
public class IikoBizMqReader implements ServerComponent, ShutdownListener {

    protected final RestoLogger log = RestoLogger.getLogger(IikoBizMqReader.class);

    /**
     * Both retry loops count consecutive failures, and after every fifth one
     * processConnectionException pauses for MQ_RECONNECTION_WAIT_PERIOD.
     */
    private static final int MQ_RECONNECTION_ATTEMPTS = 5;
    /**
     * One minute in milliseconds, used for the pause between retry rounds and for the sleep in
     * ChannelShutdownListener.
     */
    private static final long MQ_RECONNECTION_WAIT_PERIOD = 60000L;

    /**
     * Shared by parsing incoming commands and serializing replies and error info, so both sides
     * use the same date format and custom adapters.
     */
    @NotNull
    protected final Gson gson;
    @NotNull
    private final IikoBizConnectionWorker connectionWorker;
    /**
     * Provides two executors: one runs the commands and the other runs the waiters that watch for
     * long-running commands.
     */
    private IikoBizThreadPoolContainer tasksWorker;

    /**
     * Static, so it is shared by all instances; only its write lock is used here, around the
     * double-checked channel setup.
     */
    private static final ReadWriteLock RW_LOCK = new ReentrantReadWriteLock();

    /**
     * Null until establishChannel succeeds; the consumer acks through it and destroy closes it.
     */
    private Channel channel;
    /**
     * Must be set before establishChannel and createConsumer run, because both use it.
     */
    private String queueName;

    /**
     * Read by both retry loops before each attempt, so once destroy sets it they stop retrying.
     */
    private boolean shutdown;

    /**
     * Keyed by each processor's service name and looked up by the command type; if two processors
     * share a name, the later one in the array wins.
     */
    private Map<String, IIikoBizMqRequestProcessor> requestProcessors;

    protected IikoBizMqReader(
            @NotNull String dateFormat,
            @NotNull IikoBizConnectionWorker connectionWorker,
            @NotNull IikoBizThreadPoolContainer threadPoolContainer,
            @NotNull IIikoBizMqRequestProcessor[] processors) {

        this.connectionWorker = connectionWorker;
        this.tasksWorker = threadPoolContainer;

        gson =  createGson(dateFormat);

        requestProcessors = Maps.newHashMap();
        for (IIikoBizMqRequestProcessor processor: processors) {
            requestProcessors.put(processor.getServiceName(), processor);
        }
    }

    /**
     * Public and static so other code can build a Gson with the same date format and the same
     * adapters for SurveyType, Gender and PersonalDataConsentStatus.
     */
    public static Gson createGson(String dateFormat) {
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat(dateFormat);
        builder.registerTypeAdapter(SurveyType.class, new SurveyTypeSerializer());
        builder.registerTypeAdapter(Gender.class, new GenderSerializer());
        builder.registerTypeAdapter(PersonalDataConsentStatus.class, new PersonalDataConsentStatusSerializer());
        return builder.create();
    }

    /**
     * Вернуть данные об ошибке
     *
     * @param e - исключение
     * @return данные об ошибке
     */
    private static ErrorInfo getErrorInfo(Exception e) {
        // A processing exception keeps its own code, message and description; any other exception
        // becomes code "500", with the full stack trace as the message and the localized message
        // as the description.
        ErrorInfo errorInfo;
        // для кастомных IikoBizRequestProcessException возвращаем код не 500, а код ошибки для фронта
        if (e instanceof IikoBizRequestProcessException requestException) {
            errorInfo = new ErrorInfo(requestException.getCode(), requestException.getMessage(), requestException.getDescription());
        } else {
            errorInfo = new ErrorInfo("500", ExceptionUtils.getStackTrace(e), e.getLocalizedMessage());
        }
        return errorInfo;
    }

    /**
     * The listener is set up on its own thread because setupQueueListener can loop and sleep for
     * minutes in its retries, so initialize returns straight away.
     */
    private void init() {
        // Если не можем работать с iiko.Biz, принудительно не получаем сообщения из очереди
        if (!ExternalConnectionChecker.canWorkWithIikoBiz()) {
            return;
        }
        new Thread(this::setupQueueListener,
                "IikoBizMqReader#setupQueueListener"
        ).start();
    }

    /**
     * Метод настраивает и запускает listener очереди.
     * Сначала проверяется разрешение на использование CheckExchange, в случае
     * разрешения канал переоткрывается и в канал назначается Consumer(slistener).
     * Если CheckExchange false, то выходим из метода.
     */
    private void setupQueueListener() {
        // If exchange is not possible, no channel, consumer or shutdown listener is created.
        if (!isCheckExchangePossible()) {
            return;
        }

        // For example, a department CRM id of "abc" gives the queue "iikonet.abc.universal".
        queueName = String.format(
                "iikonet.%s.universal",
                LicenseService.processAndGetCrmIdOfCurrentDepartment());
        if (log.isTraceEnabled()) {
            log.trace(String.format(
                    "RabbitMQ: setupQueueListener. Channel exists=%s, isOpen=%s: .",
                    channel != null, isChannelOpen()));
        }
        // This first check skips the lock when the channel is already open; the repeated check
        // under the lock covers a thread that set it up meanwhile.
        if (isChannelOpen()) {
            return;
        }
        RW_LOCK.writeLock().lock();
        try {
            if (isChannelOpen()) {
                return;
            }
            // establishChannel and createConsumer loop until they succeed or shutdown is set, so
            // this block can hold the write lock through several one-minute pauses.
            establishChannel();
            if (log.isTraceEnabled()) {
                log.trace("RabbitMQ channel was established successfully.");
            }
            // Must follow establishChannel, because it registers on the channel just created.
            createConsumer();
            // включаем IikoBizMqReader в список подписчиков на завершение сервера
            RuntimeManager runtimeManager = RestoServiceLocator.get(RuntimeManager.class);
            // Registered only after the consumer exists, so destroy closes a channel that was set
            // up.
            runtimeManager.addShutdownListener(this);
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Loops until the consumer is registered or shutdown is set. Arguments to basicConsume:
     * autoAck false (handleMessage acks by hand), an empty tag so the broker assigns one, noLocal
     * true, exclusive true, and no extra arguments.
     */
    private void createConsumer() {
        int reconnectionAttempt = 0;
        boolean success = false;
        Exception previousException = null;
        while (!shutdown && !success) {
            try {
                // Добавление Consumer в канал
                channel.basicConsume(
                        queueName,
                        false, "", true, true, new HashMap<>(),
                        new DefaultConsumer(channel) {
                            @Override
                            public void handleDelivery(
                                    String consumerTag, Envelope envelope,
                                    AMQP.BasicProperties properties, byte[] body) {
                                handleMessageSafe(envelope, properties, body);
                            }
                        });
                // Added only after basicConsume succeeds, so a failed attempt leaves no listener
                // behind.
                channel.addShutdownListener(new ChannelShutdownListener());
                success = true;
            } catch (IOException | ShutdownSignalException ex) {
                reconnectionAttempt++;
                processConnectionException(reconnectionAttempt, ex, previousException);
                if (!isChannelOpen()) {
                    establishChannel();
                }
                // Clearing the previous exception after each fifth failure makes the first attempt
                // after a pause log the full exception again. For example, attempt 1 logs a full
                // trace; attempts 2 to 5 log a short line if the message repeats; then comes the
                // pause; attempt 6 logs in full.
                previousException = (reconnectionAttempt % MQ_RECONNECTION_ATTEMPTS)
                        == 0 ? null : ex;
            }
        }
    }

    /**
     * Обработка сообщения, чтобы не прерывалось consumer-thread в случае нечитаемого
     * сообщения или другого ошибочного события
     * @param envelope - обертка для сообщения rabbit
     * @param properties - свойства сообщения rabbit
     * @param body - тело сообщения rabbit
     */
    private void handleMessageSafe(
            Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        // Every exception is caught here so a bad message cannot stop the consumer thread. The
        // basicAck in handleMessage is skipped in that case, so such a message is left
        // unacknowledged.
        try {
            handleMessage(envelope, properties, body);
        } catch (Exception e) {
            log.error.format(e, "RabbitMQ error while handling message");
        }
    }

    /**
     * Обработчик сообщений из очереди рэббита
     * @param envelope - обертка для сообщения rabbit
     * @param properties - свойства сообщения rabbit
     * @param body - тело сообщения rabbit
     */
    private void handleMessage(
            Envelope envelope, BasicProperties properties, byte[] body) throws IOException {

        try {
            // startTime is taken on receipt and carried into the worker, so the final duration
            // covers decoding, pool queueing and execution.
            long startTime = System.nanoTime();

            String correlationId = properties.getCorrelationId();
            Guid requestId = RequestCallIdHelper.parseOrGenerateRequestId(correlationId);

            // ставим correlationId как юзер-токен это не привязанный к пользователю, виртуальный юзер-токен
            MdcUtils.putRequestToken(correlationId, true);

            // Sets a session on this consumer thread, authorized as the predefined delivery user.
            // processMessageInThread reads it with tryGet and passes it to the worker thread.
            setIikoBizApiProxyUserForSession();

            // A compressed body is decoded and decompressed; any other body is read as plain
            // UTF-8.
            boolean isCompressed = GZipUtil.isCompressed(body);
            String message = isCompressed
                    ? GZipUtil.decodeAndDecompress(body)
                    : new String(body, "UTF-8");
            log.info(String.format("JMS: got message (%s) (size: %d, compressed: %s) from '%s'",
                    correlationId, body.length, isCompressed, queueName));

            // Malformed JSON throws here, before any task is submitted, and is then logged by
            // handleMessageSafe.
            IikoBizCommand iikoBizCommand = gson.fromJson(message, IikoBizCommand.class);
            // Covers decompression, session setup and parsing, measured from startTime.
            long deserializationTime = System.nanoTime() - startTime;

            // Returns once the task is submitted or rejected, not when the command finishes.
            processMessageInThread(correlationId, requestId, iikoBizCommand, isCompressed,
                    startTime, deserializationTime);
            // Acknowledges this single delivery (multiple is false) after hand-off, so the
            // command's own outcome does not affect the ack; errors there are reported through
            // processException.
            channel.basicAck(envelope.getDeliveryTag(), false);
        } finally {
            // Clears the MDC and the thread-local session so the next delivery on this consumer
            // thread starts with neither.
            MdcUtils.forgetContext();
            TerminalSessionImpl.forgetLocally();
        }
    }

    /**
     * Метод устанавливает соединение с каналом rabbit.
     * При ошибке соединения происходит повторная попытка
     */
    private void establishChannel() {
        // Fetches a connection from connectionWorker on every attempt, so a failed connection can
        // be replaced on the next try.
        int reconnectionAttempt = 0;
        boolean success = false;
        Exception previousException = null;
        while (!shutdown && !success) {
            try {
                Connection connection = connectionWorker.getConnection();
                channel = RabbitMqUtils.createChannel(connection);
                // Declares the queue as non-durable, non-exclusive and non-auto-delete with no
                // arguments, so it exists before basicConsume.
                channel.queueDeclare(queueName, false, false, false, null);
                success = true;
            } catch (IOException | KeyManagementException | NoSuchAlgorithmException |
                     URISyntaxException | TimeoutException | ShutdownSignalException ex) {
                reconnectionAttempt++;
                processConnectionException(reconnectionAttempt, ex, previousException);
                previousException = (reconnectionAttempt % MQ_RECONNECTION_ATTEMPTS)
                        == 0 ? null : ex;
            }
        }
    }

    /**
     * If an exception has the same message as the previous one (ignoring case), only a short line
     * with the attempt number is logged, which keeps the log from repeating stack traces. Every
     * MQ_RECONNECTION_ATTEMPTS-th attempt sleeps for a minute; an interrupt during the sleep is
     * logged and the loop goes on.
     */
    private void processConnectionException(
            int reconnectionAttempt,
            @NotNull Exception exception,
            @Nullable Exception previousException) {
        if (previousException != null && StringUtils.equalsIgnoreCase(
                exception.getMessage(), previousException.getMessage())) {
            log.error.format("Unable to establish RabbitMQ consumer connection: %d",
                    reconnectionAttempt);
        } else {
            log.error.format(exception,
                    "RabbitMQ error during establishing of the connection/channel");
        }

        if (reconnectionAttempt % MQ_RECONNECTION_ATTEMPTS == 0) {
            log.error.format(
                    "Cannot establish RabbitMQ connection: " +
                            "%s attempts have failed, now pause for %s ms...",
                    MQ_RECONNECTION_ATTEMPTS, MQ_RECONNECTION_WAIT_PERIOD);
            try {
                Thread.sleep(MQ_RECONNECTION_WAIT_PERIOD);
            } catch (InterruptedException e) {
                log.error.format(e,
                        "InterruptedException while sleeping between RabbitMQ reconnection attempts: %s",
                        e.getMessage());
            }
        }
    }

    private void processMessageInThread(
            String correlationId, @NotNull Guid requestId, IikoBizCommand iikoBizCommand, boolean compress,
            long startTime, long deserializationTime) {
        // Thread-local state does not carry over to pool threads, so the session set on the
        // consumer thread is captured here and set again inside the task.
        TerminalSession terminalSession = TerminalSessionImpl.tryGet();
        boolean submitted = false;

        try {
            // собственно исполнение команды происходит асинхронно, чтобы не тормозить поток, из которого эту команду получили

            Future<?> task = tasksWorker.getExecutorService().submit(() -> {
                // устанавливаем тип задачи для треда
                RestoServiceLocator.get(BackgroundTaskTracker.class)
                        .setTaskName("IikoBizMqReader.processMessageInThread");
                if (log.isTraceEnabled()) {
                    log.trace("Started processing message with correlationId = " + correlationId);
                }
                // ставим correlationId как токен, это не привязанный к пользователю, виртуальный юзер-токен
                MdcUtils.putRequestToken(correlationId, true);

                // Initialized before any work so that the statistics read in the finally block
                // belong to this call only.
                ActivityManager.initCurrentCallInfoStatistics();

                TerminalSessionImpl.setSession(terminalSession);

                // логируем команду в аудит-лог

                Map<String, Object> params = new HashMap<>();

                // копируем параметры в Map
                params.put("id", iikoBizCommand.getId());
                params.put("command", iikoBizCommand.getCommand());
                params.put("responseQueue", iikoBizCommand.getResponseQueue());
                params.put("sourceKey", iikoBizCommand.getSourceKey());

                // The audit record carries the command's id, text, reply queue and source key as
                // its parameters.
                RequestInfo bizRequest = RequestInfoFactory.createBizRequest(
                        requestId, correlationId, iikoBizCommand.getCommandType(), iikoBizCommand.getCommand(), params);

                AccessLogger.IIKO_BIZ.logStart(
                        null, iikoBizCommand.getCommand(), null, bizRequest.getBeginDate(), true);

                // Paired with finishTracking by requestId in the finally block, so every started
                // tracking is finished, including on failure.
                RestoServiceLocator.get(ActivityManager.class).startTracking(bizRequest);

                Exception exception = null;
                try {
                    // Removes code points that are not valid in XML 1.0 before any processor sees
                    // the body.
                    iikoBizCommand.setBody(
                            XmlUtil.cleanNonValidCodePointsForXml10(iikoBizCommand.getBody()));

                    // An unknown command type throws, and processException then replies with code
                    // 500 and the stack trace.
                    IIikoBizMqRequestProcessor processor = requestProcessors.getOrDefault(iikoBizCommand.getCommandType(), null);

                    if (processor == null) {
                        throw new IllegalArgumentException(String.format("Unknown command type %s", iikoBizCommand.getCommandType()));
                    }

                    // A processor that is not enabled for chains is refused on a chain server,
                    // with the same kind of error reply.
                    if (!processor.isEnabledForChain() && ServerInstance.isChain()) {
                        throw new IllegalArgumentException(String.format("Command type %s is disabled for chain", iikoBizCommand.getCommandType()));
                    }

                    // A null result means no reply is sent to the response queue.
                    Object response = processor.onRabbitMqMessage(iikoBizCommand);

                    if (response != null) {
                        long writeStart = System.nanoTime();
                        // The result is serialized twice: once into a JSON string, then inside an
                        // IikoBizResponse with the error flag false, so the reply's body field
                        // holds JSON text.
                        String responseBody = gson.toJson(response);

                        IikoBizResponse bizResponse = new IikoBizResponse(iikoBizCommand.getId(), false, responseBody);
                        // The reply is compressed only if the incoming message was.
                        byte[] preparedResponseBody = compress ?
                                GZipUtil.compressAndEncode(gson.toJson(bizResponse)) :
                                gson.toJson(bizResponse).getBytes("UTF-8");
                        // The success reply uses the message's correlationId, so the requester can
                        // match it.
                        RabbitMqUtils.sendResponse(
                                connectionWorker.getConnection(), iikoBizCommand.getResponseQueue(), correlationId,
                                preparedResponseBody);
                        ServiceMethodCallStatistic.logWriteTime(System.nanoTime() - writeStart);
                        ServiceMethodCallStatistic.logDeserializationTime(deserializationTime);
                        log.info(String.format(
                                "JMS [%s]: response sent (%s) (size: %d, compressed: %s) to '%s'",
                                iikoBizCommand.getCommandType(), correlationId, preparedResponseBody.length,
                                compress, iikoBizCommand.getResponseQueue()));
                    }
                } catch (Exception ex) {
                    // Kept so logCompletion records the call as failed.
                    exception = ex;
                    processException(iikoBizCommand, ex, compress);
                } finally {
                    // Measured from the receipt time, not from when the task started.
                    double durationMs = DateUtils.convertNanosToMillis(System.nanoTime() - startTime);
                    AccessLogger.IIKO_BIZ.logCompletion(null, exception, null, iikoBizCommand.getCommand(),
                            () -> null, bizRequest.getBeginDate(), durationMs,
                            ActivityManager.getCurrentCallInfoStatistics());

                    RestoServiceLocator.get(ActivityManager.class).finishTracking(requestId, durationMs);
                    log.info.format("JMS: request completed. Ttotal = %.2fms; %s.",
                            durationMs, ActivityManager.getCurrentCallInfoStatistics());

                    // Clears the pool thread's MDC and session so the next task on this thread
                    // starts with neither.
                    MdcUtils.forgetContext();
                    TerminalSessionImpl.forgetLocally();
                }
                if (log.isTraceEnabled()) {
                    log.trace("Finished processing message with correlationId = " + correlationId);
                }
            }); // submit tasksWorker.getExecutorService()
            submitted = true;
            RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
            final Long longTaskDurability = restoProperties.getLongApiTaskDurability();
            final boolean showLocks = restoProperties.isThreadDumpShowLocks();
            // With no duration configured, no waiter is started and slow commands produce no
            // thread dumps.
            if (longTaskDurability != null) {
                tasksWorker.getWaiterExecutorService().submit(() -> {
                    // устанавливаем тип задачи для треда
                    RestoServiceLocator.get(BackgroundTaskTracker.class)
                            .setTaskName("IikoBizMqReader.getResult");
                    try {
                        MdcUtils.putRequestToken(correlationId, true);
                        // Waits at most longTaskDurability ms; finishing in time, an interrupt or
                        // an ExecutionException ends the waiter without output.
                        task.get(longTaskDurability, TimeUnit.MILLISECONDS);
                    } catch (TimeoutException ignored) {
                        // задача выполняется слишком долго: периодически пишем дамп потоков, пока она не завершится
                        StopWatch sw = new StopWatch();
                        sw.start();
                        // The reported elapsed time is the configured limit plus the stopwatch
                        // time. For example, with a limit of 30000 ms and a period of 10000 ms,
                        // the dumps report about 30000, 40000, 50000 ms until the task is done.
                        IikoBizMqReaderThreadDump.logThreadDump(
                                log, correlationId, longTaskDurability + sw.getTime(), showLocks);
                        long threadDumpPeriod = restoProperties.getLongApiTaskThreadDumpPeriod();
                        // Polls until the task is done, writing a dump each period; an interrupt
                        // is logged and polling goes on.
                        while (!task.isDone()) {
                            try {
                                Thread.sleep(threadDumpPeriod);
                            } catch (InterruptedException e) {
                                log.warn.format("Interrupted exception on waiting for task is done.");
                            }
                            IikoBizMqReaderThreadDump.logThreadDump(
                                    log, correlationId, longTaskDurability + sw.getTime(), showLocks);
                        }
                        sw.stop();
                    } catch (InterruptedException | ExecutionException ignored) {
                        //ignore
                    } finally {
                        MdcUtils.forgetContext();
                    }
                });
            }
        } catch (RejectedExecutionException ignored) {
            // Reached when the executor refuses a task. An error reply is sent only if the command
            // itself was refused; a refused waiter submission lands here too even though the
            // command was already submitted.
            log.error.format(
                    "Cannot process command %s from iiko.Biz: " +
                            "both thread pool and work queue are saturated.",
                    iikoBizCommand.getId());
            if (!submitted) {
                processException(iikoBizCommand, ignored, compress);
            }
        }
    }

    /**
     * Зашунтировать созданную аутентификацию на доставку для входа через бэк-офис
     */
    private static void setIikoBizApiProxyUserForSession() {
        // Loads the predefined delivery user and authorizes a new back-office session as that
        // user, with client type "RESTAPI".
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        User user = em.getStrict(User.class, PredefinedGuids.USER_DELIVERY.getId());
        TerminalSessionImpl session = new TerminalSessionImpl();
        session.back().authorize(new UserAuthorizer(user));
        session.setClientType("RESTAPI");
        TerminalSessionImpl.setSession(session);
    }

    /**
     * Метод проверяет разрешение на использование CheckExchange у Iiko-Biz.
     *
     * @return boolean
     */
    private boolean isCheckExchangePossible() {
        // в момент падения на старте сервера - данные в БД могут оказаться неполными.
        // Проверяем что рантайм успешно запустился и только после этого получаем данные из БД.
        final RuntimeManager runtime = RestoServiceLocator.get(RuntimeManager.class);
        // If the runtime did not start successfully, the database may be incomplete, so no
        // consumer is started.
        boolean isServerStartedSuccessfully = runtime.waitStarted();
        if (!isServerStartedSuccessfully) {
            log.info("JMS: Check of server state is not started successfully: MQ consumer won't be started.");
            return false;
        }
        String clientId = IikoBizRestCheckExchangeClient.getCrmIdNotNull();
        IikoNetCheckExchangeClient checkExchangeMqClient =
                RestoServiceLocator.getInstance().getService(IikoNetCheckExchangeClient.class, "iikoBizCheckExchangeClient");
        // Only NOT_ALLOWED stops the consumer; ALLOWED, CHECK_DISABLED and UNKNOWN (the check
        // failed) all let it start. Any other constant throws.
        CheckExchange result = checkExchangeMqClient.checkExchangeIsPossible();
        if (result == CheckExchange.ALLOWED) {
            log.info(String.format(
                    "JMS: Exchange with iiko.Biz is allowed (clientId = %s): starting MQ consumer...",
                    clientId));
            return true;
        } else if (result == CheckExchange.CHECK_DISABLED) {
            log.info("JMS: Check of exchange with iiko.Biz is disabled: starting MQ consumer...");
            return true;
        } else if (result == CheckExchange.UNKNOWN) {
            log.info(String.format(
                    "JMS: Check of exchange with iiko.Biz failed (clientId = %s): starting MQ consumer...",
                    clientId));
            return true;
        } else if (result == CheckExchange.NOT_ALLOWED) {
            log.info(String.format(
                    "JMS: Exchange with iiko.Biz is not allowed (clientId = %s): MQ consumer won't be started.",
                    clientId));
            return false;
        } else {
            throw new EnumConstantNotPresentException(CheckExchange.class, result.toString());
        }
    }

    /**
     * Logs the error, wraps an ErrorInfo in an IikoBizResponse with the error flag true, and sends
     * it compressed if the request was. The reply's correlation id here is the command id, where
     * the success path uses the message's correlationId. A failed send is only logged, and a null
     * command sends nothing.
     */
    private void processException(
            @Nullable IikoBizCommand iikoBizCommand, Exception originalException, boolean compress) {
        log.error.format(originalException, "JMS unexpected error");
        ErrorInfo errorInfo = getErrorInfo(originalException);
        if (iikoBizCommand != null) {
            try {
                IikoBizResponse bizResponse = new IikoBizResponse(iikoBizCommand.getId(), true, gson.toJson(errorInfo));
                RabbitMqUtils.sendResponse(
                        connectionWorker.getConnection(), iikoBizCommand.getResponseQueue(), iikoBizCommand.getId().toString(),
                        compress
                                ? GZipUtil.compressAndEncode(gson.toJson(bizResponse))
                                : gson.toJson(bizResponse).getBytes("UTF-8"));
            } catch (IOException | TimeoutException | URISyntaxException | NoSuchAlgorithmException |
                     KeyManagementException e) {
                log.error.format(e, "Exception while sending report about error (compressed: %s)", compress);
            }
        }
        log.error.format("JMS message: %s", errorInfo.getMessage());
    }

    /**
     * Завершить все соединения перед выключением сервера
     */
    private void destroy() {
        // Set first so that any retry loop still running stops at its next check.
        shutdown = true;

        if (log.isDebugEnabled()) log.debug("Shutting down listener...");

        try {
            channel.close();
        } catch (IOException | TimeoutException e) {
            log.error.format(e, "Exception while closing channel for listener");
        }
        // The connection is closed after the channel that uses it.
        connectionWorker.closeConnection();
    }

    @Override
    public void initialize() {
        init();
    }

    @Override
    public void onShutdown() {
        destroy();
    }

    /**
     * Safe to call before setup: a null channel counts as closed.
     */
    public boolean isChannelOpen() {
        return channel != null && channel.isOpen();
    }

    /**
     * Called by the RabbitMQ client when the channel shuts down. It logs at debug level and then
     * sleeps for the wait period on the thread that delivered the notice; an interrupt is rethrown
     * through RestoException.rethrow.
     */
    public class ChannelShutdownListener implements com.rabbitmq.client.ShutdownListener {
        @Override
        public void shutdownCompleted(ShutdownSignalException cause) {
            if (log.isDebugEnabled()) log.debug("RabbitMQ channel was shut down.", cause);
            try {
                Thread.sleep(MQ_RECONNECTION_WAIT_PERIOD);
            } catch (InterruptedException e) {
                throw RestoException.rethrow(e);
            }
        }
    }
}
