/*
 * Exposes agent and device operations as remote calls and bridges them to the agent task queue and
 * to the entity store. Queue-backed calls post a task or message to `AgentQueue` with a callback,
 * then block the caller on that callback until a result arrives or its timeout passes. Entity
 * reads and writes run inside `EntityManager` transactions and fire back- or front-end events.
 * Blocking waits happen outside those transactions. Terminal and cash-register token calls go
 * through the token manager and DAO. Refreshing a cash-register token also schedules a background
 * entities-update task on a private single-thread executor.
 */
package resto.config;

import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.NamedThreadFactory;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.core.threadpool.ActivityExecutors;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.delivery.terminal.DeliveryTerminal;
import resto.devices.AgentDevice;
import resto.devices.CashRegister;
import resto.devices.CashRegisterConnectingStatus;
import resto.devices.CashRegisterToken;
import resto.devices.CashRegisterTokensDao;
import resto.devices.PowerDevice;
import resto.devices.Terminal;
import resto.devices.TerminalTokenManager;
import resto.devices.agent.Agent;
import resto.devices.agent.AgentDeviceInfo;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentInfo;
import resto.devices.agent.AgentMessage;
import resto.devices.agent.AgentMsgStart;
import resto.devices.agent.AgentMsgStop;
import resto.devices.agent.AgentOkNeedStartDeviceResult;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentPostResult;
import resto.devices.agent.AgentQueue;
import resto.devices.agent.AgentRequest;
import resto.devices.agent.AgentServlet;
import resto.devices.agent.AgentTask;
import resto.devices.agent.AsyncCallback;
import resto.devices.agent.Callback;
import resto.devices.agent.DeviceSettings;
import resto.devices.agent.FontsList;
import resto.devices.agent.PrinterList;
import resto.devices.agent.ServerResponse;
import resto.devices.agent.VideoDeviceList;
import resto.event.BackEvents;
import resto.event.FrontEvents;
import resto.front.print.DeviceTestKind;
import resto.licensing.LicenseService;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.rpc.LongPolling;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.VisibleForFront;
import resto.rpc.VisibleForFront.ImpersonationMode;
import resto.uoc.UocService;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;
import resto.web.LauncherServlet;

@RemoteService(
   name = "agent"
)
public class AgentService {
   private static final RestoLogger LOG = RestoLogger.getLogger();
   public static final Guid AGENT_ID = Guid.parseUUID("11111111-0000-0000-0000-000000000001");
   public static final Guid VIDEO_ID = Guid.parseUUID("11111111-0000-0000-0000-000000000002");
   private static final int DEFAULT_TIMEOUT_MILLIS = 60000;
   /**
    * 180000 ms is 180 s, which is also the value `getPrinterList` passes to the queue as its
    * seconds timeout.
    */
   private static final int GET_PRINTERS_TIMEOUT_MILLIS = 180000;
   /**
    * One daemon thread runs background tasks, so submitted tasks run one at a time, in submission
    * order; only `refreshCashRegisterToken` submits to it.
    */
   private static final ScheduledExecutorService EXECUTOR_SERVICE =
      ActivityExecutors.newScheduledThreadPoolExecutor(1, NamedThreadFactory.singleDaemon("UocEntitiesUpdate-2"));

   public AgentService() {
   }

