/*
 * Registers this server with UOC and then keeps sending entity snapshots to it on a repeating
 * schedule. registerInUoc performs a settings handshake. If it succeeds, the schedule period and
 * web address are stored in the replication state and the update task is scheduled. If UOC reports
 * the server as not found, a full DTO is built and posted, and then settings are fetched again.
 * Any failure schedules another registration attempt ten minutes later. The update task fetches
 * settings, reconciles revisions, posts a new DTO and always reschedules itself. All timed and
 * asynchronous work shares one static executor, and handshake HTTP exchanges are serialized
 * through a static lock.
 */
package resto.evoservices.uoc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.jetbrains.annotations.NotNull;

import resto.NamedThreadFactory;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.core.threadpool.ActivityExecutors;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.evoservices.uoc.dto.BaseServerUocDto;
import resto.evoservices.uoc.handshake.ExceptionTypeUoc;
import resto.evoservices.uoc.handshake.SettingsRequest;
import resto.evoservices.uoc.handshake.SettingsResponse;
import resto.evoservices.uoc.handshake.SettingsResponseWrapper;
import resto.front.deliveryLogistics.service.DeliveryLogisticSerializer;
import resto.replication.ServerChangeSetHolder;
import resto.replication.UocReplicationState;
import resto.replication.dao.ReplicationDao;
import resto.scripts.RestoUserDetailsService;
import resto.uoc.ConnectionTestResult;
import resto.uoc.UocService;
import resto.utils.log4j.RestoLogger;

/**
 * The type parameter is the DTO that the builder produces and that is sent to UOC as JSON, both
 * for the first registration and for each periodic update.
 */
public class BaseClientUoc<ServerUocDto extends BaseServerUocDto> implements UocService {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Shared by every instance, and used only by the handshake in this class; uploads go through
     * UocHelper.sendPost instead.
     */
    private static final HttpClient HTTP_CLIENT = UocHelper.buildHttpClient();
    /**
     * Static, so handshakes from all instances, on any thread, run one at a time. Each one holds
     * the lock from executing the request until the response body has been read and closed.
     */
    private static final Object LOCK = new Object();

    /**
     * Shared by all instances and requested with a pool size of one. Registration retries,
     * periodic updates and password saves all queue on it, so a slow task delays the others.
     */
    private final static ScheduledExecutorService EXECUTOR_SERVICE =
            ActivityExecutors.newScheduledThreadPoolExecutor(1,
                    NamedThreadFactory.singleDaemon("UocEntitiesUpdate"));

    private final Gson gson;
    /**
     * Appended to the registration URL by plain concatenation with no separator inserted. The same
     * path receives both the initial registration and every periodic update.
     */
    private final String updateRegisterPath;
    private final BuilderUoc<ServerUocDto> builder;

    public BaseClientUoc(@NotNull String updateRegisterPath, @NotNull BuilderUoc<ServerUocDto> builder) {
        this.gson = buildGson();
        this.updateRegisterPath = updateRegisterPath;
        this.builder = builder;
    }

    /**
     * The base URL is read from properties on every call, so a changed setting takes effect on the
     * next request without recreating this object.
     */
    private String getUocUpdateRegisterPath() {
        return (RestoServiceLocator.get(RestoProperties.class)).getUocRegistrationUrl() + updateRegisterPath;
    }

    private static String getUocHandshakePath() {
        return (RestoServiceLocator.get(RestoProperties.class)).getUocRegistrationUrl() + "handshake";
    }

    private static String getUocConfirmPasswordsPath() {
        return (RestoServiceLocator.get(RestoProperties.class)).getUocRegistrationUrl() + "confirmPasswords";
    }

