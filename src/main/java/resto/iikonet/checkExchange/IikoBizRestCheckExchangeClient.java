/*
 * Asks the iiko.Biz check-exchange service whether this server may exchange data, and caches the
 * answer for the whole process. checkExchangeIsPossible builds a request from the license CRM id,
 * host name, Windows DNS suffix and hardware id. In chain mode the request also carries the
 * corporation name; otherwise it carries the current department's name, INN and reason code.
 * checkExchange sends it gzipped. The verdict lives in a static field shared by all instances and
 * guarded by a read-write lock, and resetExchangeIsPossible clears it. initializeQueues opens the
 * registered MQ readers whose channels are closed.
 */
package resto.iikonet.checkExchange;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.gson.JsonSyntaxException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.DepartmentService;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateSession;
import resto.iikobiz.CheckExchange;
import resto.iikobiz.IikoNetCheckExchangeClient;
import resto.iikonet.GZipUtil;
import resto.iikonet.IikoBizMqReader;
import resto.iikonet.IikoNetClientException;
import resto.iikonet.IikoNetRestClient;
import resto.iikonet.dao.IikoNetDao;
import resto.iikonet.protocol.IikoBizExchangeType;
import resto.licensing.LicenseService;
import resto.replication.ServerInstance;
import resto.utils.io.SystemUtil;
import resto.utils.log4j.RestoLogger;

public class IikoBizRestCheckExchangeClient extends IikoNetRestClient implements IikoNetCheckExchangeClient {


    /**
     * Built once in the constructor by appending the checkExchange/checkExchange path to the
     * configured export address; every check posts here.
     */
    @NotNull
    private final String checkExchangeAddress;
    private static final RestoLogger LOG = RestoLogger.getLogger();


    protected IikoBizRestCheckExchangeClient(RestoProperties restoProperties) {
        super(restoProperties);
        final String mainUploadAddress = restoProperties.getCheckExchangeExportAddress();
        checkExchangeAddress = createUploadAddress("checkExchange/checkExchange", mainUploadAddress);
    }

    /**
     * Serializes the request with gson, compresses the JSON and sends it under the request's
     * client id. The reply text is parsed into CheckExchangeResult, so malformed JSON reaches the
     * caller as JsonSyntaxException.
     */
    public CheckExchangeResult checkExchange(@NotNull CheckExchangeUploadRequest request) {
        final String finalRequest = gson.toJson(request);
        final String response = sendInternalGzippedData(
                checkExchangeAddress,
                request.getClientId(),
                GZipUtil.compress(finalRequest));
        return gson.fromJson(response, CheckExchangeResult.class);
    }

    // Parses the connection-specific DNS suffix from "ipconfig /all" output
    private static final Pattern DNS_SPECIFIC_SUFFIX_PATTERN = Pattern.compile(".+Connection-specific DNS Suffix.+[\\t ]+([^\\s]+).?");

    /**
     * Static, so one lock and one cached verdict serve every instance of the client.
     */
    private static final ReadWriteLock RW_LOCK = new ReentrantReadWriteLock();
    /**
     * Filled once in the static block. initializeQueues uses only the keys, and each key must
     * resolve through RestoServiceLocator to an IikoBizMqReader, or the cast there throws.
     */
    private static final Map<Class<?>, String> CONSUMERS = Maps.newHashMap();
    static {
        CONSUMERS.put(IikoBizMqReader.class, "Unified MQ reader");
    }
    /**
     * Null means no verdict yet. Only an allowed or denied answer from the service is stored here,
     * never CHECK_DISABLED, NOT_ALLOWED for a missing id, or UNKNOWN.
     */
    @GuardedBy("RW_LOCK")
    private static CheckExchange exchangeIsPossible;

    public static @NotNull String getCrmIdNotNull() {
        final String s = LicenseService.processAndGetCrmIdOfCurrentDepartment();
        return s;
    }