   /**
    * Asks every live agent in `agentIds` for its device list in parallel and gathers the answers,
    * giving up after 15 seconds; ids of missing or deleted agents are silently dropped, and an
    * empty input returns an empty collection at once because the latch starts at zero.
    */
   @Op
   @NotTransacted
   public static Collection<AgentInfo> getAgentInfo(@Arg("agentIds") Set<Guid> agentIds) throws InterruptedException {
      EntityManager em = RestoServiceLocator.<EntityManager>get(EntityManager.class);
      // `Iterables.filter` is lazy, so the predicate's entity lookups run when `Sets.newHashSet`
      // copies the view; that copy must stay inside the transaction or the lookups would run
      // outside it.
      Collection<Guid> agentIdsToProcess = em.callTransacted(() -> {
         Iterable<Guid> notDeletedAgentIds = Iterables.filter(agentIds, agentId -> {
            Agent agent = em.<Agent>get(Agent.class, agentId);
            return agent != null && !agent.isDeleted();
         });
         return Sets.newHashSet(notDeletedAgentIds);
      });
      // Callbacks add to and remove from these collections while the calling thread waits on the
      // latch, which is why both are concurrent.
      Collection<AgentInfo> resultAgentInfos = Sets.newSetFromMap(new ConcurrentHashMap());
      Collection<Guid> agentIdsLeft = new ConcurrentSkipListSet<>(agentIdsToProcess);
      // One count per agent; each callback counts down exactly once, on success or failure, so the
      // latch reaches zero only when every agent has answered.
      CountDownLatch doneAgentProcessingSignal = new CountDownLatch(agentIdsToProcess.size());

      for(final Guid agentId : agentIdsToProcess) {
         AgentQueue.getInstance().putTask(agentId, new GetDeviceListTask(), new Callback<AgentInfo>() {
            public void completed(AgentInfo result) {
               resultAgentInfos.add(result);
               agentIdsLeft.remove(agentId);
               doneAgentProcessingSignal.countDown();
            }

            // A failing agent is counted as done but contributes no `AgentInfo`, so the result may
            // hold fewer entries than agents asked, without any log line.
            public void failed(AgentErrorResult result) {
               agentIdsLeft.remove(agentId);
               doneAgentProcessingSignal.countDown();
            }
         });
      }

      // The boolean from `await` is ignored; whether the wait timed out is judged instead by the
      // ids still left. For example, 3 agents with 1 silent after 15 s returns 2 infos and logs
      // the silent id.
      doneAgentProcessingSignal.await(15L, TimeUnit.SECONDS);
      if (!agentIdsLeft.isEmpty()) {
         AgentService.LOG.warn.format("These agents didn't respond: %s", new Object[]{agentIdsLeft});
      }

      return resultAgentInfos;
   }

   /**
    * Uses the default 60000 ms wait.
    */
   private static <TOkResult extends AgentOkResult> AgentPostResult sendAgentMessage(Guid agentId, AgentMessage<TOkResult> msg) throws InterruptedException {
      return sendAgentMessage(agentId, msg, DEFAULT_TIMEOUT_MILLIS);
   }

   /**
    * Queues `msg` for the agent and blocks the calling thread until the callback gets any result
    * or its `timeoutMillis` elapses.
    */
   private static <TOkResult extends AgentOkResult> AgentPostResult sendAgentMessage(Guid agentId, AgentMessage<TOkResult> msg, int timeoutMillis) throws InterruptedException {
      AsyncCallback<TOkResult> callback = new AsyncCallback(timeoutMillis);
      AgentQueue.getInstance().putTask(agentId, msg, callback);
      return callback.waitAnyResult();
   }

   /**
    * Creates or revives a device from a client-supplied value. An existing row, even a deleted
    * one, is overwritten, undeleted and rebound to the incoming agent id; otherwise a new entity
    * is saved. Both paths call `afterCreated`.
    */
   @Op
   @NotTransacted
   @VisibleForFront(
      impersonationMode = ImpersonationMode.REQUIRED
   )
   public static void addDevice(@Arg("device") ByValue<AgentDevice> device) {
      final AgentDevice agentDevice = device.value();
      final EntityManager em = RestoServiceLocator.<EntityManager>get(EntityManager.class);
      em.runTransacted((Runnable)(() -> {
         AgentDevice createdDevice;
         if (em.<AgentDevice>get(AgentDevice.class, agentDevice.getId()) != null) {
            createdDevice = EntityUtil.<AgentDevice>updateEntity(device);
            createdDevice.setDeleted(false);
            createdDevice.afterCreated();
            createdDevice.setAgentId(agentDevice.getAgentId());
         } else {
            createdDevice = EntityUtil.<AgentDevice>saveEntity(device);
            createdDevice.afterCreated();
         }

         // The event carries the incoming value object, not the managed entity returned by update
         // or save.
         BackEvents.fireDeviceCreated(device.value());
      }));
   }