    /**
     * Never throws. When registration is disabled, the first element of the returned pair is
     * false, tryRegisterInUoc is skipped through short-circuiting, and only a retry is scheduled.
     * This means polling continues every ten minutes until registration succeeds.
     */
    public void registerInUoc() {
        try {
            if (!UocHelper.registrationEnable().getFirst() || !tryRegisterInUoc()) {
                delayRegisterInUoc();
            }
        } catch (Exception e) {
            LOG.warn.format(e, "Unexpected error happened while register in UOC");
            delayRegisterInUoc();
        }
    }

    /**
     * Each retry calls registerInUoc again, so this forms a loop that ends only when an attempt
     * returns true. The task name is set on the tracker before the work runs so the background
     * task can be identified.
     */
    private void delayRegisterInUoc() {
        int delay = 10;
        LOG.info(String.format("Trying to register in UOC one more time in %d minutes", delay));
        EXECUTOR_SERVICE.schedule(
                () -> {
                    RestoServiceLocator.get(BackgroundTaskTracker.class).setTaskName("BaseClientUoc.registerInUoc");
                    registerInUoc();
                },
                delay, TimeUnit.MINUTES);
    }

    /**
     * Performs a handshake without touching the stored state or scheduling anything. The message
     * is the exception type's string, or an empty string when no type is set.
     */
    public ConnectionTestResult checkRegistrationInUoc() {
        SettingsResponseWrapper wrapper = fetchUpdateSettings();
        return new ConnectionTestResult(
                wrapper.isSuccess(),
                wrapper.getExceptionType() != null ? wrapper.getExceptionType().toString() : ""
        );
    }