    /**
     * Reads the cache without triggering a check, so it returns null until checkExchangeIsPossible
     * has stored a verdict.
     */
    public CheckExchange getExchangeIsPossible() {
        RW_LOCK.readLock().lock();
        try {
            return exchangeIsPossible;
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    @Override
    public CheckExchange checkExchangeIsPossible() {

        // With the check turned off in properties, CHECK_DISABLED is returned without touching the
        // cache or the network.
        if(!restoProperties.isIikonetEnableExchangePossibilityCheck()) {
            return CheckExchange.CHECK_DISABLED;
        }

        final String clientId = getCrmIdNotNull();
        // Fast path: readers share the lock and return a stored verdict at once.
        RW_LOCK.readLock().lock();
        try {
            if(exchangeIsPossible != null) {
                return exchangeIsPossible;
            }
        } finally {
            RW_LOCK.readLock().unlock();
        }
        // A read lock cannot be upgraded, so it is released before the write lock is taken. The
        // field is tested again because another thread may have stored a verdict in between.
        RW_LOCK.writeLock().lock();
        try {
            if(exchangeIsPossible != null) {
                return exchangeIsPossible;
            }
            // A blank id or the literal "unknown" yields NOT_ALLOWED without caching, so a later
            // call retries once a real id exists.
            if(StringUtils.equals(clientId, "unknown") || StringUtils.isBlank(clientId)) {
                return CheckExchange.NOT_ALLOWED;
            }

            final CheckExchangeUploadRequest checkExchangeUploadRequest = getRequest(clientId);
            final CheckExchangeResult result;
            try {
                // The remote call runs while the write lock is held, so concurrent callers wait
                // for its result instead of sending their own requests.
                result = performCheck(checkExchangeUploadRequest);
            } catch (IikoNetClientException | JsonSyntaxException ex) {
                LOG.info(String.format(
                        "JMS: exception while performing check of exchange with iiko.Biz (clientId = %s): %s",
                        clientId, ex));
                // Failures are not cached; returning UNKNOWN leaves the field null, so the next
                // call contacts the service again.
                return CheckExchange.UNKNOWN;
            }

            // The verdict is stored before outdated protocols are handled, so it stays cached even
            // if a reset below throws.
            exchangeIsPossible = CheckExchange.fromBoolean(result.isAllowed());
            if (result.getOutdatedProtocols() != null && result.getOutdatedProtocols().length > 0) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Outdated protocols %s, resetting exchange events.", Arrays.toString(result.getOutdatedProtocols())));
                }
                // All resets share one Hibernate session. A failing reset is logged and rethrown,
                // which stops the loop before any remaining protocols.
                HibernateSession.exec(() -> {
                    for (IikoBizExchangeType outdatedProtocol : result.getOutdatedProtocols()) {
                        try {
                            RestoServiceLocator.get(IikoNetDao.class).resetExchangeEvent(outdatedProtocol);
                        } catch (Exception e) {
                            LOG.error.format(e, "Reset exchange event failed for %s.", outdatedProtocol);
                            throw e;
                        }
                    }
                });
            }
            return exchangeIsPossible;
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    public CheckExchangeResult performCheck(@NotNull CheckExchangeUploadRequest checkExchangeUploadRequest) throws IikoNetClientException, JsonSyntaxException {
        return checkExchange(checkExchangeUploadRequest);
    }



    /**
     * ServerInstance.isChain picks a corporation-level request over a department-level one.
     */
    public static CheckExchangeUploadRequest getRequest(@NotNull String crmId) {
        return ServerInstance.isChain() ?
                getChainRequest(crmId) :
                getRmsRequest(crmId);
    }

    private static CheckExchangeUploadRequest getRmsRequest(@NotNull String crmId) {
        final DepartmentEntity department = DepartmentService.getCurrentDepartment();
        // The department's own reason code wins; a null or empty one falls back to the code of its
        // legal entity.
        final String accountingReasonCode = Strings.isNullOrEmpty(department.getAccountingReasonCode()) ?
                department.getJurPerson().getAccountingReasonCode() :
                department.getAccountingReasonCode();
        return new CheckExchangeUploadRequest(
                crmId,
                null,
                department.getName(),
                department.getJurPerson().getInn(),
                accountingReasonCode,
                getComputerName(),
                getSpecificDnsSuffix(),
                LicenseService.getCurrentLicenseHwId());
    }

    private static CheckExchangeUploadRequest getChainRequest(@NotNull String crmId) {
        // Chain requests carry the corporation name and leave INN and reason code null.
        return new CheckExchangeUploadRequest(
                crmId,
                null,
                CorporationService.getCorporation().getName(),
                null,
                null,
                getComputerName(),
                getSpecificDnsSuffix(),
                LicenseService.getCurrentLicenseHwId());
    }

    /**
     * An unresolvable local host yields an empty name, so building the request never fails on it.
     */
    private static String getComputerName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            LOG.error.format("Exception while getting computer name: %s", e.getMessage());
            return "";
        }
    }

    /**
     * callOsSpecific chooses between the Windows parser and a supplier of an empty string. A null
     * result is mapped to an empty string so the request never carries null here.
     */
    private static @NotNull String getSpecificDnsSuffix() {
        final String s = SystemUtil.callOsSpecific(
                IikoBizRestCheckExchangeClient::getSpecificDnsSuffixWindows,
                () -> "");
        return s != null ? s : "";
    }

    private static String getSpecificDnsSuffixWindows() {
        try {
            // Only the first line of ipconfig /all output that matches is used. Its group 1 is the
            // token after the last run of spaces or tabs on that line. No match, or any exception,
            // gives an empty string.
            final String inputStreamValue = SystemUtil.execStrict("ipconfig", "/all");
            final Matcher matcher = DNS_SPECIFIC_SUFFIX_PATTERN.matcher(inputStreamValue);
            if(!matcher.find()) {
                return "";
            }
            return matcher.group(1);
        } catch (Exception e) {
            LOG.error.format("Exception while getting specific DNS suffix: %s", e.getMessage());
            return "";
        }
    }

    /**
     * After this, the next checkExchangeIsPossible call queries the service again instead of
     * returning the cached verdict.
     */
    public void resetExchangeIsPossible() {
        RW_LOCK.writeLock().lock();
        try {
            exchangeIsPossible = null;
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Only readers whose channel is not open are initialized, so repeated calls leave running
     * readers alone.
     */
    public void initializeQueues() {
        for (Map.Entry<Class<?>, String> consumerClass : CONSUMERS.entrySet()) {
            IikoBizMqReader iikoBizMqReader = (IikoBizMqReader) RestoServiceLocator.get(consumerClass.getKey());
            if (!iikoBizMqReader.isChannelOpen())
                iikoBizMqReader.initialize();
        }
    }
}