   /**
    * Runs a test on a device by id, waiting up to 30000 ms for the agent's reply. An unknown id
    * completes the callback at once with a localized not-found error instead of throwing.
    */
   @Op
   @NotTransacted
   @VisibleForFront(
      impersonationMode = ImpersonationMode.REQUIRED
   )
   public static AgentPostResult executeDeviceTest(@Arg("deviceId") final Guid deviceId, @Arg("testKind") final DeviceTestKind testKind) throws InterruptedException {
      final EntityManager em = RestoServiceLocator.<EntityManager>get(EntityManager.class);
      final AsyncCallback<AgentOkResult> callback = new AsyncCallback(30000L);
      em.runTransacted((Runnable)(() -> {
         AgentDevice device = em.<AgentDevice>get(AgentDevice.class, deviceId);
         if (device == null) {
            processNonExistingDevice(deviceId, callback);
         } else {
            device.executeDeviceTest(callback, testKind);
         }

         BackEvents.fireDeviceTested(device);
      }));
      // The wait happens after `runTransacted` returns, so the transaction is not held open for up
      // to 30 s while the agent works.
      return callback.waitAnyResult();
   }

   /**
    * Same flow as `executeDeviceTest` but for a power device, passing the channel number and
    * on/off flag to the device's own test method.
    */
   @Op
   @NotTransacted
   public static AgentPostResult executePowerDeviceTest(@Arg("channel") final int channel, @Arg("enable") final boolean enable, @Arg("deviceId") final Guid deviceId) throws InterruptedException {
      final EntityManager em = RestoServiceLocator.<EntityManager>get(EntityManager.class);
      final AsyncCallback<AgentOkResult> callback = new AsyncCallback(30000L);
      em.runTransacted((Runnable)(() -> {
         PowerDevice device = em.<PowerDevice>get(PowerDevice.class, deviceId);
         if (device == null) {
            processNonExistingDevice(deviceId, callback);
         } else {
            device.executeDeviceTest(channel, enable, callback);
         }

         BackEvents.fireDeviceTested(device);
      }));
      return callback.waitAnyResult();
   }

   /**
    * Forwards an arbitrary task to the agent with the default 60 s wait; no entity is read or
    * checked.
    */
   @Op
   @NotTransacted
   @VisibleForFront(
      impersonationMode = ImpersonationMode.REQUIRED
   )
   public static AgentPostResult executeDeviceTask(@Arg("agentId") Guid agentId, @Arg("task") AgentTask task) throws InterruptedException {
      return sendAgentMessage(agentId, task, DEFAULT_TIMEOUT_MILLIS);
   }

   /**
    * Lets the caller pick the wait, given in milliseconds for the callback.
    */
   @Op
   @NotTransacted
   public static <TOkResult extends AgentOkResult> AgentPostResult executeDeviceTaskWithTimeout(@Arg("agentId") Guid agentId, @Arg("task") AgentTask task, @Arg("timeoutMillis") int timeoutMillis) throws InterruptedException {
      AsyncCallback<TOkResult> callback = new AsyncCallback(timeoutMillis);
      // The queue takes whole seconds, so the value is truncated: 1500 ms becomes 1 and anything
      // under 1000 ms becomes 0.
      AgentQueue.getInstance().putTaskWithTimeout(agentId, task, callback, timeoutMillis / 1000);
      return callback.waitAnyResult();
   }

   /**
    * Reports a missing device through the callback's failure path so callers still get an
    * `AgentPostResult`.
    */
   private static void processNonExistingDevice(Guid deviceId, AsyncCallback<AgentOkResult> callback) {
      callback.failed(new AgentErrorResult(LocalizationUtil.getMessage(RestoServerResources.Agent_device_not_found_by_id, deviceId)));
   }

   /**
    * Sends the stop message first and fires the stopped event whatever the agent replied; a device
    * id with no entity sends the message but fires nothing.
    */
   @Op
   @NotTransacted
   public static AgentPostResult stopDeviceAgent(@Arg("agentId") Guid agentId, @Arg("deviceId") final Guid deviceId) throws InterruptedException {
      AgentPostResult postResult = sendAgentMessage(agentId, new AgentMsgStop(deviceId));
      EntityManager em = RestoServiceLocator.<EntityManager>get(EntityManager.class);
      em.runTransacted((Runnable)(() -> {
         AgentDevice device = em.<AgentDevice>get(AgentDevice.class, deviceId);
         if (device != null) {
            BackEvents.fireDeviceStopped(device);
         }

      }));
      return postResult;
   }