    /**
     * Returns true on two paths: a successful handshake, or a successful registration post. It
     * returns false when UOC reports the server as already registered, when the error is unknown,
     * or when the registration post fails. Every false result leads registerInUoc to retry in ten
     * minutes.
     */
    private boolean tryRegisterInUoc() {
        UocReplicationState state = RestoServiceLocator.get(ReplicationDao.class).getUocReplicationState();
        SettingsResponseWrapper wrapper = fetchUpdateSettings();

        if (wrapper.isSuccess()) {
            // The stored values are passed as the argument to the wrapper getters, so the result
            // is whatever the wrapper yields for the current state values.
            int schedulePeriod = wrapper.getSchedulePeriodInMinutes(state.getSchedulePeriodInMinutes());
            String iikoWebAddress = wrapper.getIikoWebAddress(state.getIikoWebAddress());

            LOG.info(String.format(
                    "correlationId: [%s] schedulePeriodInMinutes: [%s] iikoWebAddress: [%s]. Successfully got settings from UOC.",
                    wrapper.getCorrelationId(), schedulePeriod, iikoWebAddress));

            // Both settings are saved in one transaction before the update chain starts.
            RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
                state.setSchedulePeriodInMinutes(schedulePeriod);
                state.setIikoWebAddress(iikoWebAddress);
            });
            // Starts the periodic chain. Only one task is scheduled here; later runs come from the
            // update task's finally block.
            scheduleUpdateTask(wrapper.getCorrelationId(), schedulePeriod);
            updateOverriddenPasswords(wrapper);
            return true;
        } else if (wrapper.getExceptionType() != null &&
                wrapper.getExceptionType() == ExceptionTypeUoc.RMS_NOT_FOUND) {
            LOG.info(String.format(
                    "correlationId: [%s]. Current server not found in UOC. Starting registration in UOC."
                    , wrapper.getCorrelationId()));

            // The no-argument build is used for first registration, unlike the periodic path,
            // which passes the settings response, a revision and a reinit flag.
            ServerUocDto uocEntities = builder.build();
            // A new correlation id marks the upload, separate from the id used for the handshake.
            String transportCorrelationId = Guid.next().format();

            LOG.info(String.format(
                    "correlationId: [%s]. Sending registration request to UOC: entities: %s",
                    transportCorrelationId, uocEntities));

            // Registration gets five attempts, whereas periodic updates get one.
            if (sendRequest(getUocUpdateRegisterPath(), transportCorrelationId, 5, gson.toJson(uocEntities))) {
                LOG.info(String.format(
                        "correlationId: [%s]. Successful registration in UOC: entities: %s",
                        transportCorrelationId, uocEntities));

                RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
                    // The revision of the DTO that was sent becomes the local last revision, which
                    // the update task later compares with the remote one.
                    state.setLastRevision(uocEntities.getRevision());
                });

                // The period comes from the first handshake's wrapper, which reported the server
                // as not found, with the stored period passed as the argument.
                int schedulePeriod = wrapper.getSchedulePeriodInMinutes(state.getSchedulePeriodInMinutes());
                scheduleUpdateTask(transportCorrelationId, schedulePeriod);

                LOG.info(String.format("correlationId: [%s] Try get settings after registration from UOC."
                        , wrapper.getCorrelationId()));

                // A second handshake, made now that the server is registered, to pick up the web
                // address and password hashes. If it fails, only a log entry is written, and the
                // method still returns true because the update chain is already scheduled.
                SettingsResponseWrapper webAddressWrapper = fetchUpdateSettings();
                if (webAddressWrapper.isSuccess()) {
                    String iikoWebAddress = webAddressWrapper.getIikoWebAddress(state.getIikoWebAddress());
                    LOG.info(String.format(
                            "correlationId: [%s] iikoWebAddress: [%s]. Successfully got settings after registration from UOC."
                            , wrapper.getCorrelationId(), iikoWebAddress));

                    RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
                        state.setIikoWebAddress(iikoWebAddress);
                    });
                    updateOverriddenPasswords(webAddressWrapper);
                } else {
                    LOG.info(String.format("correlationId: [%s]. Failed get settings after registration from UOC."
                            , transportCorrelationId));
                }
                return true;
            } else {
                LOG.info(String.format(
                        "correlationId: [%s]. Failed registration in UOC: entities: %s",
                        transportCorrelationId, uocEntities));
            }
        } else if (wrapper.getExceptionType() != null &&
                wrapper.getExceptionType() == ExceptionTypeUoc.RMS_ALREADY_REGISTERED) {
            // This case returns false, so registration is attempted again in ten minutes.
            LOG.warn.format("correlationId: [%s]. Server with given crmId has already registered in UOC."
                    , wrapper.getCorrelationId());
        } else {
            LOG.warn.format("correlationId: [%s]. Could not connect to UOC by unknown reason"
                    , wrapper.getCorrelationId());
        }
        return false;
    }

    /**
     * A one-shot schedule. Repetition relies on each update run calling this method again.
     */
    private void scheduleUpdateTask(String correlationId, int schedulePeriod) {
        LOG.info(String.format("correlationId: [%s]. Scheduling next UOC update in %d minutes"
                , correlationId, schedulePeriod));

        EXECUTOR_SERVICE.schedule(entitiesUpdateTask(), schedulePeriod, TimeUnit.MINUTES);
    }

    /**
     * The stored period and web address are written before the success check, so they are also
     * written after a failed handshake, using whatever the wrapper returns for the passed stored
     * values.
     */
    private Runnable entitiesUpdateTask() {
        return () -> {
            RestoServiceLocator.get(BackgroundTaskTracker.class).setTaskName("BaseClientUoc.entitiesUpdateTask");
            UocReplicationState state = RestoServiceLocator.get(ReplicationDao.class).getUocReplicationState();
            SettingsResponseWrapper wrapper = fetchUpdateSettings();

            try {
                int schedulePeriod = wrapper.getSchedulePeriodInMinutes(state.getSchedulePeriodInMinutes());
                String iikoWebAddress = wrapper.getIikoWebAddress(state.getIikoWebAddress());
                RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
                    state.setSchedulePeriodInMinutes(schedulePeriod);
                    state.setIikoWebAddress(iikoWebAddress);
                });

                if (wrapper.isSuccess()) {
                    // A successful wrapper without a response throws here. The catch below logs
                    // the exception and rethrows it, and the finally block still schedules the
                    // next run.
                    SettingsResponse response = Objects.requireNonNull(wrapper.getResponse(),
                            "Successful settings response has no settings");
                    updateOverriddenPasswords(wrapper);

                    long revision;
                    boolean forceReinit = false;
                    long lastRevisionResp = response.getLastRevision();
                    long lastRevisionLocal = state.getLastRevision();

                    // Revision reconciliation, with examples. If local is 10 and remote is 12, the
                    // root revision is used with forceReinit set. If local is 12 and remote is 10,
                    // revision 10 is used. If both are 10, revision 10 is used.
                    if (lastRevisionLocal < lastRevisionResp) {
                        // remote revision is ahead of the local one: rebuild from the root revision
                        revision = BuilderUoc.ROOT_REVISION;
                        forceReinit = true;
                        LOG.warn.format("Local revision is less than remote revision, using %d (local server was rolled back?): %d < %d ",
                                revision, lastRevisionLocal, lastRevisionResp);
                    } else if (lastRevisionResp < lastRevisionLocal) {
                        // remote revision is behind the local one: continue from the remote revision
                        revision = lastRevisionResp;
                        LOG.warn.format("Remote revision is less than local revision: %d < %d ", lastRevisionResp, lastRevisionLocal);
                    } else {
                        revision = lastRevisionLocal;
                    }

                    // The builder receives the settings response together with the chosen revision
                    // and reinit flag.
                    ServerUocDto dto = builder.build(wrapper.getResponse(), revision, forceReinit);
                    RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
                        // The new revision is stored before the post and whatever its outcome, so
                        // the next run compares against this revision even if sending fails.
                        state.setLastRevision(dto.getRevision());
                    });
                    String correlationId = Guid.next().format();
                    LOG.info(String.format("correlationId: [%s]. Sending entities to UOC: entities: %s",
                            correlationId, dto));

                    // A single attempt; on failure only a log entry is written, and the next
                    // scheduled run sends again.
                    if (sendRequest(getUocUpdateRegisterPath(), correlationId, 1, gson.toJson(dto))) {
                        LOG.info(String.format("correlationId: [%s]. Successfully send entities to UOC: entities: %s",
                                correlationId, dto));
                    } else {
                        LOG.info(String.format("correlationId: [%s]. Could not send entities to UOC: entities: %s",
                                correlationId, dto));
                    }
                } else {
                    LOG.warn.format("correlationId: [%s]. Failed to get settings from UOC in entitiesUpdateTask"
                            , wrapper.getCorrelationId());
                }
            } catch (Exception e) {
                LOG.error(String.format("correlationId: [%s]. Unexpected error during sync entities with UOC."
                        , wrapper.getCorrelationId()), e);
                // The rethrown exception ends only this run; the finally block has already queued
                // the next one.
                throw e;
            } finally {
                // The period is read from the state, which was just updated unless an exception
                // occurred earlier. This keeps the chain going after success, failure or an
                // exception.
                scheduleUpdateTask(wrapper.getCorrelationId(), state.getSchedulePeriodInMinutes());
            }
        };
    }

    /**
     * Returns a new task on each call. Every run started through it also queues its own follow-up
     * run from its finally block.
     */
    public Runnable getEntitiesUpdateTask() {
        return entitiesUpdateTask();
    }

    /**
     * Fetch settings from UOC
     *
     * @return settings (WebAddress, periodInMinutes, etc) from UOC
     */
    private SettingsResponseWrapper fetchUpdateSettings() {
        // The correlation id is generated before the try block, so every return, including the
        // error fallback, carries it.
        String correlationId = Guid.next().format();
        final String executedScriptsHash =
                RestoServiceLocator.get(ServerChangeSetHolder.class).getExecutedScriptsHash();
        final String serverChangeSetHash =
                RestoServiceLocator.get(ServerChangeSetHolder.class).getServerChangeSetHash();
        final String passwordHashesEncodeFormat = RestoServiceLocator.get(RestoProperties.class)
                .getAuthPasswordsHashEncodeFormat().name().toLowerCase();
        final String passwordHashesHash = RestoUserDetailsService.getUocOverriddenPasswordsHash();
        final boolean sendUsers = BuilderUoc.isSendUsers();
        try {
            String uocHandshakePath = getUocHandshakePath();
            SettingsRequest entity = new SettingsRequest(
                    ServerFingerPrintsDto.newKey(), executedScriptsHash, serverChangeSetHash,
                    passwordHashesEncodeFormat, passwordHashesHash, sendUsers);
            HttpPost request = new HttpPost(uocHandshakePath);
            request.setHeader(new BasicHeader("TrnCorrelationId", correlationId));
            request.setEntity(new StringEntity(gson.toJson(entity), "application/json", "UTF-8"));

            LOG.info.format("correlationId: [%s]. Executing request to UOC. (%s): request: %s"
                    , correlationId, uocHandshakePath, entity);

            // only one request per time
            HttpResponse response;
            String content;
            int statusCode;
            String statusLine;
            // The request is executed, and the body read in full and closed, all while the lock is
            // held, so that concurrent callers do not overlap on the shared client.
            synchronized (LOCK) {
                response = HTTP_CLIENT.execute(request);
                content = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
                statusCode = response.getStatusLine().getStatusCode();
                statusLine = response.getStatusLine().toString();
                response.getEntity().getContent().close();
            }

            LOG.info.format("correlationId: [%s]. UOC response (http %s): %s"
                    , correlationId, statusLine, content);

            // Status 200 is parsed into settings. Status 500 with a TrnExceptionType header
            // becomes a typed error, and this is how RMS_NOT_FOUND reaches the registration logic.
            // Every other case falls through to UNKNOWN_ERROR.
            if (statusCode == 200) {
                SettingsResponse settingsResponse = gson.fromJson(content, SettingsResponse.class);
                return SettingsResponseWrapper.newInstance(correlationId, settingsResponse);
            } else if (statusCode == 500) {
                Header header = response.getFirstHeader("TrnExceptionType");
                String type = header == null ? null : header.getValue();
                LOG.warn.format("correlationId: [%s] UOC throws exception: %s", correlationId, type);
                if (type != null) {
                    return SettingsResponseWrapper.newInstance(correlationId, ExceptionTypeUoc.toDto(type));
                } else {
                    LOG.error.format("Internal error in UOC: http status %s, response:%n%s"
                            , statusLine, content);
                }
            } else {
                LOG.error.format("Error connecting to UOC: http status %s, response:%n%s"
                        , statusLine, content);
            }
        } catch (IOException e) {
            LOG.error.format(e, "correlationId: [%s]. Cannot read response from UOC", correlationId);
        } catch (Exception ex) {
            LOG.error.format(ex, "correlationId: [%s]. Unexpected error happened while getting settings from UOC: ", correlationId);
        }
        // Reached whenever no typed result was returned, so callers always get a wrapper rather
        // than null.
        return SettingsResponseWrapper.newInstance(correlationId, ExceptionTypeUoc.UNKNOWN_ERROR);
    }

    /**
     * Обновление переопределяемых UOC паролей и подтверждение об их обработке.
     *
     * @param response Ответ UOC, в котором содержатся переопределяемые пароли пользователей.
     */
    private void updateOverriddenPasswords(@NotNull SettingsResponseWrapper response) {
        // Nothing happens when the response or its hash map is null, or when overriding passwords
        // through UOC is disabled in properties.
        final Map<String, String> passwords = response.getResponse() == null
                ? null
                : response.getResponse().getPasswordHashes();
        if (passwords != null &&
                RestoServiceLocator.get(RestoProperties.class).isAuthPasswordsUocOverrideEnabled()) {

            // Runs asynchronously on the shared executor so the caller does not wait. Errors are
            // logged and do not propagate.
            EXECUTOR_SERVICE.execute(() -> {
                try {
                    RestoUserDetailsService.saveUocOverriddenPasswords(passwords);
                    final String passwordHashesHash = RestoUserDetailsService.getUocOverriddenPasswordsHash();
                    // The hash is computed again after saving, so the confirmation reports what is
                    // now stored rather than what UOC sent.
                    if (passwordHashesHash != null) {
                        final ConfirmPasswords confirmPasswords =
                                new ConfirmPasswords(ServerFingerPrintsDto.newKey(), passwordHashesHash);
                        final String json = gson.toJson(confirmPasswords);
                        // The handshake's correlation id is reused. A single attempt is made, and
                        // the result is ignored.
                        sendRequest(getUocConfirmPasswordsPath(), response.getCorrelationId(), 1, json);
                    } else {
                        LOG.error.format("UocOverriddenPasswordsHash is null.");
                    }
                } catch (Exception e) {
                    LOG.error.format(e, "Exception occurred while updating overridden passwords.");
                }
            });
        }
    }


    /**
     * Never throws. Every exception is logged and turned into false, and otherwise the result of
     * UocHelper.sendPost with the given number of retries is returned.
     */
    public static boolean sendRequest(@NotNull String clearPath, String correlationId, int retries, String json) {
        try {
            HttpPost request = new HttpPost(clearPath);
            request.setHeader(new BasicHeader("TrnCorrelationId", correlationId));
            request.setEntity(
                    new StringEntity(json, "application/json", "UTF-8")
            );
            return UocHelper.sendPost(correlationId, request, retries);
        } catch (UnsupportedEncodingException e) {
            LOG.error.format(e,
                    "correlationId: [%s].Cannot encode json for upload. Upload address %s",
                    correlationId, clearPath);
        } catch (IOException e) {
            LOG.error.format(e,
                    "correlationId: [%s]. Cannot send request for upload",
                    correlationId);
        } catch (Exception e) {
            LOG.error.format(e,
                    "correlationId: [%s]. Unexpected error happened while trying to send message to UOC",
                    correlationId);

        }
        return false;
    }

    /**
     * Dates are written with millisecond precision in the pattern shown, and Guid fields go
     * through the two registered adapters instead of default field reflection.
     */
    private static Gson buildGson() {
        return new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                .registerTypeAdapter(Guid.class, DeliveryLogisticSerializer.guidSerializer)
                .registerTypeAdapter(Guid.class, DeliveryLogisticSerializer.guidDeserializer)
                .create();
    }

    /**
     * Подтверждение обработки переопределенных UOC паролей.
     */
    private static class ConfirmPasswords {
        /**
         * Serialized by Gson from its fields, so the field names become the JSON keys of the body
         * posted to the confirmPasswords path, and renaming them changes that body.
         */
        @NotNull
        private ServerFingerPrintsDto serverFingerPrints;
        @NotNull
        private String passwordHashesHash;

        private ConfirmPasswords(@NotNull ServerFingerPrintsDto serverFingerPrints,
                                 @NotNull String passwordHashesHash) {
            this.serverFingerPrints = serverFingerPrints;
            this.passwordHashesHash = passwordHashesHash;
        }

        @NotNull
        public ServerFingerPrintsDto getServerFingerPrints() {
            return serverFingerPrints;
        }

        public void setServerFingerPrints(@NotNull final ServerFingerPrintsDto serverFingerPrints) {
            this.serverFingerPrints = serverFingerPrints;
        }

        @NotNull
        public String getPasswordHashesHash() {
            return passwordHashesHash;
        }

        public void setPasswordHashesHash(@NotNull final String passwordHashesHash) {
            this.passwordHashesHash = passwordHashesHash;
        }

        @Override
        public String toString() {
            return String.format("ConfirmPasswords{" +
                    "serverFingerPrints=%s" +
                    ", passwordHashesHash=%s" +
                    '}', serverFingerPrints, passwordHashesHash);
        }
    }
}