   /**
    * Mirror of `stopDeviceAgent`: the start message goes out before the entity lookup, and the
    * started event fires regardless of the agent's reply.
    */
   @Op
   @NotTransacted
   public static AgentPostResult startDeviceAgent(@Arg("agentId") Guid agentId, @Arg("deviceId") final Guid deviceId) throws InterruptedException {
      AgentPostResult postResult = sendAgentMessage(agentId, new AgentMsgStart(deviceId));
      EntityManager em = RestoServiceLocator.<EntityManager>get(EntityManager.class);
      em.runTransacted((Runnable)(() -> {
         AgentDevice device = em.<AgentDevice>get(AgentDevice.class, deviceId);
         if (device != null) {
            BackEvents.fireDeviceStarted(device);
         }

      }));
      return postResult;
   }

   /**
    * Must run inside a transaction, as both callers arrange. Returns true only when a live device
    * was detached, marked deleted and announced; a missing or already deleted device gives false,
    * so repeated calls are idempotent.
    */
   private static boolean removeDeviceServer(Guid deviceId) {
      EntityManager em = RestoServiceLocator.<EntityManager>get(EntityManager.class);
      AgentDevice dev = em.<AgentDevice>get(AgentDevice.class, deviceId);
      if (dev != null && !dev.isDeleted()) {
         dev.detachAndMarkDeleted();
         BackEvents.fireDeviceDeleted(dev);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Each device is removed in its own transaction, so one id's outcome does not roll back
    * another's. The map holds true per id whose device this call deleted, false for unknown or
    * already deleted ids.
    */
   @Op
   @NotTransacted
   public static Map<Guid, Boolean> removeDevices(@Arg("devices") Set<Guid> devices) throws InterruptedException {
      Map<Guid, Boolean> result = Maps.newHashMap();

      for(final Guid deviceId : devices) {
         Boolean deleteServerResult = RestoServiceLocator.get(EntityManager.class).<Boolean>callTransacted(
            () -> {
               return removeDeviceServer(deviceId);
            }
         );
         // Only devices deleted by this call release license connections; for a terminal these are
         // the ones tied to its launcher id.
         if (deleteServerResult) {
            AgentDevice device = RestoServiceLocator.get(EntityManager.class).<AgentDevice>get(AgentDevice.class, deviceId);
            if (device instanceof Terminal) {
               Terminal terminal = (Terminal)device;
               LicenseService.releaseConnectionsByLauncherId(terminal.getLauncherId());
            }
         }

         result.put(deviceId, deleteServerResult);
      }

      return result;
   }

   /**
    * Single-device form of `removeDevices` without the license release for terminals.
    */
   @Op
   @NotTransacted
   @VisibleForFront(
      impersonationMode = ImpersonationMode.REQUIRED
   )
   public static boolean removeDeviceIfRequired(@Arg("deviceId") final Guid deviceId) {
      return RestoServiceLocator.get(EntityManager.class).callTransacted(() -> {
         return removeDeviceServer(deviceId);
      });
   }

   /**
    * Overwrites a device's stored state from the client's value inside a transaction, then lets
    * the device react through `afterSetup`.
    */
   @Op
   @NotTransacted
   @VisibleForFront(
      impersonationMode = ImpersonationMode.REQUIRED
   )
   public static void setupDevice(@Arg("device") ByValue<AgentDevice> deviceByValue) {
      final AgentDevice device = deviceByValue.value();
      if (LOG.isTraceEnabled()) {
         LOG.trace(String.format("Will setup %s", device));
      }

      EntityManager entityManager = RestoServiceLocator.<EntityManager>get(EntityManager.class);
      entityManager.runTransacted((Runnable)(() -> {
         // Like `addDevice`, the event below is fired with the incoming value, while `afterSetup`
         // runs on the updated entity.
         AgentDevice updatedDevice = EntityUtil.<AgentDevice>updateEntity(deviceByValue);
         updatedDevice.afterSetup();
         BackEvents.fireDeviceUpdated(device);
      }));
   }

   /**
    * Sets the access flag on every given terminal and fires a front event per terminal: unlocked
    * when allowing, locked when denying. An empty collection does nothing.
    */
   @Op
   public static void setTerminalsAccessAllowed(@Arg("terminal") @NotNull Collection<Terminal> terminals, @Arg("accessAllowed") final boolean accessAllowed) {
      // A null collection throws `IllegalArgumentException` via index 0, which both switches map
      // to their default cases.
      if (terminals == null) {
         reportNullArgument(0);
      }

      terminals.forEach((terminal) -> {
         terminal.setAllowAccess(accessAllowed);
         if (accessAllowed) {
            FrontEvents.fireTerminalUnlocked(terminal);
         } else {
            FrontEvents.fireTerminalLocked(terminal);
         }

      });
   }

   /**
    * Replaces the terminal's token with a new one built from `connectionCode` through
    * `Guid.named`. Any issued token is deleted first so at most one remains after the call.
    */
   @Op
   public static void createOrUpdateTerminalToken(@Arg("terminal") @NotNull Terminal terminal, @Arg("connectionCode") String connectionCode) {
      if (terminal == null) {
         reportNullArgument(1);
      }

      if (TerminalTokenManager.INSTANCE.isTokenIssued(terminal)) {
         TerminalTokenManager.INSTANCE.deleteToken(terminal);
      }

      TerminalTokenManager.INSTANCE.storeToken(terminal, Guid.named(connectionCode), null, null);
   }

   /**
    * Revokes tokens of the given terminals, all or nothing: if any of them backs a delivery
    * terminal, a displayable error is thrown and no token is revoked.
    */
   @Op
   public static void revokeTerminalTokens(@Arg("terminal") @NotNull Collection<Terminal> terminals) {
      if (terminals == null) {
         reportNullArgument(2);
      }

      // Builds the set of terminals used by all delivery terminals, then keeps only those also in
      // the request.
      Set<Terminal> deliveryTerminals = RestoServiceLocator.get(EntityManager.class).getAll(DeliveryTerminal.class).stream().map(DeliveryTerminal::getTerminalStrict).collect(Collectors.toSet());
      deliveryTerminals.retainAll(terminals);
      if (!deliveryTerminals.isEmpty()) {
         // Descriptions are sorted case-insensitively and joined with ", ". For example, "b" and
         // "A" give "A, b", which fills the localized message.
         String terminalDescriptions = deliveryTerminals.stream().map(Terminal::getDescription).sorted(String::compareToIgnoreCase).collect(Collectors.toList()).stream().collect(Collectors.joining(", "));
         String format = String.format(LocalizationUtil.getMessage(RestoServerErrors.AgentServiceCannotRevokeTokenOfDeliveryTerminals), terminalDescriptions);
         throw new DisplayableException(format);
      } else {
         terminals.forEach(TerminalTokenManager.INSTANCE::revokeToken);
      }
   }

   /**
    * Binds a device reported by an agent. Returns true when a device is created or a deleted one
    * is revived under `agentId`, false when a live device with that id already exists, which is
    * left unchanged.
    */
   @Op
   public static boolean attachDevice(@Arg("agentId") Guid agentId, @Arg("deviceInfo") AgentDeviceInfo info) {
      AgentDevice agentDevice = RestoServiceLocator.get(EntityManager.class).<AgentDevice>get(AgentDevice.class, info.getId());
      if (agentDevice != null) {
         if (agentDevice.isDeleted()) {
            agentDevice.setDeleted(false);
            agentDevice.setAgentId(agentId);
            agentDevice.afterCreated();
            return true;
         } else {
            return false;
         }
      } else {
         DeviceSettings ds = info.getSettings();
         // New devices are built by `DeviceCreator` from the Java device and driver names in the
         // reported settings, keeping the agent's device id.
         agentDevice = DeviceCreator.getInstance().createDevice(ds.getJavaDevice(), ds.getJavaDriver(), agentId, info.getId(), ds.getFriendlyName());
         agentDevice.setSettings(info.getSettings());
         agentDevice.afterCreated();
         return true;
      }
   }

   /**
    * Asks the agent for its video devices and waits up to 60 s.
    */
   @Op
   @NotTransacted
   public static AgentPostResult getVideoDeviceList(@Arg("agentId") Guid agentId) throws InterruptedException {
      AsyncCallback<VideoDeviceList> callback = new AsyncCallback(DEFAULT_TIMEOUT_MILLIS);
      AgentQueue.getInstance().putTask(agentId, new GetVideoDeviceListTask(), callback);
      return callback.waitAnyResult();
   }

   /**
    * Printer listing gets the longest wait: 180000 ms on the callback and 180 s on the queue, the
    * same span in two units.
    */
   @Op
   @NotTransacted
   @VisibleForFront(
      impersonationMode = ImpersonationMode.REQUIRED
   )
   public static AgentPostResult getPrinterList(@Arg("agentId") Guid agentId, @Arg("task") GetPrinterListTask task) throws InterruptedException {
      AsyncCallback<PrinterList> callback = new AsyncCallback(GET_PRINTERS_TIMEOUT_MILLIS);
      AgentQueue.getInstance().putTaskWithTimeout(agentId, task, callback, 180);
      return callback.waitAnyResult();
   }

   /**
    * Asks the agent for its printable font names, waiting up to 60 s.
    */
   @Op
   @NotTransacted
   @VisibleForFront(
      impersonationMode = ImpersonationMode.REQUIRED
   )
   public static AgentPostResult getFontNamesForPrinting(@Arg("agentId") Guid agentId) throws InterruptedException {
      AsyncCallback<FontsList> callback = new AsyncCallback(DEFAULT_TIMEOUT_MILLIS);
      AgentQueue.getInstance().putTask(agentId, new GetFontsListTask(), callback);
      return callback.waitAnyResult();
   }

   /**
    * Delegates entirely to `LauncherServlet`; its boolean is returned as is.
    */
   @Op
   @NotTransacted
   public static boolean createAgentAndTerminal(@Arg("agentId") Guid agentId, @Arg("agentName") String agentName, @Arg("terminalId") Guid terminalId, @Arg("terminalName") String terminalName, @Arg("terminalDescription") String terminalDescription) {
      return LauncherServlet.createAgentAndTerminal(agentId, agentName, terminalId, terminalName, terminalDescription);
   }

   /**
    * Each null required argument throws through `reportNullArgument` before delegating, so indexes
    * 3, 4 and 5 name the parameter that was null.
    */
   @Op
   @NotTransacted
   public static Terminal createTerminalForDelivery(@Arg("terminalId") @NotNull Guid launcherId, @Arg("agentId") @NotNull Guid agentId, @Arg("terminalName") @NotNull String terminalName, @Arg("terminalDescription") String terminalDescription) {
      if (launcherId == null) {
         reportNullArgument(3);
      }

      if (agentId == null) {
         reportNullArgument(4);
      }

      if (terminalName == null) {
         reportNullArgument(5);
      }

      return LauncherServlet.createTerminalForDelivery(launcherId, agentId, terminalName, terminalDescription);
   }

   /**
    * Entry point for agent long-polling requests, handed straight to `AgentServlet`; entity update
    * pushes are switched off for this op.
    */
   @LongPolling
   @Op(
      dontSendEntityUpdates = true
   )
   @NotTransacted
   @VisibleForFront(
      impersonationMode = ImpersonationMode.ALLOWED
   )
   public static ServerResponse processRequest(@Arg("request") AgentRequest request) {
      return AgentServlet.processRequest(request);
   }

   /**
    * Issues a fresh token for a cash register and returns its string and expiry date. Afterwards
    * the entities-update task is queued on the background executor without waiting for it.
    */
   @Op
   @NotTransacted
   public static Pair<String, Date> refreshCashRegisterToken(@Arg("cashRegister") final CashRegister cashRegister) {
      CashRegisterToken token = RestoServiceLocator.get(EntityManager.class).callTransacted(() -> {
         // A connected or connecting register first has its old token removed, which sets
         // `WAIT_DISCONNECTION`; the status is then overwritten with `WAIT_CONNECTING` below, so
         // that is the status left at commit.
         if (cashRegister.getStatus() != CashRegisterConnectingStatus.DISCONNECTED) {
            deleteCashRegisterToken(cashRegister);
         }

         CashRegisterToken result = CashRegisterToken.updateToken(cashRegister);
         cashRegister.setStatus(CashRegisterConnectingStatus.WAIT_CONNECTING);
         return result;
      });
      Runnable runnable = RestoServiceLocator.get(UocService.class).getEntitiesUpdateTask();
      EXECUTOR_SERVICE.submit(runnable);
      return new Pair<>(token.getStringToken(), token.getExpirationDate());
   }

   /**
    * Marks the register's current token deleted, if the DAO returns one, and always sets the
    * status to `WAIT_DISCONNECTION`, even when no token existed.
    */
   @Op
   public static void deleteCashRegisterToken(@Arg("cashRegister") CashRegister cashRegister) {
      CashRegisterToken token = RestoServiceLocator.get(CashRegisterTokensDao.class).tryGetTokenDeleteIfExpired(cashRegister);
      if (token != null) {
         token.markAsDeleted();
      }

      cashRegister.setStatus(CashRegisterConnectingStatus.WAIT_DISCONNECTION);
   }

   /**
    * Maps each register to its token string and expiry date; a register without a token maps to
    * null, so every input register appears as a key.
    */
   @Op
   public static Map<CashRegister, Pair<String, Date>> getTokens(@Arg("cashRegisters") @NotNull Collection<CashRegister> cashRegisters) {
      if (cashRegisters == null) {
         reportNullArgument(6);
      }

      CashRegisterTokensDao dao = RestoServiceLocator.get(CashRegisterTokensDao.class);
      Map<CashRegister, Pair<String, Date>> result = Maps.newHashMap();

      for(CashRegister cashRegister : cashRegisters) {
         CashRegisterToken token = dao.tryGetTokenDeleteIfExpired(cashRegister);
         Pair<String, Date> tokenDatePair = token == null ? null : new Pair(token.getStringToken(), token.getExpirationDate());
         result.put(cashRegister, tokenDatePair);
      }

      return result;
   }

   /**
    * Sends a start message to the device's own agent, then fires the started event on the managed
    * entity.
    */
   private static AgentPostResult autostartDevice(AgentDevice agentDevice) throws InterruptedException {
      final Guid devId = agentDevice.getId();
      AgentPostResult postResult = sendAgentMessage(agentDevice.getAgentId(), new AgentMsgStart(devId));
      EntityManager em = RestoServiceLocator.<EntityManager>get(EntityManager.class);
      em.runTransacted((Runnable)(() -> {
         // `getStrict` is used because the device is known to exist here; it is looked up again so
         // the event carries the entity from this transaction.
         AgentDevice emDevice = em.<AgentDevice>getStrict(AgentDevice.class, devId);
         BackEvents.fireDeviceStarted(emDevice);
      }));
      return postResult;
   }

   /**
    * Autostart needs every condition: settings present, an internal agent device, autorun enabled,
    * and a successful agent result of the need-start type whose `startRequested` flag is set.
    */
   private static boolean isAutostartRequested(AgentDevice agentDevice, DeviceSettings settings, AgentPostResult agentResult) {
      return settings != null && !agentDevice.isExternal() && agentDevice.isAgentDevice() && settings.isAutorun() && agentResult.isSuccess() && agentResult instanceof AgentOkNeedStartDeviceResult && ((AgentOkNeedStartDeviceResult)agentResult).startRequested;
   }

   // Throws for a null argument of a @NotNull parameter, naming the parameter and method by index.
   private static void reportNullArgument(int index) {
      // Holds parameter name, class path and method name in that order for the three `%s`
      // placeholders below.
      Object[] args = new Object[3];
      switch(index) {
      case 1:
         args[0] = "terminal";
         break;
      case 2:
      // Index 2 and any unlisted index, including 0, name `terminals`; the second switch sends 0
      // to `setTerminalsAccessAllowed` through its default.
      default:
         args[0] = "terminals";
         break;
      case 3:
         args[0] = "launcherId";
         break;
      case 4:
         args[0] = "agentId";
         break;
      case 5:
         args[0] = "terminalName";
         break;
      case 6:
         args[0] = "cashRegisters";
      }

      args[1] = "resto/config/AgentService";
      switch(index) {
      case 1:
         args[2] = "createOrUpdateTerminalToken";
         break;
      case 2:
         args[2] = "revokeTerminalTokens";
         break;
      // Indexes 3 to 5 are all parameters of the same method.
      case 3:
      case 4:
      case 5:
         args[2] = "createTerminalForDelivery";
         break;
      case 6:
         args[2] = "getTokens";
         break;
      default:
         args[2] = "setTerminalsAccessAllowed";
      }

      String message = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", args);
      throw new IllegalArgumentException(message);
   }
}
