/*
 * Keeps the server's installed license and its per-module connection accounting in static state,
 * all guarded by one read-write lock. A license arrives as Base64 from the online licensing client
 * and is parsed. Its signature is checked against embedded trust anchors, then its hardware id,
 * edition, expiry and online-validity window. Only then does it become currentLicense and get
 * written into the licensing state file. Clients acquire and release connections per module:
 * counts live in restrictionsState and per-connection details in MAP_HOST_ACCESS, and both are
 * saved at once or later, as LicenseSaver's sync mode decides. initLicenseDataPath must run before
 * any file access, and loadLicensingState before getProductId or any licensing-state save.
 */
package resto.licensing;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.log4j.Level;
import org.javatuples.Triplet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.brand.out.BrandInfo;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.caller.RestoSessionAccessor;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.DepartmentService;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.core.SystemEnvironment;
import resto.customization.EditionManager;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.XMLConverter;
import resto.devices.Terminal;
import resto.devices.agent.Agent;
import resto.event.BackEvents;
import resto.front.CafeSetup;
import resto.licensing.hardware.HardwareIdHelper;
import resto.licensing.online.OnlineLicensingClient;
import resto.licensing.online.OnlineLicensingResponse;
import resto.licensing.online.OnlineLicensingStatus;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.monitoring.activity.ActivityManager;
import resto.monitoring.activity.RequestInfo;
import resto.replication.ServerInstance;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.NotAuthorized;
import resto.rpc.NotLicensed;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.VisibleForFront;
import resto.security.ssl.CertificateVerifier;
import resto.utils.Base64Encoder;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.Factory;
import resto.utils.RandomUtils;
import resto.utils.deadlock.DeadlockManager;
import resto.utils.log4j.RestoLogger;

/**
 * License service.
 * Checks the installed license, its modules and restrictions, and tracks license connections.
 */
@RemoteService(name = "licensing")
public class LicenseService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Serves two purposes: it is the inactivity period after which front-office style connections
     * are released, and getLicenseInfo adds it to the current time to build the validTill date
     * sent to terminals.
     */
    private static final Duration CONNECTION_EXPIRATION_PERIOD = Duration.ofDays(92);

    /**
     * The connection count given to a module when a version-3 license is converted and the module
     * has an expiry restriction but no MAX_CONNECTIONS restriction.
     */
    private static final int MAX_ALLOWED_CONNECTIONS_FOR_MODULE = 10000;

    /**
     * В случае инсталяции лицензии на машину, где нет интернета, лицензия может
     * содержать данные о еще не имеющем места быть дне обновления.
     * Данная константа позволяет использовать лицензию в течение данного периода за
     * день до даты генерации лицензии
     */
    private static final long LICENSE_USAGE_BEFORE_GENERATION_GRACE_PERIOD = DateUtils.MILLIS_PER_DAY;

    /**
     * Если дата следующей онлайн-проверки отстоит от текущего времени дальше этого периода,
     * проверка выполняется принудительно.
     */
    private static final long LICENSE_CHECK_TOO_FAR_IN_FUTURE_PERIOD = 2 * DateUtils.MILLIS_PER_DAY;

    /**
     * Если цепочка сертификатов подписи лицензии истекает раньше, чем через этот период,
     * в лог пишется предупреждение.
     */
    private static final Duration LICENSE_CERTIFICATE_EXPIRATION_WARNING_PERIOD = Duration.ofDays(30);

    private static final String LICENSE_FILE_EXT = "lic";
    /**
     * File names resolved under licenseDir by the getXxxFile helpers below; isAnyLicenseFileExist
     * looks only at the three state files here when choosing between the old and new data
     * directories.
     */
    private static final String RESTRICTIONS_STATE_FILE = "RestrictionsState.dat";
    private static final String HOSTACCESS_STATE_FILE = "HostAccess.dat";
    private static final String LICENSING_STATE_FILE = "LicensingState.dat";
    private static final String LICENSE_SIGNATURE_FILE = "LicenseSignature.txt";
    private static final String LICENSE_TEXT_FILE = "LicenseText.txt";

    /**
     * First trust anchor for license signatures, parsed by CertificateVerifier.parseCertificate on
     * every isLicenseSignatureValid call; the text ahead of the BEGIN marker is part of the string
     * handed to the parser.
     */
    private static final String LICENSE_TRUSTED_CERT =
            "Bag Attributes\n" +
            "    localKeyID: 01 00 00 00\n" +
            "subject=/CN=IIKO-ROOT-CA\n" +
            "issuer=/CN=IIKO-ROOT-CA\n" +
            "-----BEGIN CERTIFICATE-----\n" +
            "MIIFCzCCAvOgAwIBAgIQaC/yrDpxjKxCEYTElQpmNTANBgkqhkiG9w0BAQUFADAX\n" +
            "MRUwEwYDVQQDEwxJSUtPLVJPT1QtQ0EwIBcNMTUwNDE1MDczMzU3WhgPMjA3NTA0\n" +
            "MTUwNzQzNTZaMBcxFTATBgNVBAMTDElJS08tUk9PVC1DQTCCAiIwDQYJKoZIhvcN\n" +
            "AQEBBQADggIPADCCAgoCggIBAMIBaKlq1FhcsIAcHN1uyw8wkPPqUgjDWyCnqX0s\n" +
            "Fw3CI2kp/pAtM81wwY1aC9YVehz2uCoPMTHYE/Q5b8AGoE+Zi/usZ9tQXNz3hQrk\n" +
            "KKYt3F5uwy2dN7eHvm3tS/lNoZ+9WqO6BJjDtyPZyUgT//feunpmZ0wkmy+bwP8s\n" +
            "1HGPB+yiIo8CFNNJk/WYmCoK2n4O6b1uG4Rl7dJSsqBRZEKV+YGTamMCEPtGF3mZ\n" +
            "vH+AnLeliIjGD3u1fyw1IPS/sdKvVYm6k3c2CJXRKcSVQqTm7eJGdC3SZIh7atMG\n" +
            "wKIMmmXYfTRyh2bf5LFEk/r3+BOKiRiXS4YuibUnkQibrSiVaejP6SYhVm2CcmRj\n" +
            "jAEWvZqQl/9gF5V+pf4WNqGEA1R/t2wBcGaDwMbbFeReju6uFYXIp5dH1sKabVQa\n" +
            "K2IeZhMiv2NsLckyWso486JdCtcsvG2VT1qzXZN8wYUrlqgfu6NB0X1FBaajAWlj\n" +
            "Hixs7ZgYKLffyj00NivQXr400otBdVpYbrZ5SFv02ZnwjGaCPu82CW+uwCDImiT3\n" +
            "YIywXQFk65iuGJ/TySVhiKZClay94w7+KJZjz5aa4hUumNiKuOxXVuL/q4uJa49w\n" +
            "uDtofJKieUgYsoTEyDbQOsLUs15T48Y4jlDQcjzJe6k/vyBKJ/hnrwTDcHtQz3SO\n" +
            "x5oFAgMBAAGjUTBPMAsGA1UdDwQEAwIBhjAPBgNVHRMBAf8EBTADAQH/MB0GA1Ud\n" +
            "DgQWBBRrCAP8SWC+ba8PCOHvpF1eQHaS6jAQBgkrBgEEAYI3FQEEAwIBADANBgkq\n" +
            "hkiG9w0BAQUFAAOCAgEAT7RWH/3UQIt+URE0qd86YWHzZwb9rF8gLfGNSBdfFXqc\n" +
            "LLqT3Nl6zlIKal/pb0R4fkLKNdiFo51Rc87nS3KkOYwBdciBcFYcQYt3SSxRD4Ng\n" +
            "0L0061fVlCpqiEdqXeYIy7rUf1xG+FYxCg8bSFT8Z6OwshCq62e8MUs+lJkswBOZ\n" +
            "yQ8CfjsnC4pVdei/OUWrrtFNhOOFbnPpU9et2Iv2T1/t2ShDWanzvP9owWmM+ctC\n" +
            "AHLt1pAY+2aacCxdrupzLm2orFOhu6LecQyWMyqa2S851UtHiVv4RU64yAzKDJr+\n" +
            "rZWCr1bUL0B/EbKH9U3FspJlI1a+eh3B9PZW48s9jQUx8tSRvEV0t36z/BdyXJ7C\n" +
            "kBRMB2uuk7/wgXKL8eKlT9xDCe1r06jFFIg8nLZWZQoT2tZiTVHkKNZqGhmKXr6F\n" +
            "6oTYyvINJgDZspHMMGyD2g1+5UWcwVdgKNhDlQfPolKklJuvpjBnUaRNp7hYTffG\n" +
            "T9XM9XrCzsIavUsft0ZSWGoJHSH0N8domqHpxj3RQG0cK16wotzKNzGaF02+yWNC\n" +
            "KCANvNwhnSzrhJRr+tHxb3yeAOJ6hWld6Luu0MEXZyzDg8pQ5wJA8QdZEZnMzy/1\n" +
            "rR5QPkzEmv8PaOyreFOso8eoIQCvWg8u4g6oNxdVMFoja+FwHbH/EXdlNnfcoyQ=\n" +
            "-----END CERTIFICATE-----\n";

    /**
     * Second trust anchor, passed to the certificate path check together with the first; a signing
     * certificate is accepted if a path can be built to either of them.
     */
    private static final String LICENSE_TEST_TRUSTED_CERT =
        "-----BEGIN CERTIFICATE-----\n" +
                "MIID0TCCArmgAwIBAgIJAMu5jaa04d9fMA0GCSqGSIb3DQEBBQUAMH8xCzAJBgNV\n" +
                "BAYTAlJVMQ8wDQYDVQQIDAZNb3Njb3cxDzANBgNVBAcMBk1vc2NvdzENMAsGA1UE\n" +
                "CgwEaWlrbzEdMBsGA1UEAwwUdGVzdC1saWNlbnNlLXNpZ25pbmcxIDAeBgkqhkiG\n" +
                "9w0BCQEWEWxpY2Vuc2luZ0BpaWtvLnJ1MB4XDTA5MTIzMDIxMTgwNVoXDTE1MDQx\n" +
                "NTIxMTgwNVowfzELMAkGA1UEBhMCUlUxDzANBgNVBAgMBk1vc2NvdzEPMA0GA1UE\n" +
                "BwwGTW9zY293MQ0wCwYDVQQKDARpaWtvMR0wGwYDVQQDDBR0ZXN0LWxpY2Vuc2Ut\n" +
                "c2lnbmluZzEgMB4GCSqGSIb3DQEJARYRbGljZW5zaW5nQGlpa28ucnUwggEiMA0G\n" +
                "CSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQC9wsoJIKyYoB0tcPiUlwWd28mAT50b\n" +
                "gWGicvSGpMeOOgLEOQPJHZxAddOVWhpUUIj7zcIyShQgHv7sW8l61VIA6aq2WjPH\n" +
                "qiwSr1yHYATr/383SKpo4zXnmjBMTr06cuYcbw9fwRoiL84q6/mZtXRAnOHeuyOD\n" +
                "v7uQ0VW9oMJIgq2fjXuz8e0VH2654Xz6H3Sh8Vwxe2XBNYzQBiOjAp8Ghz6kVYRy\n" +
                "KS9Zuon8H10/2188s/XdOpW153gag+I9G+W95HPz40ca1SrKdrW59+UGege9Du+V\n" +
                "5tydz2wZPslt40S6yGBC8wcQvTTmhJCVtNtIKxnwppCuLVT1dQSpSSzPAgMBAAGj\n" +
                "UDBOMB0GA1UdDgQWBBRhCIfhHUz2nM5q54g6kpdGOEselTAfBgNVHSMEGDAWgBRh\n" +
                "CIfhHUz2nM5q54g6kpdGOEselTAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBBQUA\n" +
                "A4IBAQByF1MISEHwB2Td9Mx+xVJPwAyoHK+5e+O1NHovI1J5/rT3QNIgn5PcERBC\n" +
                "Z+HPREsn1mmSwTYtxIccn8o7kj5jJ218hK8aTtpCnYNDPYui5kMvx75EjACjDIlG\n" +
                "AsAdgBxZWJoH9zOyvtOvybcpnQCbVzIKVJ4oRfchpmLKvGfpl+wJTplkfyo9R7gc\n" +
                "iGURhtS8Ugd3DRlwgGqiBvhQa4gEuNaWkNFspffPHgRHaYezeR8HRMqb5aFIdeDE\n" +
                "OIOz0YtWp8RODED1VOTryxnJmgK36RaTf4HT3hnwZFU2ZUh1vfZFol/fVUw5+ASk\n" +
                "ZJPRY0wUpwdo399LC8n4V5jbod1c\n" +
                "-----END CERTIFICATE-----\n";

    /**
     * Зашитые в код промежуточные сертификаты, используемые вместе с сертификатами из лицензии.
     */
    private static final String[] LICENSE_INTERMEDIATE_CERTS = new String[]{
    };

    /**
     * Set by initLicenseDataPath; every file helper goes through getLicenseFolder, which throws a
     * NullPointerException with a message while this is null, so no state file can be read or
     * written before that call.
     */
    @Nullable private static File licenseDir = null;

    /**
     * Null means no license is installed; most public queries then return a neutral default such
     * as false, 0, null, an empty string or LicenseStatus.MISSED.
     */
    @GuardedBy("RW_LOCK")
    @Nullable private static License currentLicense = null;

    /**
     * Runtime values per module and restriction id: the number of held connections under
     * MAX_CONNECTIONS, the date an expiry was recorded under EXPIRE_DATE, and accumulated demo
     * revenue under MAX_REVENUE_FOR_DEMO. reinit and loadRestrictionsState replace the whole
     * object.
     */
    @GuardedBy("RW_LOCK")
    private static RestrictionsState restrictionsState = new RestrictionsState();

    /**
     * Pending-change time and last save failure for the restrictions state file; read by
     * shouldSkipSaveAttempt and getConnectionsInternal.
     */
    @GuardedBy("RW_LOCK")
    @NotNull private static final LicenseFileSaveData RESTRICTIONS_STATE_SAVE_DATA = new LicenseFileSaveData();

    /**
     * Persisted online licensing data: the installed license, the last service response, the
     * chosen hardware id and service URL, and the next check date. Its savingAllowed flag stays
     * false until loadLicensingState or reinit sets it, and saveLicensingState and getProductId
     * throw while it is false.
     */
    @GuardedBy("RW_LOCK")
    @NotNull private static LicensingState licensingState = new LicensingState();

    /**
     * Registration data read by applyIikoBizRegistrationIfNeeded; both that method and reinit
     * reset it to null. It is not guarded by RW_LOCK.
     */
    @Nullable private static IikoBizRegistrationInfo iikoBizRegistrationInfo = null;

    /**
     * Reentrant, so a thread holding the write lock may call any method here that takes either
     * lock. A thread holding only the read lock must not call a method that takes the write lock,
     * because ReentrantReadWriteLock does not upgrade a read lock to a write lock.
     */
    private static final ReentrantReadWriteLock RW_LOCK = DeadlockManager.INSTANCE.register("LicenseService.RW_LOCK", new ReentrantReadWriteLock());

    /**
     * Plain monitor used only around the one-second pauses in fetchAndInstallLicense and
     * installOrUpdateLicense, so callers that hit those pauses at the same time wait one after
     * another.
     */
    private static final Object INVALID_LICENSE_FOR_UPDATE_LOCK = new Object();

    /**
     * Computed once at class load. Its first element is the default product id. An empty list
     * makes loadLicenses, getProductId and getDefaultProductId throw, and makes
     * fetchLicenseForSerialNumber return an UNKNOWN response without a network call.
     */
    public static final List<String> HARDWARE_IDS = Collections.unmodifiableList(HardwareIdHelper.buildAvailableIdsList());

    /**
     * Only cancelled and cleared in reinit within this class; cancel(false) lets a run already in
     * progress finish.
     */
    @Nullable private static ScheduledFuture<?> cleanTask = null;

    /**
     * Connection id to host details. getConnectionsInternal and releaseConnections change this map
     * and the MAX_CONNECTIONS count in restrictionsState together, so the count per module tracks
     * the number of entries for that module.
     */
    @GuardedBy("RW_LOCK")
    private static final Map<Guid, HostAccessInfo> MAP_HOST_ACCESS = Maps.newHashMap();

    /**
     * Pending-change time and last save failure for the host access file, used the same way as
     * RESTRICTIONS_STATE_SAVE_DATA.
     */
    @GuardedBy("RW_LOCK")
    @NotNull private static final LicenseFileSaveData HOST_ACCESS_SAVE_DATA = new LicenseFileSaveData();

    /**
     * Set by saveDataOnShutdown and not cleared by reinit. Once it is set, getConnectionsInternal
     * answers new requests with EXCEEDED, and saveRestrictionsState ignores saves that would mark
     * the state dirty.
     */
    @GuardedBy("RW_LOCK")
    private static boolean isShuttingDown = false;

    /** Периоды неактивности соединений по модулям, после которых соединение освобождается */
    private static final Map<Integer, Duration> ACCESS_INACTIVE_PERIODS;
    static {
        // Front-office style modules keep an idle connection for 92 days, back-office style
        // clients for one minute, and the chain connector and integration for one day; any module
        // id not listed gets one hour through getInactivePeriodForModule.
        final ImmutableMap.Builder<Integer, Duration> builder = ImmutableMap.builder();
        builder.put(ModuleId.FRONT_OFFICE_FAST_FOOD.getValue(),         CONNECTION_EXPIRATION_PERIOD);
        builder.put(ModuleId.FRONT_OFFICE_TABLE_SERVICE.getValue(),     CONNECTION_EXPIRATION_PERIOD);
        builder.put(ModuleId.PBX_FRONT.getValue(),                      CONNECTION_EXPIRATION_PERIOD);
        builder.put(ModuleId.IIKO_CARD5_FRONT.getValue(),               CONNECTION_EXPIRATION_PERIOD);
        builder.put(ModuleId.IIKO_CARD_MOBILE.getValue(),               CONNECTION_EXPIRATION_PERIOD);
        builder.put(ModuleId.BACK_OFFICE.getValue(),                    Duration.ofMinutes(1));
        builder.put(ModuleId.PERSONNEL.getValue(),                      Duration.ofMinutes(1));
        builder.put(ModuleId.FINANCE.getValue(),                        Duration.ofMinutes(1));
        builder.put(ModuleId.CALL_CENTER.getValue(),                    Duration.ofMinutes(1));
        builder.put(ModuleId.PBX_CALL_CENTER.getValue(),                Duration.ofMinutes(1));
        builder.put(ModuleId.IIKO_CARD5_CALL_CENTER.getValue(),         Duration.ofMinutes(1));
        builder.put(ModuleId.CHAIN_OPERATION.getValue(),                Duration.ofMinutes(1));
        builder.put(ModuleId.RMS_CHAIN_CONNECTOR.getValue(),            Duration.ofDays(1));
        builder.put(ModuleId.INTEGRATION.getValue(),                    Duration.ofDays(1));
        ACCESS_INACTIVE_PERIODS = builder.build();
    }

    /**
     * Every load, save and parse asks this factory for a fresh accessor, so replacing it through
     * setLicenseInformationAccessorFactory changes how all state files and license data are read
     * and written.
     */
    private static Factory<ILicenseInformationAccessor> licenseInformationAccessorFactory = FileAccessor::new;

    static {
        // Runs after HARDWARE_IDS is initialised, because static initialisers run in textual order
        // and that field is declared above.
        logAvailableHardwareIds();
    }

    /**
     * Resets the license, licensing state and restrictions under the write lock and allows
     * licensing-state saves straight away. MAP_HOST_ACCESS, the save bookkeeping and
     * isShuttingDown are left as they are.
     */
    public static void reinit() {
        RW_LOCK.writeLock().lock();
        try {
            currentLicense = null;
            licensingState = new LicensingState();
            licensingState.setSavingAllowed(true);
            restrictionsState = new RestrictionsState();
        } finally {
            RW_LOCK.writeLock().unlock();
        }
        // These two fields are reset outside the lock; the task is cancelled without interrupting
        // a run that is already executing.
        iikoBizRegistrationInfo = null;
        if (cleanTask != null) {
            cleanTask.cancel(false);
        }
        cleanTask = null;
    }

    private static void logAvailableHardwareIds() {
        for (String hardwareId : HARDWARE_IDS) {
            LOG.info(String.format("Available hardware id = %s", hardwareId));
        }
    }

    /**
     * Same result as getCurrentLicenseId; a read lock is enough because only the current license
     * reference is read.
     */
    @Nullable
    public static Guid getLicenseId() {
        RW_LOCK.readLock().lock();
        try {
            return currentLicense == null ? null : currentLicense.getId();
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    public static void setLicenseInformationAccessorFactory(Factory<ILicenseInformationAccessor> licenseInformationAccessorFactory) {
        LicenseService.licenseInformationAccessorFactory = licenseInformationAccessorFactory;
    }

    /**
     * Example: BACK_OFFICE gives one minute, FRONT_OFFICE_FAST_FOOD gives 92 days, and REST_API,
     * which is not in the map, falls back to 60 minutes.
     */
    private static Duration getInactivePeriodForModule(Integer moduleId) {
        return ACCESS_INACTIVE_PERIODS.containsKey(moduleId)
            ? ACCESS_INACTIVE_PERIODS.get(moduleId)
            : Duration.ofHours(1);
    }

    /**
     * Throws NullPointerException with the given message until initLicenseDataPath has run.
     */
    private static File getLicenseFolder() {
        return Objects.requireNonNull(licenseDir, "License directory not set");
    }

    private static File getRestrictionsStateFile() {
        return new File(getLicenseFolder(), RESTRICTIONS_STATE_FILE);
    }

    private static File getHostAccessFile() {
        return new File(getLicenseFolder(), HOSTACCESS_STATE_FILE);
    }

    private static File getLicensingStateFile() {
        return new File(getLicenseFolder(), LICENSING_STATE_FILE);
    }

    private static File getLicenseSignatureFile() {
        return new File(getLicenseFolder(), LICENSE_SIGNATURE_FILE);
    }

    private static File getLicenseTextFile() {
        return new File(getLicenseFolder(), LICENSE_TEXT_FILE);
    }

    @NotNull
    @Op(dontSendEntityUpdates = true)
    @NotLicensed
    @NotTransacted
    @NotAuthorized
    public static LicensingState getLicensingState() {
        // The copy is taken under the read lock, so the caller gets a snapshot that later changes
        // to licensingState do not reach; what the copy leaves out is decided by
        // LicensingState.getFilteredStateCopy.
        final LicensingState filteredStateCopy;
        RW_LOCK.readLock().lock();
        try {
            filteredStateCopy = licensingState.getFilteredStateCopy();
        } finally {
            RW_LOCK.readLock().unlock();
        }
        return filteredStateCopy;
    }

    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    public static boolean getForceDeveloperSandboxModeInfo() {
        return RestoServiceLocator.get(RestoProperties.class).isForceDeveloperSandboxMode();
    }

    @Nullable
    public static String getIikoUserPasswordHash() {
        RW_LOCK.readLock().lock();
        try {
            return currentLicense == null ? null : currentLicense.getIikoUserPasswordHash();
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * The text file path is resolved before locking, so a missing licenseDir throws here. With no
     * license the text "null" is logged and written. A write failure is only logged, so callers
     * such as installOrUpdateLicenseInternal never fail because of it.
     */
    public static void logCurrentLicense(String message) {
        final File licenseTextFile = getLicenseTextFile();
        RW_LOCK.readLock().lock();
        try {
            LOG.info(String.format("%s%n%s", message, currentLicense));
            Files.write(String.valueOf(currentLicense), licenseTextFile, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.warn.format(e, "Cannot save current license to %s", licenseTextFile);
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Returns an empty string, not null, when no license is installed.
     */
    public static String getCurrentLicenseHwId() {
        RW_LOCK.readLock().lock();
        try {
            return currentLicense == null ? "" : currentLicense.getHwId();
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    private static boolean isValidForHwIds(@NotNull License license, Collection<String> hardwareIds) {
        // The demo shortcut asks isRestrictionPresent, which looks at the installed
        // currentLicense, not at the license parameter; for a demo installation every hardware id
        // is accepted.
        if (isRestrictionPresent(ModuleId.SERVER.getValue(), RestrictionId.DEMO)) {
            // Особый случай: демо лицензия применяется для любой машины
            return true;
        }

        // Case-insensitive; the license matches if its hwId equals any available id, e.g. license
        // "ABC" against available ["xyz", "abc"] is valid.
        final boolean valid = hardwareIds.stream().anyMatch(hardwareId -> license.getHwId().equalsIgnoreCase(hardwareId));
        if (valid) {
            return true;
        }

        LOG.warn.format("License is not valid for computer's hwIds. License hwId: %s", license.getHwId());

        return false;
    }

    private static boolean isPersistentModuleId(Integer moduleId) {
        // REST_API is the only transient module: a change that touches only its connections does
        // not mark the state files as changed, though sync-mode saves still run.
        return moduleId != ModuleId.REST_API.getValue();
    }

    public static boolean isDeveloperSandboxMode() {
        RW_LOCK.readLock().lock();
        try {
            // Any one of three conditions turns sandbox mode on: the forcing property, an
            // installed license whose hwId is "0" in any case, or a licensed
            // DEVELOPER_SANDBOX_MODE module. isModulePresent takes the read lock again, which is
            // allowed because the lock is reentrant.
            return RestoServiceLocator.get(RestoProperties.class).isForceDeveloperSandboxMode() ||
                    currentLicense != null && StringUtils.equalsIgnoreCase(currentLicense.getHwId(), "0") ||
                    isModulePresent(ModuleId.DEVELOPER_SANDBOX_MODE.getValue());
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Используется терминалами
     * @param clientLicenseHash хэш лицензии доступный клиенту
     * @param clientStateHash хэш состояния лицензии
     * @return null - если оба хэша не переданы, иначе данные по лицензии и/или состоянию
     */
    @Nullable
    public static LicenseInfoResult getLicenseInfo(@Nullable Integer clientLicenseHash, @Nullable Integer clientStateHash) {
        // The two hashes are handled independently: a caller may send only one of them and gets
        // data only for that part.
        if (clientLicenseHash == null && clientStateHash == null) {
            return null;
        }

        final LicenseInfoResult result = new LicenseInfoResult();
        RW_LOCK.readLock().lock();
        try {
            if (clientLicenseHash != null) {
                // A license hash of 0 tells the client that no license is installed.
                if (currentLicense == null) {
                    result.setLicenseHash(0);
                } else if (clientLicenseHash == currentLicense.getLicenseHash()) {
                    // Клиент уже имеет эту версию лицензии
                    result.setLicenseHash(currentLicense.getLicenseHash());
                } else {
                    result.setLicenseHash(currentLicense.getLicenseHash());
                    // The full license XML is sent only when the client's hash differs; a matching
                    // hash gets back just the hash, so unchanged clients receive no data.
                    final String licenseStr = XMLConverter.INSTANCE.getXml(currentLicense);
                    result.setLicenseData(licenseStr);
                }
            }

            if (clientStateHash != null) {
                // The restrictions state revision serves as the state hash; the state map is
                // serialised only when the client's revision differs.
                result.setStateHash(restrictionsState.getStateRevision());
                // Состояние дополнительных ограничений
                if (clientStateHash != restrictionsState.getStateRevision()) {
                    final String stateStr = XMLConverter.INSTANCE.getXml(restrictionsState.getStates());
                    result.setStateData(stateStr);
                }
            }
        } finally {
            RW_LOCK.readLock().unlock();
        }

        // Computed after the lock is released; the terminal may rely on this data for 92 days from
        // the moment of the answer.
        final LocalDateTime expireDate = LocalDateTime.now().plus(CONNECTION_EXPIRATION_PERIOD);
        result.setValidTill(DateUtils.toDate(expireDate));

        return result;
    }

    /**
     * Sums the connection counts of every CONNECTIONS_AND_EXPIRATIONS condition valid on the date,
     * e.g. conditions of 5 and 3 that are valid plus one of 10 that has ended give 8. No license
     * or no such restriction gives 0, so the module gets no connections. An old MAX_CONNECTIONS
     * restriction throws IllegalStateException.
     */
    @NotNull
    private static Integer getMaxAllowedConnections(Integer moduleId, LocalDateTime checkOnDate) {
        int allowedConnectionsCount;
        RW_LOCK.readLock().lock();
        try {
            if (currentLicense == null) {
                return 0;
            }

            if (currentLicense.isRestrictionPresent(moduleId, RestrictionId.MAX_CONNECTIONS)) {
                throw Exceptions.illegalState("Invalid license: RestrictionId.MAX_CONNECTIONS is obsolete." +
                        "Use RestrictionId.CONNECTIONS_AND_EXPIRATIONS instead.");
            }
            final Restriction restriction = currentLicense.getRestriction(moduleId, RestrictionId.CONNECTIONS_AND_EXPIRATIONS);
            if (restriction == null) {
                return 0;
            }
            allowedConnectionsCount = 0;
            final Iterable<ConnectionsAndExpirationsRestriction> caeList = ((ConnectionsAndExpirations) restriction.getThreshold()).getList();
            for (ConnectionsAndExpirationsRestriction cae : caeList) {
                if (cae.isValidForDate(checkOnDate)) {
                    allowedConnectionsCount += cae.getConnectionsCount();
                }
            }

        } finally {
            RW_LOCK.readLock().unlock();
        }
        return allowedConnectionsCount;
    }

    /**
     * Собирает тэги, разрешённые действующими на дату условиями ограничения модуля.
     * @return {@code null}, если допустим любой тэг (нет лицензии, нет ограничения
     * или у действующего условия тэги не указаны).
     */
    @Nullable
    private static Map<String, Map<String, String>> getAllowedTags(
                    @NotNull Integer moduleId, @NotNull LocalDateTime checkOnDate) {
        // Conditions not valid on the date are skipped. If none is valid the result is an empty
        // map, so isModuleTagAllowed rejects every non-null tag. Example: valid conditions tagged
        // {a} and {b} give {a, b}; if another valid condition has no tags the result is null and
        // any tag passes.
        RW_LOCK.readLock().lock();
        try {
            if (currentLicense == null) {
                return null;
            }
            final Restriction restriction = currentLicense.getRestriction(moduleId, RestrictionId.CONNECTIONS_AND_EXPIRATIONS);
            if (restriction == null) {
                // для модуля ограничение не найдено - можем возвращать любой тэг
                return null;
            }
            // TreeMap keeps the tags sorted; when two valid conditions carry the same tag, the
            // inner map of the later condition in list order wins through putAll.
            final Map<String, Map<String, String>> allowed = new TreeMap<>();
            final Iterable<ConnectionsAndExpirationsRestriction> caeList =
                ((ConnectionsAndExpirations) restriction.getThreshold()).getList();
            for (final ConnectionsAndExpirationsRestriction cae : caeList) {
                if (!cae.isValidForDate(checkOnDate)) {
                    continue;
                }
                if (cae.getTags() == null) {
                    // если у действительного условия ограничения тэг не указан, можем возвращать любой тэг
                    return null;
                }
                allowed.putAll(cae.getTags());
            }
            // все тэги которые позволяет лицензия, собраны
            return allowed;
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Проверяет, допускают ли условия ограничения модуля, действующие на дату, запрошенный тэг.
     */
    private static boolean isModuleTagAllowed(
            @NotNull Integer moduleId, @Nullable String tag, @NotNull LocalDateTime checkOnDate) {
        if (tag == null) {
            // Запрос без тэга допустим всегда
            return true;
        }
        final Map<String, Map<String, String>> allowed = getAllowedTags(moduleId, checkOnDate);
        if (allowed == null) {
            // ограничение не указано, можно пропускать любой тэг
            return true;
        }
        // Only the tag key is checked; the inner map stored under it is ignored here. Example:
        // allowed {"a"} and tag "b" give false, and getConnectionsInternal answers UNLICENSED.
        return allowed.containsKey(tag);
    }

    /**
     * Получение лицензионного соединения для модуля для использования в дальнейшем.
     * @param moduleId идентификатор модуля для которого запрашивается соединение
     * @return результат с идентификатором соединения, при помощи которого можно обновлять/освобождать
     * соединение, либо с описанием причины отказа
     */
    public static GetConnectionResult getConnection(Integer moduleId) {
        // The id comes from a secure random source so callers cannot predict other clients' ids;
        // the single request goes through the same all-or-nothing path as getConnections.
        final Guid connectionId = Guid.randomGuid(RandomUtils.NON_BLOCKING_SECURE_RANDOM);
        return getConnectionInternal(connectionId, moduleId);
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    @NotLicensed
    @Deprecated
    @IgnoreUsageCheck("Method usage isn't expected, kept just in case")
    public static GetConnectionResult getConnection(@Arg("connectionId") Guid connectionId, @Arg("moduleId") Integer moduleId) {
        // The caller supplies the id. Repeating an id already held for the same module is treated
        // as already acquired and comes back as a success, without a second count.
        LOG.warn.format("Deprecated LicenseService.connectionId(%s, %s) call", connectionId, moduleId);
        return getConnectionInternal(connectionId, moduleId);
    }

    /**
     * Получение лицензионных соединений для модулей для использования в дальнейшем.
     * Метод является атомарным при проверке ограничений и захвате соединений.
     * @param requests массив запросов для модулей
     * @return результат операции
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    @NotLicensed
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED, usedImplicitly = true)
    @ApiVisibleMethod
    public static @NotNull LicenseConnectionResponse getConnections(
            @Arg("connections") @NotNull List<LicenseConnectionRequest> requests) {
        // An empty list becomes an empty array, for which getConnectionsInternal throws
        // IllegalArgumentException.
        return getConnectionsInternal(LocalDateTime.now(), requests.toArray(new LicenseConnectionRequest[requests.size()]));
    }

    /**
     * Проверяет ограничения лицензии и захватывает соединения по всем запросам,
     * либо не захватывает ни одного.
     * @param checkOnDate дата, на которую проверяется количество разрешённых соединений
     */
    @NotNull
    public static LicenseConnectionResponse getConnectionsInternal(
            LocalDateTime checkOnDate, @NotNull LicenseConnectionRequest... requests) {
        // Rejected before locking; an empty batch would leave no module to report in the answers
        // below.
        if (requests.length == 0) {
            throw new IllegalArgumentException("Requests array is empty.");
        }

        // All checks and all updates run under one write lock, so two concurrent batches cannot
        // both pass the limit check on the same free slots.
        RW_LOCK.writeLock().lock();
        try {
            // With no license the answer names the first request's module, and the duplicate-id
            // check below is not reached.
            if (currentLicense == null) {
                LOG.warn.format("Can't get connection. License is not installed. Requests: %s",
                        Arrays.deepToString(requests));
                return new LicenseConnectionResponse(
                        LicenseConnectionResultType.UNLICENSED, requests[0].getModuleId());
            }
            // Проверяем, нет ли дубликатов connectionId
            final Optional<LicenseConnectionRequest[]> duplicatedRequests = Arrays
                    .stream(requests)
                    .collect(Collectors.groupingBy(LicenseConnectionRequest::getConnectionId))
                    .values()
                    .stream()
                    .filter(group -> group.size() > 1)
                    .map(group -> group.toArray(new LicenseConnectionRequest[group.size()]))
                    .findAny();

            // Two requests with the same connection id in one batch throw, even if they name
            // different modules.
            if (duplicatedRequests.isPresent()) {
                throw new IllegalArgumentException(String.format(
                        "Requests array contains duplicated connection ids: %s",
                        Arrays.deepToString(duplicatedRequests.get())));
            }
            // оставляем только запросы, соединения по которым ещё не получены для того же модуля
            final List<LicenseConnectionRequest> newRequests = Arrays
                    .stream(requests)
                    .filter(request -> Optional.ofNullable(MAP_HOST_ACCESS.get(request.getConnectionId()))
                            .map(existingConnection -> !existingConnection.getModuleId().equals(request.getModuleId()))
                            .orElse(true))
                    .collect(Collectors.toList());

            // Example: requests (c1, FRONT), (c2, FRONT), (c3, BACK) with c1 already held for
            // FRONT give {FRONT: [c2], BACK: [c3]}. An id held for a different module counts as
            // new for the requested one.
            final Map<Integer, List<Guid>> newConnectionsByModuleIds = newRequests
                    .stream()
                    .collect(Collectors
                            .groupingBy(LicenseConnectionRequest::getModuleId, Collectors
                                    .mapping(LicenseConnectionRequest::getConnectionId, Collectors.toList())));
            // Every request is already held for its module, so success is returned with no state
            // change and without checking earlier save failures.
            if (newConnectionsByModuleIds.isEmpty()) {
                // нет новых запросов на соединение
                return new LicenseConnectionResponse();
            }

            // A failure recorded by an earlier save is rethrown before anything is granted, so no
            // new connection is handed out while a state file cannot be written.
            if (HOST_ACCESS_SAVE_DATA.getLastSaveException() != null) {
                throw RestoException.rethrow(HOST_ACCESS_SAVE_DATA.getLastSaveException());
            }
            if (RESTRICTIONS_STATE_SAVE_DATA.getLastSaveException() != null) {
                throw RestoException.rethrow(RESTRICTIONS_STATE_SAVE_DATA.getLastSaveException());
            }
            // During shutdown the answer is EXCEEDED for one of the requested modules; which one
            // depends on HashMap iteration order.
            if (isShuttingDown) {
                LOG.warn.format("Server is shutting down. Can't get connections for modules %s",
                        newConnectionsByModuleIds.keySet());
                final Integer firstModuleId = newConnectionsByModuleIds.keySet().iterator().next();
                return new LicenseConnectionResponse(LicenseConnectionResultType.EXCEEDED, firstModuleId);
            }

            // Every module is checked before anything is acquired; when several are unlicensed,
            // findAny decides which one is reported.
            final Optional<Integer> unlicensedModuleId = newConnectionsByModuleIds
                    .keySet()
                    .stream()
                    .filter(moduleId -> !currentLicense.isModulePresent(moduleId))
                    .findAny();

            if (unlicensedModuleId.isPresent()) {
                LOG.warn.format("Can't get connection. Module not licensed: %s", unlicensedModuleId.get());
                return new LicenseConnectionResponse(LicenseConnectionResultType.UNLICENSED, unlicensedModuleId.get());
            }

            // isModuleExpired takes the write lock again, which is allowed because it is
            // reentrant, and may record an EXPIRE_DATE state and save it as a side effect of this
            // check.
            final Optional<Integer> expiredModuleId = newConnectionsByModuleIds
                    .keySet()
                    .stream()
                    .filter(moduleId -> isModuleExpired(moduleId))
                    .findAny();

            if (expiredModuleId.isPresent()) {
                LOG.warn.format("Can't get connection. Module expired: %s", expiredModuleId.get());
                return new LicenseConnectionResponse(LicenseConnectionResultType.EXPIRED, expiredModuleId.get());
            }

            // Example: limit 5 with 4 held rejects 2 new ones (6 > 5) but accepts 1 (5 = 5). The
            // limit is taken for checkOnDate, and a failing module stops the batch before any
            // counter changes.
            for (Map.Entry<Integer, List<Guid>> connectionsByModuleId : newConnectionsByModuleIds.entrySet()) {
                final int moduleId = connectionsByModuleId.getKey();
                final int newConnectionsCount = connectionsByModuleId.getValue().size();
                final int existingConnectionsCount = restrictionsState
                        .getStateSafe(moduleId, RestrictionId.MAX_CONNECTIONS, 0);
                final int maxConnectionsCount = getMaxAllowedConnections(moduleId, checkOnDate);
                if (existingConnectionsCount + newConnectionsCount > maxConnectionsCount) {
                    LOG.warn.format("Can't add %d new to %d existing connections for module %s. " +
                                    "Limit %d is exceeded",
                            newConnectionsCount, existingConnectionsCount,
                            formatSystemModuleId(moduleId), maxConnectionsCount);
                    LOG.warn(getActiveConnectionsAsString());
                    return new LicenseConnectionResponse(LicenseConnectionResultType.EXCEEDED, moduleId);
                }
            }
            // Tags are checked per request against conditions valid now, not on checkOnDate. This
            // check also runs before any state is touched, so a rejected tag leaves the batch
            // unacquired.
            for (final LicenseConnectionRequest newRequest : newRequests) {
                int moduleId = newRequest.getModuleId();
                String tag = newRequest.getTag();
                if (!isModuleTagAllowed(moduleId, tag, LocalDateTime.now())) {
                    LOG.warn.format("Can't get connection. Module %s is not licensed for '%s'",
                            formatSystemModuleId(newRequest.getModuleId()), tag);
                    LOG.warn(getActiveConnectionsAsString());
                    return new LicenseConnectionResponse(LicenseConnectionResultType.UNLICENSED, moduleId);
                }
            }

            // Without a current HTTP request, for example an internal call, the address is "local"
            // and the launcher id is null.
            final RequestInfo requestInfo = ActivityManager.getCurrentRequestInfo();
            final HttpServletRequest request = requestInfo == null ? null : requestInfo.getRequest();
            final String address = request == null ? "local" : request.getRemoteAddr();
            LocalDateTime now = LocalDateTime.now();

            final RestoSessionAccessor.TerminalMetaData terminal = request == null ? null : RestoSessionAccessor.TerminalMetaData.getTerminalMetaDataWithoutRestoring(request);
            final String launcherId = terminal != null ? terminal.getLauncherId() : null;
            final String userLogin = requestInfo != null ? requestInfo.getUserLoginOrCode() : null;
            // True only when the batch touches exactly one module and that module is REST_API; a
            // batch that mixes REST_API with other modules marks both files as changed.
            final boolean onlyTransientChanged = newConnectionsByModuleIds.size() == 1 &&
                    !isPersistentModuleId(newConnectionsByModuleIds.keySet().iterator().next());
            for (Map.Entry<Integer, List<Guid>> connectionsByModuleId : newConnectionsByModuleIds.entrySet()) {
                final int moduleId = connectionsByModuleId.getKey();
                final int newConnectionsCount = connectionsByModuleId.getValue().size();
                final int existingConnectionsCount = restrictionsState
                        .getStateSafe(moduleId, RestrictionId.MAX_CONNECTIONS, 0);

                final int totalConnectionsCount = existingConnectionsCount + newConnectionsCount;
                // Each module's count is raised by its new connections, e.g. 4 held plus 2 new
                // stores 6. All checks have passed, so no early return can leave counts and map
                // entries out of step.
                restrictionsState.putState(moduleId, RestrictionId.MAX_CONNECTIONS, totalConnectionsCount);

                if (!onlyTransientChanged) {
                    onRestrictionsStateChanged();
                }

                // Each new connection gets its own entry stamped with the same time, address,
                // launcher and user; the timestamp is what releaseConnectionsByTimeout measures
                // idleness from.
                for (Guid connectionId : connectionsByModuleId.getValue()) {
                    final HostAccessInfo accessInfo = new HostAccessInfo();
                    accessInfo.setModuleId(moduleId);
                    accessInfo.setLastAccess(now);
                    accessInfo.setIpAddress(address);
                    accessInfo.setLauncherId(launcherId);
                    accessInfo.setUserLogin(userLogin);
                    MAP_HOST_ACCESS.put(connectionId, accessInfo);

                    if (!onlyTransientChanged) {
                        onHostAccessChanged();
                    }

                    LOG.info(String.format("Connection %s has been acquired for module %s.",
                            connectionId, formatSystemModuleId(moduleId)));
                }
            }

            // In sync mode both files are written now and a write failure propagates after the
            // state has changed; otherwise the pending-change times set above let the background
            // saver write them later.
            saveHostAccessIfSync();
            saveRestrictionsStateIfSync();

            return new LicenseConnectionResponse();
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    @NotNull
    private static GetConnectionResult getConnectionInternal(@NotNull Guid connectionId, @NotNull Integer moduleId) {
        // No tag is sent, so the tag check always passes on this path.
        final LicenseConnectionRequest request = new LicenseConnectionRequest(connectionId, moduleId, null);
        final LicenseConnectionResponse result = getConnectionsInternal(LocalDateTime.now(), request);
        // Maps the batch result to the old result type; an unexpected type throws
        // IllegalStateException.
        switch (result.getType()) {
            case SUCCESS:
                return new GetConnectionResult(moduleId, connectionId);
            case UNLICENSED:
                return new GetConnectionResult("Can't get connection. Module not licensed: " + moduleId);
            case EXPIRED:
                return new GetConnectionResult("Can't get connection. Module expired: " + moduleId);
            case EXCEEDED:
                return new GetConnectionResult("Can't get connection. Limit is exceeded for module: " + moduleId);
            default:
                throw Exceptions.illegalState("Unknown result type %s", result.getType());
        }
    }

    /**
     * Проверяет, что соединение с переданным ID активно и получено для указанного модуля
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    @NotLicensed
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED, usedImplicitly = true)
    public static boolean isValidConnectionIdForModule(
            @Arg("connectionId") Guid connectionId,
            @Arg("moduleId") Integer moduleId) {
        RW_LOCK.readLock().lock();
        try {
            // An unknown id gives false; a known id must also have been acquired for exactly this
            // module.
            if (!MAP_HOST_ACCESS.containsKey(connectionId)) {
                return false;
            }
            final HostAccessInfo info = MAP_HOST_ACCESS.get(connectionId);
            return info.getModuleId().equals(moduleId);
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Удаляет соединение из списка активных и возвращает модуль, для которого оно было получено
     */
    @Nullable
    private static Integer getModuleForConnectionAndRemoveFromHostAccess(Guid connectionId) {
        RW_LOCK.writeLock().lock();
        try {
            if (!isShuttingDown && !MAP_HOST_ACCESS.containsKey(connectionId)) {
                return null;
            }

            final HostAccessInfo info = MAP_HOST_ACCESS.get(connectionId);
            MAP_HOST_ACCESS.remove(connectionId);
            if (isPersistentModuleId(info.getModuleId())) {
                onHostAccessChanged();
            }
            //всегда сохраняем настройки
            saveHostAccessIfSync();
            return info.getModuleId();
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    @NotLicensed
    @Deprecated
    @IgnoreUsageCheck("Method usage isn't expected, kept just in case")
    public static void releaseConnection(@Arg("connectionId") @NotNull Guid connectionId) {
        // Delegates to the batch release with a one-element list.
        LOG.warn.format("Deprecated LicenseService.releaseConnection(%s) call", connectionId);
        releaseConnections(Collections.singletonList(connectionId));
    }

    /**
     * Освобождаем лицензионное соединение активное для терминала
     * метод не гарантирует удаления всех, но все найденные будет освобождены
     * @param connectionIds коллекция для освобождения из числа активных
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    @NotLicensed
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED, usedImplicitly = true)
    @ApiVisibleMethod
    public static void releaseConnections(@Arg("connectionIds") @NotNull Collection<Guid> connectionIds) {
        // An empty collection throws; ids that are not held are ignored silently.
        if (connectionIds.isEmpty()) {
            throw new IllegalArgumentException("Connection ids array is empty.");
        }

        RW_LOCK.writeLock().lock();
        try {
            // Only ids present in the map are grouped, by the module they were acquired for, so an
            // unknown id can never lower a counter.
            final Map<Integer, List<Guid>> existingConnections = connectionIds
                    .stream()
                    .filter(id -> MAP_HOST_ACCESS.containsKey(id))
                    .collect(Collectors.groupingBy(id -> MAP_HOST_ACCESS.get(id).getModuleId()));

            if (existingConnections.isEmpty()) {
                return;
            }

            // Same rule as in getConnectionsInternal: only a batch confined to REST_API skips
            // marking the files as changed.
            final boolean onlyTransientChanged = existingConnections.size() == 1 &&
                    !isPersistentModuleId(existingConnections.keySet().iterator().next());

            for (Map.Entry<Integer, List<Guid>> entry : existingConnections.entrySet()) {
                final Integer moduleId = entry.getKey();
                final Integer existingConnectionsCount = restrictionsState
                        .getStateSafe(moduleId, RestrictionId.MAX_CONNECTIONS, 0);
                // The count is floored at zero, e.g. a count of 1 with 2 ids released stores 0,
                // not -1.
                Integer remainingConnectionsCount = existingConnectionsCount - entry.getValue().size();
                if (remainingConnectionsCount < 0) {
                    remainingConnectionsCount = 0;
                }

                restrictionsState.putState(moduleId, RestrictionId.MAX_CONNECTIONS, remainingConnectionsCount);
                if (!onlyTransientChanged) {
                    onRestrictionsStateChanged();
                }

                for (Guid connectionId : entry.getValue()) {
                    MAP_HOST_ACCESS.remove(connectionId);

                    if (!onlyTransientChanged) {
                        onHostAccessChanged();
                    }

                    // The allowed figure in the log is computed for the current time once per
                    // released connection.
                    LOG.info(String.format("Connection %s for module %s has been released. Current: %d, allowed: %d",
                            connectionId,
                            formatSystemModuleId(moduleId),
                            remainingConnectionsCount,
                            getMaxAllowedConnections(moduleId, LocalDateTime.now())));
                }
            }

            saveHostAccessIfSync();
            saveRestrictionsStateIfSync();
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * обновить у переданных активных соединений время и адрес
     */
    public static void updateLicenseConnections(@NotNull Iterable<Guid> obtainedConnectionsIds, @NotNull HttpServletRequest request, @Nullable String userLogin) {
        // The write lock guards the map entries changed below; the terminal metadata is read once
        // and applied to every listed connection.
        RW_LOCK.writeLock().lock();
        try {
            final RestoSessionAccessor.TerminalMetaData t = RestoSessionAccessor.TerminalMetaData.getTerminalMetaDataWithoutRestoring(request);

            for (Guid connectionId : obtainedConnectionsIds) {
                // Unknown ids are skipped; each known id refreshes its last-access time, marks the
                // file as changed and, in sync mode, triggers a save of its own.
                if (MAP_HOST_ACCESS.containsKey(connectionId)) {
                    final HostAccessInfo info = MAP_HOST_ACCESS.get(connectionId);
                    info.setIpAddress(t.getHostAddress());
                    info.setLastAccess(LocalDateTime.now());
                    info.setLauncherId(t.getLauncherId());
                    info.setUserLogin(userLogin);
                    onHostAccessChanged();
                    saveHostAccessIfSync();
                }
            }
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * получение данных по текущей установленной лицензии для определённого вида ограничений и модуля
     */
    public static int getRestrictionState(Integer moduleId, RestrictionId restrictionId) {
        // The allowed figure is always the current connection limit, whatever restrictionId is
        // passed. Example: limit 10 and a stored value of 3 give 7. The result goes negative when
        // more connections are held than the license allows, e.g. after a smaller license is
        // installed.
        RW_LOCK.readLock().lock();
        try {
            final Integer allowedConnections = getMaxAllowedConnections(moduleId, LocalDateTime.now());
            final Integer currentConnections = restrictionsState.getStateSafe(moduleId, restrictionId, 0);

            return allowedConnections - currentConnections;
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    @NotNull
    public static <T> T getRestrictionThresholdSafe(Integer moduleId, RestrictionId restrictionId, @NotNull T defaultValue) {
        // Returns the default when no license is installed; otherwise the license decides between
        // its threshold and the default.
        RW_LOCK.readLock().lock();
        final T result;
        try {
            result = currentLicense == null ? defaultValue :
                    currentLicense.getRestrictionThresholdSafe(moduleId, restrictionId, defaultValue);
        } finally {
            RW_LOCK.readLock().unlock();
        }
        return result;
    }

    public static void putRestrictionState(Integer moduleId, RestrictionId restrictionId, Object value) {
        RW_LOCK.writeLock().lock();
        try {
            // A new Object() is the fallback so an absent state never equals the incoming value
            // and is always stored.
            final Object prevValue = restrictionsState.getStateSafe(moduleId, restrictionId, new Object());

            // Storing a value equal to the current one does nothing and triggers no save.
            if (!prevValue.equals(value)) {
                restrictionsState.putState(moduleId, restrictionId, value);
                if (isPersistentModuleId(moduleId)) {
                    onRestrictionsStateChanged();
                }
                //всегда сохраняем настройки
                saveRestrictionsStateIfSync();
            }
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Проверяет истечение модуля с учётом restrictionsState'а
     * @return true - если истечение уже зафиксировано в состоянии или threshold раньше checkOnDate
     */
    private static boolean isModuleExpiredFromRestrictionsState(
            Integer moduleId, Date checkOnDate, Date threshold) {
        // Uses the write lock because the first expiry it detects is stored. Once EXPIRE_DATE is
        // recorded for a module, the module stays expired even if the clock is moved back or the
        // threshold lies in the future.
        RW_LOCK.writeLock().lock();
        try {
            if (restrictionsState.isStatePresentFor(moduleId, RestrictionId.EXPIRE_DATE)) {
                return true;
            }

            // A threshold on or after the check date means not expired; a null threshold sorts
            // last and so never expires. Example: threshold 10 Jan and check 11 Jan record 11 Jan
            // and return true.
            if (DateUtils.DATE_NULL_LAST_ORDERING.compare(threshold, checkOnDate) >= 0) {
                return false;
            }
            // Сохраняем флаг, что модуль истек:
            restrictionsState.putState(moduleId, RestrictionId.EXPIRE_DATE, checkOnDate);
            if (isPersistentModuleId(moduleId)) {
                onRestrictionsStateChanged();
            }
            //всегда сохраняем настройки
            saveRestrictionsStateIfSync();
        } finally {
            RW_LOCK.writeLock().unlock();
        }
        return true;
    }

    private static boolean isModuleExpiredByExpiredDateRestriction(License license, Integer moduleId,
            boolean checkStates, Date checkOnDate) {
        // The check date is the default threshold, so a module without EXPIRE_DATE compares equal
        // and is not expired.
        final Date threshold = license.getRestrictionThresholdSafe(moduleId, RestrictionId.EXPIRE_DATE, checkOnDate);
        return checkStates
                ? isModuleExpiredFromRestrictionsState(moduleId, checkOnDate, threshold)
                : DateUtils.DATE_NULL_LAST_ORDERING.compare(threshold, checkOnDate) < 0;
    }

    private static boolean isModuleExpiredByConnectionsAndExpirationsDateRestriction(License license, Integer moduleId,
            boolean checkStates, Date checkOnDate) {
        // Looks for the first condition whose end date is not yet past; the end date itself still
        // counts. Example: an end date of 31 Mar plus one day is 1 Apr, which is after a check on
        // 31 Mar, so the module is active; a check on 1 Apr finds it ended. A missing restriction
        // throws, so callers must check that it is present first.
        RW_LOCK.writeLock().lock();
        try {
            final Restriction r = license.getRestriction(moduleId, RestrictionId.CONNECTIONS_AND_EXPIRATIONS);
            if (r == null) {
                throw Exceptions.illegalState("Restriction 'CONNECTIONS_AND_EXPIRATIONS' must be present.");
            }
            final Iterable<ConnectionsAndExpirationsRestriction> caeList =
                ((ConnectionsAndExpirations) r.getThreshold()).getList();
            // ищем первое условие, период которого не закончился к дате проверки:
            ConnectionsAndExpirationsRestriction passedRestriction = null;
            final LocalDate checkOnLocalDate = DateUtils.toLocalDate(checkOnDate);
            for (ConnectionsAndExpirationsRestriction cae : caeList) {
                // дата окончания периода включается в период
                if (passedRestriction == null && cae.getToAsLocalDate().plusDays(1).isAfter(checkOnLocalDate)) {
                    passedRestriction = cae;
                }
            }

            // Without state checking nothing is read from or written to restrictionsState; the
            // answer depends only on the license and the date.
            if (!checkStates) {
                return passedRestriction == null;
            }

            // A recorded expiry wins over an active condition, so an expired module stays expired
            // even after the clock is turned back.
            if (restrictionsState.isStatePresentFor(moduleId, RestrictionId.EXPIRE_DATE)) {
                return true;
            }
            if (passedRestriction != null) {
                return false;
            }
            restrictionsState.putState(moduleId, RestrictionId.EXPIRE_DATE, checkOnDate);
            if (isPersistentModuleId(moduleId)) {
                onRestrictionsStateChanged();
            }
            //всегда сохраняем настройки
            saveRestrictionsStateIfSync();
            return true;
        } finally {
            RW_LOCK.writeLock().unlock();
        }

    }

    /**
     * Проверяет что модуль истек
     * @param checkStates использовать в том числе ограничения из restrictionsState'а
     * @param checkOnDate дата проверки
     * @return true - модуль истек
     */
    private static boolean isModuleExpiredInternal(
            @Nullable License license, Integer moduleId, boolean checkStates, Date checkOnDate) {
        // A module with neither date restriction never expires. When both are present only
        // EXPIRE_DATE is looked at.
        if (license == null) {
            return true;
        }

        if (!license.isModulePresent(moduleId)) {
            return true;
        }

        final boolean expireDateRestrictionPresent = license.isRestrictionPresent(moduleId, RestrictionId.EXPIRE_DATE);
        final boolean connectionsAndExpirationsRestrictionPresent =
            license.isRestrictionPresent(moduleId, RestrictionId.CONNECTIONS_AND_EXPIRATIONS);
        if (!expireDateRestrictionPresent && !connectionsAndExpirationsRestrictionPresent) {
            return false;
        }

        if (expireDateRestrictionPresent) {
            return isModuleExpiredByExpiredDateRestriction(license, moduleId, checkStates, checkOnDate);
        } else {  // connectionsAndExpirationsRestrictionPresent
            return isModuleExpiredByConnectionsAndExpirationsDateRestriction(license, moduleId, checkStates, checkOnDate);
        }
    }

    /**
     * Вычисление срока действия опирается также на сохраненную информацию
     * иначе можно перевести часы назад.
     */
    public static boolean isModuleExpired(@Arg("ModuleId") Integer moduleId) {
        // The write lock is needed because the check may record an expiry; the current license and
        // current time are used.
        RW_LOCK.writeLock().lock();
        try {
            return isModuleExpiredInternal(currentLicense, moduleId, true, new Date());
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Проверка наличия модуля. Использует *только* текущее состояние лицензии, ограничения и ошибки
     * как правило не проверяются
     */
    public static boolean isModulePresent(Integer moduleId) {
        RW_LOCK.readLock().lock();
        try {
            if (currentLicense == null) {
                return false;
            }

            return currentLicense.isModulePresent(moduleId);
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Проверка наличия тарифа.
     */
    public static boolean isTariffEnabled(@NotNull TariffId tariffId) {
        RW_LOCK.readLock().lock();
        try {
            if (currentLicense == null) {
                return false;
            }
            return currentLicense.isTariffEnabled(tariffId);
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Проверка возможности работы с региональной фичей.
     *
     * @param regionalFeatureId tag of RegionalModuleId
     * @return true if this regional feature is enabled
     */
    public static boolean isRegionalFeatureEnabled(@NotNull RegionalFeatureId regionalFeatureId) {
        // With no license the feature's own default decides whether it is enabled.
        RW_LOCK.readLock().lock();
        try {
            if (currentLicense == null) {
                return regionalFeatureId.isEnabledWhenModuleIsMissing();
            }

            return currentLicense.isRegionalFeatureEnabled(regionalFeatureId);
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Загрузка кэша ограничений из файла
     */
    public static void loadRestrictionsState() {
        // A missing or unparsable file gives an empty state. A state that loads with its dirty
        // flag set was not written by the clean shutdown save, so its counts and expiry records
        // are dropped.
        RW_LOCK.writeLock().lock();
        try {
            ILicenseInformationAccessor accessor = licenseInformationAccessorFactory.create();
            RestrictionsState savedState = accessor.tryParseFile(RestrictionsState.class, getRestrictionsStateFile());
            if (savedState == null) {
                restrictionsState = new RestrictionsState();
            } else {
                restrictionsState = savedState;
                // The dirty flag is written as true at load time (see below) and set back to false
                // only by the shutdown save, so it is still true after any run that did not reach
                // saveDataOnShutdown.
                if (restrictionsState.isDirty()) {
                    restrictionsState.clear();
                    LOG.warn("Restriction states cleared. Data was not saved during last shutdown.");
                }
            }
            // Outside sync mode the state is written at once with dirty set to true, so a crash
            // before the shutdown save leaves a file that the next load will clear.
            if (!LicenseSaver.isSaveSync()) {
                saveRestrictionsState(true, true);
            }
            LOG.info(restrictionsState.toString());
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * isShuttingDown is set first, so any later attempt to write a dirty state is ignored. Both
     * saves are forced, bypassing the save intervals, and a write failure propagates to the
     * caller.
     */
    public static void saveDataOnShutdown() {
        RW_LOCK.writeLock().lock();
        try {
            // After this, getConnectionsInternal refuses new connections.
            isShuttingDown = true;
            saveHostAccess(true);
            saveRestrictionsState(true, false);
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Marks the restrictions file as having unsaved changes; called for every change to persistent
     * modules.
     */
    private static void onRestrictionsStateChanged() {
        RW_LOCK.writeLock().lock();
        try {
            onSaveDataChangedImpl(RESTRICTIONS_STATE_SAVE_DATA);
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    private static void onHostAccessChanged() {
        RW_LOCK.writeLock().lock();
        try {
            onSaveDataChangedImpl(HOST_ACCESS_SAVE_DATA);
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Only the first unsaved change is timed, so the save interval counts from the oldest pending
     * change, e.g. changes at t = 0 s and t = 4 s with a 5 s interval are saved together at t = 5
     * s.
     */
    private static void onSaveDataChangedImpl(@NotNull LicenseFileSaveData saveData) {
        if (saveData.getLastUnsavedChangesNanoTime() == 0) {
            saveData.setLastUnsavedChangeNanoTime(System.nanoTime());
        }
    }

    /**
     * Сохранение кэша фактических подключений в файл
     */
    private static void saveHostAccessIfSync() {
        // In sync mode shouldSkipSaveAttempt never skips, so the file is written at once without
        // forcing.
        if (LicenseSaver.isSaveSync()) {
            saveHostAccess(false);
        }
    }

    private static void saveRestrictionsStateIfSync() {
        if (LicenseSaver.isSaveSync()) {
            saveRestrictionsState(false, false);
        }
    }

    /**
     * A failure is recorded before it is rethrown, so getConnectionsInternal refuses new
     * connections until a later save succeeds; success clears the pending-change time and the
     * recorded failure.
     */
    public static void saveHostAccess(boolean force) {
        RW_LOCK.writeLock().lock();
        try {
            if (shouldSkipSaveAttempt(force, HOST_ACCESS_SAVE_DATA)) {
                return;
            }

            try {
                LOG.info.format("Saving HostAccess");
                ILicenseInformationAccessor accessor = licenseInformationAccessorFactory.create();
                accessor.save(getHostAccessFile(), MAP_HOST_ACCESS);
            } catch (Exception e) {
                onSaveFailed(HOST_ACCESS_SAVE_DATA, e);
                throw e;
            }

            onSaveSuccessful(HOST_ACCESS_SAVE_DATA);
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     *  Сохранение кэша текущих ограничений в файл
     * @param isDirty признак, записываемый в состояние; если при загрузке он установлен,
     *                сохранённые ограничения сбрасываются
     */
    public static void saveRestrictionsState(boolean force, boolean isDirty) {
        RW_LOCK.writeLock().lock();
        try {
            // During shutdown a dirty save is dropped, so the clean state written by
            // saveDataOnShutdown cannot be overwritten with one that the next load would clear.
            if ((isShuttingDown && isDirty) || restrictionsState == null) {
                return;
            }

            if (shouldSkipSaveAttempt(force, RESTRICTIONS_STATE_SAVE_DATA)) {
                return;
            }

            try {
                LOG.info.format("Saving RestrictionsState. Dirty:%s", isDirty);

                ILicenseInformationAccessor accessor = licenseInformationAccessorFactory.create();
                // The flag is set on the in-memory object before writing, so the file holds the
                // same flag the state carries now.
                restrictionsState.setDirty(isDirty);
                accessor.save(getRestrictionsStateFile(), restrictionsState);
            } catch (Exception e) {
                onSaveFailed(RESTRICTIONS_STATE_SAVE_DATA, e);
                throw e;
            }

            onSaveSuccessful(RESTRICTIONS_STATE_SAVE_DATA);
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    private static void onSaveFailed(@NotNull LicenseFileSaveData saveData, @NotNull Exception e) {
        saveData.setLastSaveException(e);
        saveData.setLastSaveExceptionNanoTime(System.nanoTime());
    }

    private static void onSaveSuccessful(@NotNull LicenseFileSaveData saveData) {
        saveData.setLastUnsavedChangeNanoTime(0);
        saveData.setLastSaveExceptionNanoTime(0);
        saveData.setLastSaveException(null);
    }

    /**
     * Never skips when forced or in sync mode. Otherwise it skips when nothing is pending. After a
     * failure it waits the failure interval since the failure, else the save interval since the
     * first unsaved change. Example: a 5000 ms interval and a change 3 s ago skip; 6 s ago save.
     */
    private static boolean shouldSkipSaveAttempt(boolean force, LicenseFileSaveData saveData) {
        boolean result = false;
        if (!force && !LicenseSaver.isSaveSync()) {
            if (saveData.getLastUnsavedChangesNanoTime() == 0) {
                result = true;
            } else {
                final long now = System.nanoTime();
                final long elapsed;
                final int interval;
                // After a failure the retry interval runs from the time of the failure, not from
                // the first unsaved change.
                if (saveData.getLastSaveException() != null) {
                    elapsed = now - saveData.getLastSaveExceptionNanoTime();
                    interval = LicenseSaver.getSaveExceptionInterval();
                } else {
                    elapsed = now - saveData.getLastUnsavedChangesNanoTime();
                    interval = LicenseSaver.getSaveInterval();
                }
                result = DateUtils.convertNanosToMillis(elapsed) < interval;
            }
        }
        return result;
    }

    /**
     * The map is cleared first, so a missing or unparsable file leaves it empty; the return value
     * tells whether data was loaded.
     */
    public static boolean loadHostAccess() {
        // Загрузка кэша фактических подключений из файла
        RW_LOCK.writeLock().lock();
        try {
            MAP_HOST_ACCESS.clear();
            final ILicenseInformationAccessor accessor = licenseInformationAccessorFactory.create();

            //noinspection unchecked
            final Map<Guid, HostAccessInfo> tmpHostAccess = accessor.tryParseFile(Map.class, getHostAccessFile());
            final boolean hostAccessLoaded = tmpHostAccess != null;
            if (hostAccessLoaded) {
                MAP_HOST_ACCESS.putAll(tmpHostAccess);
            }
            LOG.info(getActiveConnectionsAsString());
            return hostAccessLoaded;
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Проверка, что все ключи загруженных соединений имеют тип Guid; в противном случае
     * соединения и состояние ограничений сбрасываются
     */
    public static void validateStateAndClearConnectionsIfFail() {
        // The loaded map is only cast to Map<Guid, HostAccessInfo>, so keys of another type can
        // reach it; this loop finds them at runtime.
        RW_LOCK.writeLock().lock();
        try {
            boolean needClear = false;
            for (Map.Entry<Guid, HostAccessInfo> entry : MAP_HOST_ACCESS.entrySet()) {
                //noinspection ConstantConditions
                if (!(entry.getKey() instanceof Guid)) {
                    needClear = true;
                    break;
                }
            }
            // Both the map and the restriction counts are cleared together, so the counts never
            // refer to connections that were dropped.
            if (needClear) {
                MAP_HOST_ACCESS.clear();
                onHostAccessChanged();
                saveHostAccessIfSync();
                restrictionsState.clear();
                onRestrictionsStateChanged();
                saveRestrictionsStateIfSync();
            }
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Проверка, что файл состояния лицензирования существует и доступен для чтения и записи
     */
    public static boolean isLicensingStateFileAccessible() {
        // Needs both read and write access; a file that exists but is read-only counts as not
        // accessible.
        File f = getLicensingStateFile();
        return f.exists() && f.canRead() && f.canWrite();
    }

    /**
     * Загрузка состояния лицензирования из LicensingState.dat.
     * Если файл недоступен или не разобран, используется текущее (пустое) состояние.
     * После загрузки сохранение состояния разрешается.
     */
    public static void loadLicensingState() {
        // An inaccessible or unparsable file leaves the current in-memory state in place.
        RW_LOCK.writeLock().lock();
        try {
            if (isLicensingStateFileAccessible()) {
                final ILicenseInformationAccessor accessor = licenseInformationAccessorFactory.create();
                LicensingState newLicensingState = accessor.tryParseFile(LicensingState.class,
                        getLicensingStateFile());
                if (newLicensingState == null) {
                    LOG.info("LicensingState.dat not loaded. Starting with empty state");
                } else {
                    licensingState = newLicensingState;
                    LOG.debug.format("Loaded LicensingState.dat: %s", licensingState);
                }
            } else {
                LOG.debug("LicensingState.dat is not accessible (is it first start?).");
            }

            // Сохранение разблокировано:
            licensingState.setSavingAllowed(true);

            LOG.info(String.format("Current hardware id = %s", getProductId()));
        } finally {
            // Set again in finally, so saving is allowed even if getProductId throws above.
            licensingState.setSavingAllowed(true);
            RW_LOCK.writeLock().unlock();
        }
    }

    private static void saveLicensingState() {
        RW_LOCK.writeLock().lock();
        try {
            // Guards against overwriting the file with an empty state before it has been loaded.
            if (!licensingState.isSavingAllowed()) {
                throw new IllegalStateException("Attempt to save LicensingState.dat before loading it");
            }

            final ILicenseInformationAccessor accessor = licenseInformationAccessorFactory.create();
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Licensing state: %s", licensingState));
            }
            // A write failure propagates to the caller; fetchAndInstallLicense records runtime
            // failures as the last saving exception.
            accessor.save(getLicensingStateFile(), licensingState);
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    @Nullable
    public static Exception getLastSaveLicensingStateException() {
        RW_LOCK.readLock().lock();
        try {
            return licensingState.getLastSavingException();
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    public static Collection<LicenseConnectionInfo> getActiveConnectionsInfo() {
        final List<LicenseConnectionInfo> result = Lists.newArrayList();
        RW_LOCK.readLock().lock();
        try {
            // Agent names by id, so a terminal's computer name can show its agent's name; this
            // reads all agents on every call.
            final Map<Guid, String> agentIdNameMap = RestoServiceLocator.get(EntityManager.class)
                    .getAllCopy(Agent.class)
                    .stream()
                    .collect(Collectors.toMap(Entity::getId, LocalizableNamePersistedEntity::getName));

            for (Map.Entry<Guid, HostAccessInfo> connectionEntry : MAP_HOST_ACCESS.entrySet()) {
                final HostAccessInfo info = connectionEntry.getValue();
                final Terminal terminal = Terminal.getByLauncherIdNullable(info.getLauncherId());

                // Prefers the agent's name and falls back to the terminal's own computer name. A
                // connection without a known terminal gets empty strings for its name and terminal
                // fields.
                final String computerName = terminal == null ? null : agentIdNameMap.getOrDefault(terminal.getAgentId(), terminal.getComputerName());
                result.add(new LicenseConnectionInfo(
                  info.getModuleId(),
                  ModuleId.fromValue(info.getModuleId()).toString(),
                  currentLicense != null && currentLicense.getModuleNames() != null
                    ? currentLicense.getModuleNames().get(info.getModuleId()) : "",
                  info.getLastAccess(),
                  info.getIpAddress(),
                  computerName == null ? "" : computerName,
                  terminal == null ? "" : String.valueOf(terminal.getId()),
                  terminal == null ? "" : terminal.getFriendlyName(),
                  info.getUserLogin() == null ? "" : info.getUserLogin()));
            }
            // Sorted under the lock, so the list is in display order when returned.
            result.sort(LicenseConnectionInfo.DISPLAY_COMPARATOR);
        } finally {
            RW_LOCK.readLock().unlock();
        }
        return result;
    }

    /**
     * Builds a log text from getActiveConnectionsInfo, which takes the read lock itself; callers
     * holding the write lock may use it.
     */
    public static String getActiveConnectionsAsString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Active connections:\r\n");
        final Collection<LicenseConnectionInfo> infos = getActiveConnectionsInfo();
        for (LicenseConnectionInfo info : infos) {
            sb.append(" Address: ").append(info.getHostAddress())
              .append(" TerminalId: ").append(info.getTerminalId())
              .append(" ModuleId: ").append(info.getModuleId())
              .append(" Last access: ").append(info.getLastAccess())
              .append("\r\n");
        }
        return sb.toString();
    }

    /**
     * Проверка наличия ограничения.
     * Использует *только* текущее состояние лицензии, ограничения и ошибки
     */
    public static boolean isRestrictionPresent(Integer moduleId, RestrictionId restrictionId) {
        RW_LOCK.readLock().lock();
        try {
            if (currentLicense == null) {
                return false;
            }
            return currentLicense.isRestrictionPresent(moduleId, restrictionId);
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Defaults to 1,000,000 when neither a license nor the threshold is present.
     */
    public static BigDecimal getServerModuleDemoMaxRevenue() {
        final Integer threshold =
                getRestrictionThresholdSafe(ModuleId.SERVER.getValue(), RestrictionId.MAX_REVENUE_FOR_DEMO, 1_000_000);
        return new BigDecimal(threshold);
    }

    /**
     * Defaults to 24 * 60 = 1440 minutes, one day.
     */
    public static Duration getServerModuleDemoCheckRevenuePeriod() {
        final Integer threshold =
                getRestrictionThresholdSafe(ModuleId.SERVER.getValue(), RestrictionId.CHECK_REVENUE_PERIOD_FOR_DEMO, 24 * 60);
        return Duration.ofMinutes(threshold);
    }

    /**
     * Signatures embedded in the license are tried first; without them the detached file is used.
     * With neither, the license is accepted only when isSignatureCheckMandatory returns false. On
     * success the earliest certificate expiry is stored on the license.
     */
    private static boolean isLicenseSignatureValid(@NotNull License license, Level signatureLogLevel) {
        final String licenseSignedFields = license.formatDataForSigning();
        if (LOG.isEnabledFor(signatureLogLevel)) {
            LOG.log(signatureLogLevel, String.format("Checking signature of license data: %s", licenseSignedFields));
        }

        final List<String> licenseSignatures;
        // Either null or an empty list counts as having no embedded signatures.
        if (CollectionUtils.isEmpty(license.getSignatures())) {
            String detachedSignatureData = tryLoadDetachedSignature();
            if (detachedSignatureData == null) {
                LOG.trace("Using non-signed license");
                return !isSignatureCheckMandatory();
            }

            licenseSignatures = Lists.newArrayList(detachedSignatureData);
        } else {
            licenseSignatures = license.getSignatures();
        }

        // Both anchors are parsed on every call; neither is taken from the license.
        final List<X509Certificate> trustedCerts = Lists.newArrayList(
            CertificateVerifier.parseCertificate(LICENSE_TRUSTED_CERT),
            CertificateVerifier.parseCertificate(LICENSE_TEST_TRUSTED_CERT));

        // Соединяем сертификаты из лицензии и hardcoded
        final List<String> licenseCertificates = Lists.newArrayList();
        if (license.getCertificates() != null) {
            licenseCertificates.addAll(license.getCertificates());
        }
        // Certificates shipped in the license come first, followed by the hardcoded intermediates;
        // the order only matters for the position shown in the log.
        licenseCertificates.addAll(Arrays.asList(LICENSE_INTERMEDIATE_CERTS));

        // Пытаемся поочерёдно разобрать каждый сертификат, пропуская сбойные
        List<X509Certificate> intermediateCerts = Lists.newArrayList();
        // A certificate that cannot be parsed is skipped, so one bad entry does not prevent
        // checking with the others.
        for (ListIterator<String> it = licenseCertificates.listIterator(); it.hasNext();) {
            String certificateString = it.next();
            try {
                X509Certificate certificate = CertificateVerifier.parseCertificate(certificateString);
                intermediateCerts.add(certificate);
            } catch (RestoException e) {
                if (LOG.isEnabledFor(signatureLogLevel)) {
                    // nextIndex after next() is the 1-based position of the failed entry, e.g. the
                    // second of three is reported as "certificate 2 (of 3)".
                    LOG.log(signatureLogLevel, String.format("Cannot use certificate %d (of %d%s) for signature check",
                            it.nextIndex(), licenseCertificates.size(), LICENSE_INTERMEDIATE_CERTS.length > 0
                                    ? String.format(" including %d hardcoded", LICENSE_INTERMEDIATE_CERTS.length) : ""),
                            e);
                }
            }
        }

        // Tries every certificate with every signature, first as SHA1withRSA, then as
        // SHA256withRSA. The first signature that verifies also needs a certificate path from its
        // certificate to a trust anchor, with all parsed certificates offered as intermediates; a
        // failed path check is caught below and the loop goes on.
        for (X509Certificate certificate : intermediateCerts) {
            for (String licenseSignature : licenseSignatures) {
                for (String signatureAlgorithmName : new String[] {"SHA1withRSA", "SHA256withRSA"}) {
                    try {
                        final byte[] signatureDecoded = Base64Encoder.base64StringToBytes(licenseSignature);
                        Signature signature = Signature.getInstance(signatureAlgorithmName);
                        signature.initVerify(certificate);
                        signature.update(licenseSignedFields.getBytes(StandardCharsets.UTF_8));
                        boolean signatureIsValid = signature.verify(signatureDecoded);
                        if (signatureIsValid) {
                            // A signature that verifies only counts once the path check returns;
                            // an exception thrown here is caught by the catch below and the next
                            // combination is tried.
                            final PKIXCertPathBuilderResult pkixResult = CertificateVerifier.verifyCertificate(
                                    certificate,
                                    trustedCerts,
                                    intermediateCerts
                            );

                            final Date notAfter = getCertificateExpirationDate(pkixResult.getCertPath(), signatureLogLevel);
                            license.setCertificateExpirationDate(notAfter);
                            return true;
                        } else if (LOG.isEnabledFor(signatureLogLevel)) {
                            LOG.log(signatureLogLevel, String.format("Signature is invalid when using algorithm %s and certificate {%s}: %s",
                                    signatureAlgorithmName,
                                    certificate.getSubjectDN(),
                                    StringUtils.abbreviate(licenseSignature, 20)));
                        }
                    } catch (Exception e) {
                        if (LOG.isEnabledFor(signatureLogLevel)) {
                            LOG.log(signatureLogLevel,
                                    String.format("Failed to check license signature using algorithm %s and certificate {%s} (signature is corrupted?): %s. Exception: %s",
                                            signatureAlgorithmName,
                                            certificate.getSubjectDN(),
                                            StringUtils.abbreviate(licenseSignature, 20), e)
                            );
                        }
                        if (LOG.isTraceEnabled()) {
                            LOG.trace(String.format("Failed to check license signature using algorithm %s and certificate {%s} (signature is corrupted?): %s",
                                    signatureAlgorithmName,
                                    certificate.getSubjectDN(),
                                    licenseSignature), e);
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns false when the current thread's stack holds a frame of a JUnit 3 TestCase or a
     * TestNG TestRunner. Only licenses without any signature depend on this result.
     */
    private static boolean isSignatureCheckMandatory() {
        final Set<String> testClassNames = Sets.newHashSet(
            "junit.framework.TestCase",
            "org.testng.TestRunner"
        );

        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (testClassNames.contains(element.getClassName())) {
                return false;
            }
        }

        return true;
    }

    @Nullable
    private static String tryLoadDetachedSignature() {
        // The whole file is used as one Base64 signature; any read failure, including a missing
        // file, returns null.
        try {
            return FileUtils.readFileToString(getLicenseSignatureFile());
        } catch (IOException e) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Failed to load detached license signature (" + LICENSE_SIGNATURE_FILE + ")", e);
            }

            return null;
        }
    }

    @Nullable
    private static Date getCertificateExpirationDate(@NotNull CertPath certPath, @NotNull Level signatureLogLevel) {
        // Finds the earliest expiry in the path; a path built by a PKIX builder leaves out the
        // trust anchor, so the anchor's own expiry is not included. An empty path returns null.
        Optional<Date> optionalMinNotAfter = certPath.getCertificates().stream()
                .map(c -> ((X509Certificate)c).getNotAfter())
                .min(Comparator.naturalOrder());

        if (optionalMinNotAfter.isPresent()) {
            Date minNotAfter = optionalMinNotAfter.get();
            // Example: expiry 10 days ahead gives 14,400 minutes, below the 43,200-minute
            // threshold of 30 days, so the chain is logged with each certificate's thumbprint.
            long diffMinutes = (minNotAfter.getTime() - System.currentTimeMillis()) / DateUtils.MILLIS_PER_MINUTE;

            if (diffMinutes < LICENSE_CERTIFICATE_EXPIRATION_WARNING_PERIOD.toMinutes() && LOG.isEnabledFor(signatureLogLevel)) {
                LOG.log(signatureLogLevel, String.format("License signature certificate chain expires in less than %d days at %tF %<tT:%n%s",
                        LICENSE_CERTIFICATE_EXPIRATION_WARNING_PERIOD.toDays(),
                        minNotAfter,
                        certPath.getCertificates().stream()
                            .map(LicenseService::formatCertificate)
                            .collect(Collectors.joining(System.lineSeparator())))
                );
            }

            return minNotAfter;
        }

        return null;
    }

    private static boolean isApplicableServerEdition(License license) {
        // Without an EDITION restriction on the server module the license fits any edition.
        if (!license.isRestrictionPresent(ModuleId.SERVER.getValue(), RestrictionId.EDITION)) {
            // ограничение по редакции отсутствует - лицензия подходит для любой редакции
            return true;
        }

        // The "default" fallback is never used, because presence was checked above; the comparison
        // ignores case.
        final String licenseEdition = license.getRestrictionThresholdSafe(ModuleId.SERVER.getValue(), RestrictionId.EDITION, "default");
        final String currentEdition = EditionManager.getInstance().getEdition();
        final boolean applicable = licenseEdition.equalsIgnoreCase(currentEdition);
        if (applicable) {
            return true;
        }
        LOG.warn.format("License is not valid for current server edition: %s. Licensed edition: %s", currentEdition, licenseEdition);
        return false;
    }

    private static void resolveDependencies(License license) {
        /*
            Если лицензии пришли с модулями, содержащими API,
            но без модуля REST_API, то устанавливаем REST_API с ограничением на 100000 коннектов
        */
        if (!license.isModulePresent(ModuleId.REST_API.getValue()) && (
            license.isModulePresent(ModuleId.API_EMPLOYEES.getValue()) ||
            license.isModulePresent(ModuleId.API_EVENTS.getValue())
        )) {
            final Map<Integer, Restriction> restrictions = Maps.newHashMap();
            LicenseService.setConnectionsAndExpirations(restrictions, null, null, 100_000, null);
            license.getRestrictionsByModule().put(ModuleId.REST_API.getValue(), restrictions);
        }
    }

    private static void setConnectionsAndExpirations(@NotNull Map<Integer, Restriction> moduleRestrictions, @Nullable Date from,
                                                     @Nullable Date to, int connections, @Nullable Map<String, Map<String, String>> tags) {
        final ImmutableList.Builder<ConnectionsAndExpirationsRestriction> builder = ImmutableList.builder();
        final ConnectionsAndExpirationsRestriction connectionsAndExpirationsRestriction =
                new ConnectionsAndExpirationsRestriction(DateUtils.copyDate(from), DateUtils.copyDate(to), connections, tags);
        builder.add(connectionsAndExpirationsRestriction);
        final Restriction restriction = new Restriction(
                RestrictionId.CONNECTIONS_AND_EXPIRATIONS.getValue(),
                new ConnectionsAndExpirations(builder.build()));
        moduleRestrictions.put(restriction.getId(), restriction);
    }

    /**
     * Если у модуля-источника есть ограничение CONNECTIONS_AND_EXPIRATIONS, то его первое условие
     * устанавливается как ограничение CONNECTIONS_AND_EXPIRATIONS модуля-приёмника
     */
    private static void copyConnectionsAndExpirations(License license, Integer source, ModuleId destination) {
        if (!license.isRestrictionPresent(source, RestrictionId.CONNECTIONS_AND_EXPIRATIONS)) {
            return;
        }
        final ConnectionsAndExpirationsRestriction sourceRestriction =
                ((ConnectionsAndExpirations) license.getRestriction(source, RestrictionId.CONNECTIONS_AND_EXPIRATIONS).getThreshold()).getList().get(0);

        final Map<Integer, Map<Integer, Restriction>> restrictionsByModule = license.getRestrictionsByModule();
        final Map<Integer, Restriction> moduleRestrictions;
        if (restrictionsByModule.containsKey(destination.getValue())) {
            moduleRestrictions = restrictionsByModule.get(destination.getValue());
        } else {
            moduleRestrictions = Maps.newHashMap();
            restrictionsByModule.put(destination.getValue(), moduleRestrictions);
        }
        setConnectionsAndExpirations(moduleRestrictions, sourceRestriction.getFrom(), sourceRestriction.getTo(),
                sourceRestriction.getConnectionsCount(), sourceRestriction.getTags());
    }

    private static License checkVersionAndConvertIfNeeded(@NotNull License license) {
        if (license.getVersion() == 3) {
            // Конвертация лицензии версии 3 в версию 4:
            // ограничения EXPIRE_DATE и MAX_CONNECTIONS модулей (кроме SERVER) заменяются
            // одним ограничением CONNECTIONS_AND_EXPIRATIONS;
            // ограничение BACK_OFFICE копируется в RMS_CHAIN_CONNECTOR, FINANCE, PERSONNEL и INTEGRATION
            for (Map.Entry<Integer, Map<Integer, Restriction>> moduleRestrictions : license.getRestrictionsByModule().entrySet()) {
                if (moduleRestrictions.getKey() == ModuleId.SERVER.getValue()) {
                    continue;
                }
                Map<Integer, Restriction> restrictions = moduleRestrictions.getValue();
                Restriction expireDateRestriction = null;
                if (restrictions.containsKey(RestrictionId.EXPIRE_DATE.getValue())) {
                    expireDateRestriction = restrictions.get(RestrictionId.EXPIRE_DATE.getValue());
                    restrictions.remove(RestrictionId.EXPIRE_DATE.getValue());
                }
                Restriction maxConnectionsRestriction = null;
                if (restrictions.containsKey(RestrictionId.MAX_CONNECTIONS.getValue())) {
                    maxConnectionsRestriction = restrictions.get(RestrictionId.MAX_CONNECTIONS.getValue());
                    restrictions.remove(RestrictionId.MAX_CONNECTIONS.getValue());
                }

                if (expireDateRestriction != null || maxConnectionsRestriction != null) {
                    setConnectionsAndExpirations(restrictions, null,
                            expireDateRestriction != null ? ((Date) expireDateRestriction.getThreshold()) : null,
                            maxConnectionsRestriction != null ? ((int) maxConnectionsRestriction.getThreshold()) : MAX_ALLOWED_CONNECTIONS_FOR_MODULE,
                            null);
                }
            }

            if (license.isRestrictionPresent(ModuleId.BACK_OFFICE.getValue(), RestrictionId.CONNECTIONS_AND_EXPIRATIONS)) {
                copyConnectionsAndExpirations(license, ModuleId.BACK_OFFICE.getValue(), ModuleId.RMS_CHAIN_CONNECTOR);
                copyConnectionsAndExpirations(license, ModuleId.BACK_OFFICE.getValue(), ModuleId.FINANCE);
                copyConnectionsAndExpirations(license, ModuleId.BACK_OFFICE.getValue(), ModuleId.PERSONNEL);
                copyConnectionsAndExpirations(license, ModuleId.BACK_OFFICE.getValue(), ModuleId.INTEGRATION);
            }
            license.setVersion(4);
        }
        return license;
    }

    /**
     * Must run before anything that reads or writes state files.
     */
    public static void initLicenseDataPath() {
        RW_LOCK.writeLock().lock();
        try {
            licenseDir = guessLicenseDataPath();
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Same directory gives new. Both holding state files require the licenses to match, then new.
     * Only old holding files gives old; only new gives new. Neither holding files creates the new
     * directory and uses it.
     */
    private static File guessLicenseDataPath() {
        RW_LOCK.writeLock().lock();
        try {
            final SystemEnvironment env = RestoServiceLocator.get(SystemEnvironment.class);
            final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
            final File newDir = env.getRestoHomeFile(properties.getLicenseDataNewPath());
            final File oldDir = env.getRestoHomeFile(properties.getLicenseDataOldPath());
            // Equal paths are used directly with no file checks.
            if (newDir.equals(oldDir)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Using license-data-new-path: %s", newDir));
                }
                return newDir;
            }

            final boolean oldDirContainFiles = isAnyLicenseFileExist(oldDir);
            final boolean newDirContainFiles = isAnyLicenseFileExist(newDir);

            // Throws a RestoException when the two state files hold different installed licenses,
            // so the server stops rather than picking one of them.
            if (oldDirContainFiles && newDirContainFiles) {
                assertSameIikoUid(new File(oldDir, LICENSING_STATE_FILE), new File(newDir, LICENSING_STATE_FILE));
                return newDir;
            } else if (oldDirContainFiles) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Using not empty license-data-old-path: %s", oldDir));
                }
                return oldDir;
            } else if (newDirContainFiles) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Using not empty license-data-new-path: %s", newDir));
                }
                return newDir;
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("No licenses found. Using license-data-new-path: %s", newDir));
                }
                // Creates the directory so later saves have a place to write.
                env.makeRestoHomeDir(newDir.getPath());
                return newDir;
            }
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Only the three state files count; a signature or license text file alone does not make a
     * directory non-empty.
     */
    private static boolean isAnyLicenseFileExist(File dir) {
        final String[] fileNames = {LICENSING_STATE_FILE, RESTRICTIONS_STATE_FILE, HOSTACCESS_STATE_FILE};
        for (String file : fileNames) {
            if (new File(dir, file).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the serial numbers of the licenses installed in the two files; an unparsable file
     * counts as having no license.
     */
    private static void assertSameIikoUid(File oldLicensingStateFile, File newLicensingStateFile) {
        final ILicenseInformationAccessor accessor = licenseInformationAccessorFactory.create();
        final LicensingState oldState = accessor.tryParseFile(LicensingState.class, oldLicensingStateFile);
        final LicensingState newState = accessor.tryParseFile(LicensingState.class, newLicensingStateFile);
        final boolean oldStateHaveLicense = oldState != null && oldState.getInstalledOnlineLicense() != null;
        final boolean newStateHaveLicense = newState != null && newState.getInstalledOnlineLicense() != null;
        // Example: old "A", new "A" is accepted; old "A", new "B" throws; old "A" with no license
        // in the new file throws; no license in the old file lets the new location be used.
        if (oldStateHaveLicense && newStateHaveLicense) {
            final String oldIikoUid = oldState.getInstalledOnlineLicense().getSerialNumber();
            final String newIikoUid = newState.getInstalledOnlineLicense().getSerialNumber();
            if (!Objects.equals(oldIikoUid, newIikoUid)) {
                throw RestoException.format("Old %s contains iikoUid '%s' which not matches new iikoUid '%s'." +
                                "%nPlease delete unneeded (presumably, old) file manually. " +
                                "You may need to contact support to get your license." +
                                "%nOld: %s" +
                                "%nNew: %s%n",
                        LICENSING_STATE_FILE, oldIikoUid, newIikoUid, oldLicensingStateFile, newLicensingStateFile);
            } else if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Two %s have licenses with same iikoUid. Assuming it is safe to use new location: %s",
                        LICENSING_STATE_FILE, newLicensingStateFile));
            }
        } else if (oldStateHaveLicense) {
            final String oldIikoUid = oldState.getInstalledOnlineLicense().getSerialNumber();
            throw RestoException.format("Old %s contains iikoUid '%s' but new %s is empty." +
                            "%nPlease delete unneeded (presumably, new) file manually. " +
                            "You may need to contact support to get your license." +
                            "%nOld: %s" +
                            "%nNew: %s%n",
                    LICENSING_STATE_FILE, oldIikoUid, LICENSING_STATE_FILE, oldLicensingStateFile, newLicensingStateFile);
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Ignoring old %s containing no license: %s", LICENSING_STATE_FILE, oldLicensingStateFile));
            }
        }
    }

    /**
     * Загрузка установленной лицензии из состояния лицензирования и проверка её подписи и состояния.
     */
    public static Triplet<LicenseStatus, License, Boolean> loadLicenses(@Nullable License previousLicense) {
        // Without hardware ids nothing can be validated, so it fails before touching state.
        if (HARDWARE_IDS.isEmpty()) {
            throw Exceptions.illegalArgument("No hardware id found");
        }
        RW_LOCK.writeLock().lock();
        try {
            boolean same;
            // loading
            currentLicense = licensingState.getInstalledOnlineLicense();

            // same compares the newly loaded license with the previous one by equals.
            same = Objects.equals(previousLicense, currentLicense);

            // checking null:
            if (currentLicense == null) {
                return Triplet.with(LicenseStatus.MISSED, null, same);
            }
            // Repeated loads of the same license log signature details at TRACE, so periodic
            // reloads do not flood the log; a changed license logs at INFO.
            final Level signatureLogLevel = same ? Level.TRACE : Level.INFO;

            // checking signature:
            if (!isLicenseSignatureValid(currentLicense, signatureLogLevel)) {
                if(!same) {
                    LOG.warn.format("Signature of loaded license is not valid");
                }
                return Triplet.with(LicenseStatus.NOT_VALID, currentLicense, same);
            }

            // проверяем валидность для текущего хоста без учёта сохранённого состояния ограничений
            final LicenseStatus status = getServerModuleState(currentLicense, false);

            // The status ignores saved restriction state, so a recorded expiry does not affect it.
            // currentLicense keeps the loaded license even when the status is not OK or the
            // signature is invalid.
            return Triplet.with(status, currentLicense, same);
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Переустановка текущей лицензии из последнего ответа сервиса лицензирования, если у неё нет подписи.
     */
    public static LicenseStatus reinstallLicenseIfSignatureIsMissing() {
        // If the installed license has no embedded signatures and the last service response still
        // holds license data, that data is installed again. The reinstall re-checks the signature
        // and returns its own status; otherwise the status is computed without restriction state.
        // The write lock is held across the reinstall, which re-enters it.
        RW_LOCK.writeLock().lock();
        try {
            // loading
            currentLicense = licensingState.getInstalledOnlineLicense();

            // Either null or an empty signature list counts as missing.
            if (currentLicense != null && CollectionUtils.isEmpty(currentLicense.getSignatures())) {
                String licenseDataBase64 = licensingState.getLastResponse().getLicense();
                if (licenseDataBase64 != null) {
                    LOG.info(String.format("Reinstalling current license to check its signature. Company: '%s', iikoUid: %s, crmId: %s.",
                           currentLicense.getCompanyName(), currentLicense.getSerialNumber(), currentLicense.getCrmOrganizationId()));
                    return installOrUpdateLicenseInternal(licenseDataBase64);
                } else {
                    LOG.warn.format("Missing signature for installed license due to previous licensing service response: %s(%d) '%s' ('%s')",
                            licensingState.getLastResponse().getStatus(), licensingState.getLastResponse().getStatusCode(),
                            LocalizationUtil.getEnumName(licensingState.getLastResponse().getStatus()),
                            licensingState.getLastResponse().getStatusMessage());
                }
            }

            return getServerModuleState(false);
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Only a license with a DEMO restriction on the server module can be locked.
     */
    public static boolean isServerModuleLockedByDemoRestriction() {
        RW_LOCK.readLock().lock();
        try {
            if (!isRestrictionPresent(ModuleId.SERVER.getValue(), RestrictionId.DEMO)) {
                return false;
            }
            final BigDecimal maxRevenueForDemo = getServerModuleDemoMaxRevenue();
            final BigDecimal currentValue = restrictionsState
                    .getStateSafe(ModuleId.SERVER.getValue(), RestrictionId.MAX_REVENUE_FOR_DEMO, BigDecimal.ZERO);
            // Locked only when revenue strictly exceeds the limit, e.g. 1,000,000 against a limit
            // of 1,000,000 is not locked, but 1,000,000.01 is.
            return currentValue.compareTo(maxRevenueForDemo) > 0;
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * @return статус лицензии для серверного модуля: отсутствие, недействительность для хоста или редакции,
     * истечение срока или {@link LicenseStatus#OK}
     */
    @NotNull
    private static LicenseStatus getServerModuleState(@Nullable License license, boolean checkState) {
        // Checks run in this order and the first failure decides: missing, hardware id, edition,
        // expiry, online window. An expiry check based on CONNECTIONS_AND_EXPIRATIONS takes the
        // write lock even without state checking, so no caller may hold only the read lock here.
        if (license == null) {
            return LicenseStatus.MISSED;
        }

        // checking hw id:
        if (!isValidForHwIds(license, HARDWARE_IDS)) {
            return LicenseStatus.NOT_VALID;
        }

        // checking edition:
        if (!isApplicableServerEdition(license)) {
            return LicenseStatus.NOT_VALID;
        }

        // checking expiration:
        if (isModuleExpiredInternal(license, ModuleId.SERVER.getValue(), checkState, new Date())) {
            LOG.warn.format("Server module expired.");
            return LicenseStatus.EXPIRED;
        }

        // checking for missed checks:
        if (isLicenseMissedOnlineCheck(license)) {
            return LicenseStatus.EXPIRED;
        }

        return LicenseStatus.OK;
    }

    /**
     * Проверка установленной на сервере лицензии.
     * Если подпись лицензии недействительна, пишется предупреждение.
     * @param checkState учитывать сохранённое состояние ограничений и запомнить полученный статус
     */
    public static LicenseStatus getServerModuleState(boolean checkState) {
        // An invalid signature is only logged here and does not change the status.
        final LicenseStatus status;
        RW_LOCK.writeLock().lock();
        try {
            if (currentLicense == null) {
                status = LicenseStatus.MISSED;
            } else {
                // Logged at TRACE detail level because this path runs repeatedly for an already
                // installed license.
                if (!isLicenseSignatureValid(currentLicense, Level.TRACE)) {
                    LOG.warn.format("Signature of current license is not valid. Caution: the server will refuse to start until a successful online license check takes place!");
                }
                status = getServerModuleState(currentLicense, checkState);
            }
            // Only a state-aware check is cached as the installed license status, which
            // getActualLicenseStatus then returns.
            if (checkState) {
                licensingState.setInstalledLicenseStatus(status);
            }
        } finally {
            RW_LOCK.writeLock().unlock();
        }

        return status;
    }

    @NotNull
    public static LicenseStatus getActualLicenseStatus() {
        // The read lock is released before computing, because getServerModuleState takes the write
        // lock and a read lock cannot be upgraded.
        RW_LOCK.readLock().lock();
        try {
            if (licensingState.getInstalledLicenseStatus() != null) {
                return licensingState.getInstalledLicenseStatus();
            }
        } finally {
            RW_LOCK.readLock().unlock();
        }

        // Runs a state-aware check, which also caches its result for the next call.
        return getServerModuleState(true);
    }

    private static void fireLicensePosted(LicenseStatus licenseStatus) {
        final boolean success = licenseStatus == LicenseStatus.OK;
        RestoServiceLocator.get(RestoExecutor.class).execLater(() -> BackEvents.fireLicensePosted(success));
    }

    /**
     * Для лицензии с серийным номером возвращает true, если текущая дата
     * вне периода её онлайн-действия
     */
    private static boolean isLicenseMissedOnlineCheck(@Nullable License license) {
        // A license without a serial number never misses an online check.
        RW_LOCK.readLock().lock();
        try {
            if (license == null || license.getSerialNumber() == null) {
                // лицензия отсутствует или не требует онлайн-проверки
                return false;
            }
            // Accepted if now lies in the window from generation to the online expiry, per
            // DateUtils.isBetweenIncludingLower.
            final Date now = new Date();
            final Date generated = license.getGenerated();
            final Date expiration = getLicenseOnlineExpirationDate(license);
            if (DateUtils.isBetweenIncludingLower(now, generated, expiration)) {
                return false;
            }
            // The lower bound moves one day earlier. Example: generated 10 Mar 12:00 and now 9 Mar
            // 18:00 fall outside the first window but inside one starting 9 Mar 12:00, so the
            // license is accepted.
            final Date generatedGrace = new Date(generated.getTime() - LICENSE_USAGE_BEFORE_GENERATION_GRACE_PERIOD);
            if (DateUtils.isBetweenIncludingLower(now, generatedGrace, expiration)) {
                // допускаем использование незадолго до даты генерации лицензии
                return false;
            }
            LOG.warn.format("Online license expired: current date %tF is not in interval %tF..%tF", now, generated, expiration);
            return true;
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Дата окончания онлайн-действия установленной лицензии
     */
    @NotNull
    public static Date getInstalledLicenseOnlineExpirationDate() {
        // Computed under the read lock; getLicenseOnlineExpirationDate re-enters it.
        RW_LOCK.readLock().lock();
        try {
            return getLicenseOnlineExpirationDate(currentLicense);
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Дата окончания онлайн-действия лицензии.
     * Для отсутствующей лицензии - сегодняшняя дата.
     * Для установленной лицензии учитывается также дата окончания из онлайн-состояния.
     */
    @NotNull
    private static Date getLicenseOnlineExpirationDate(@Nullable License license) {
        // With no license the online expiry is today at the start of the day.
        RW_LOCK.readLock().lock();
        try {
            final Date today = DateUtils.toDate(LocalDate.now());
            if (license == null) {
                return today;
            }
            // Reference identity decides whether this is the installed license; an equal but
            // different object takes the branch for not yet installed licenses.
            if (license == currentLicense) {
                final Date stateExpiration = licensingState.getOnlineState().getExpirationDate();
                // Both dates are needed; if either is missing the installed license counts as
                // valid online only until today.
                if (stateExpiration == null || license.getExpiration() == null) {
                    return today;
                }
                return Ordering.natural().nullsLast().min(stateExpiration, license.getExpiration(), DateUtils.MAX_DATE);
            }
            // для полученной но еще неустановленной лицензии, используем просто срок
            return Ordering.natural().nullsLast().min(license.getExpiration(), DateUtils.MAX_DATE);
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }


    /**
     * Дата истечения действия сертификата лицензии, либо {@link DateUtils#MAX_DATE}
     */
    @NotNull
    public static Date getInstalledLicenseCertificateExpirationDate() {
        // No license or no recorded certificate expiry both give MAX_DATE.
        RW_LOCK.readLock().lock();
        try {
            Date expirationDate = currentLicense == null ? null : currentLicense.getCertificateExpirationDate();
            return expirationDate == null ? DateUtils.MAX_DATE : expirationDate;
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Онлайн-проверка лицензии по серийному номеру установленной лицензии
     * либо по серийному номеру по умолчанию из настроек.
     * Запрос выполняется принудительно, при наступлении даты следующей проверки
     * или если эта дата слишком далеко в будущем.
     * <br>
     * По сути эта обёртка для {@link #fetchAndInstallLicense(String)}
     */
    @NotNull
    public static OnlineLicensingResponse checkLicenseOnline(boolean force) {
        // A forced check logs at WARN, a routine one at TRACE.
        final Level level = force ? Level.WARN : Level.TRACE;
        final String serialNumber;
        final String defaultSerialNumber = RestoServiceLocator.get(RestoProperties.class).getLicenseDefaultIikoUid();
        final Date nextCheckDate;
        RW_LOCK.readLock().lock();
        try {
            // The installed license's serial number wins; the default serial from settings is used
            // only when no license or no serial number is present.
            if (currentLicense != null && currentLicense.getSerialNumber() != null) {
                serialNumber = currentLicense.getSerialNumber();
                nextCheckDate = licensingState.getOnlineState().getNextCheckDate();
                LOG.log(level, String.format("Using stored iikoUid: %s", serialNumber));
            } else {
                if (currentLicense == null)  {
                    LOG.log(level, "License not installed");
                } else {
                    LOG.log(level, "Current license have no iikoUid");
                }
                if (!StringUtils.isBlank(defaultSerialNumber)) {
                    LOG.log(level, String.format("Using provided default iikoUid: %s", defaultSerialNumber));
                    serialNumber = defaultSerialNumber;
                    // MIN_DATE lies in the past, so a check for the default serial is always due.
                    nextCheckDate = DateUtils.MIN_DATE;
                } else {
                    LOG.log(level, "Cannot check license online");
                    return OnlineLicensingResponse.RESPONSE_OK;
                }
            }
        } finally {
            RW_LOCK.readLock().unlock();
        }
        // Runs after the read lock is released, so the network call in fetchAndInstallLicense
        // never runs under the lock.
        final Date now = new Date();
        final Date tooFarInFuture = new Date(now.getTime() + LICENSE_CHECK_TOO_FAR_IN_FUTURE_PERIOD);
        // A check runs when forced, when the next check date has passed, or when it lies more than
        // two days ahead. A null date sorts first and counts as due. Example: now 1 Mar 10:00 with
        // the next check on 5 Mar is later than 3 Mar 10:00, so the check is forced.
        if (force) {
            LOG.log(level, "Online license check forced");
            fetchAndInstallLicense(serialNumber);
        } else if (Ordering.natural().nullsFirst().compare(nextCheckDate, now) < 0) {
            LOG.log(level, String.format("It is time for online license check: %tF %<tT", nextCheckDate));
            fetchAndInstallLicense(serialNumber);
        } else if (Ordering.natural().nullsFirst().compare(nextCheckDate, tooFarInFuture) > 0) {
            LOG.warn.format("Online license check forced: timestamp too far in future: %tF %<tT", nextCheckDate);
            fetchAndInstallLicense(serialNumber);
        }
        // Returns a copy of the last stored response, whether or not a check ran just now.
        RW_LOCK.readLock().lock();
        try {
            return new OnlineLicensingResponse(licensingState.getLastResponse());
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Получение лицензии по серийному номеру у сервиса лицензирования и её установка.
     * Если в настройках принудительно задан серийный номер по умолчанию, другой номер не запрашивается.
     * <br>
     * По сути это обёртка для {@link #fetchLicenseForSerialNumber(String)}
     */
    @Op(dontSendEntityUpdates = true)
    @NotLicensed
    @NotTransacted
    @NotAuthorized
    @NotNull
    public static LicensingState fetchAndInstallLicense(@Arg("serialNumber") @NotNull String serialNumber) {
        // With the forcing setting on and a non-empty default serial, any other serial is refused
        // without a network call. The state is marked NOT_VALID, the next check is scheduled as
        // after a failure, and the state is saved.
        if (RestoServiceLocator.get(RestoProperties.class).isLicenseDefaultIikoUidFetchForced()) {
            String propertyLicenseDefaultIikoUid = RestoServiceLocator.get(RestoProperties.class).getLicenseDefaultIikoUid();
            if (!propertyLicenseDefaultIikoUid.isEmpty() && !serialNumber.equals(propertyLicenseDefaultIikoUid)) {
                LOG.warn.format("Fetching license other than license-default-iikouid=%s while license-default-iikouid-fetch-forced=true is not allowed", propertyLicenseDefaultIikoUid);
                RW_LOCK.writeLock().lock();
                try {
                    licensingState.setLicenseStatus(LicenseStatus.NOT_VALID);
                    licensingState.getOnlineState().computeNextCheckDate(false);
                    saveLicensingState();
                    return getLicensingState(); // enforced wrong default
                } finally {
                    RW_LOCK.writeLock().unlock();
                }
            }
        }

        // Called without holding the lock, as fetchLicenseForSerialNumber requires.
        OnlineLicensingResponse response = fetchLicenseForSerialNumber(serialNumber);
        final LicensingState result;
        RW_LOCK.writeLock().lock();
        try {
            // Saved before installing, so the chosen service URL and last response stored by the
            // fetch persist even if installation fails.
            saveLicensingState();
            LicenseStatus licenseStatus = LicenseStatus.MISSED;
            if (response.getStatus() == OnlineLicensingStatus.OK) {
                // Anything but an OK response leaves the status at MISSED and installs nothing.
                licenseStatus = installOrUpdateLicenseInternal(response.getLicense());
            }
            licensingState.setLicenseStatus(licenseStatus);
            // The next check date is scheduled with the outcome of this attempt; the online state
            // decides the actual interval.
            licensingState.getOnlineState().computeNextCheckDate(licenseStatus == LicenseStatus.OK);
            saveLicensingState();
            result = getLicensingState();
            // The caller gets the whole response, whose request token was already cleared by the
            // fetch.
            result.setLastResponse(response);
        } catch (RuntimeException e) {
            // Any runtime failure while saving or installing schedules the next check as a
            // failure, is kept as the last saving exception, and is rethrown.
            licensingState.getOnlineState().computeNextCheckDate(false);
            licensingState.setLastSavingException(e);
            throw e;
        } finally {
            RW_LOCK.writeLock().unlock();
        }
        // пауза после неуспешного ответа сервиса
        if (result.getLastResponse().getStatus() != OnlineLicensingStatus.OK) {
            synchronized (INVALID_LICENSE_FOR_UPDATE_LOCK) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    throw RestoException.rethrow(e);
                }
            }
        }
        return result;
    }

    /**
     * Получение файла лицензии у сервиса лицензирования без его установки.
     * При временной ошибке предыдущего запроса используется следующий адрес сервиса из списка.
     *
     * @param serialNumber серийный номер лицензии
     */
    @NotTransacted
    @NotNull
    public static OnlineLicensingResponse fetchLicenseForSerialNumber(@Arg("serialNumber") @NotNull String serialNumber) {
        // The write lock is held only while the hardware id, previous status, previous response
        // and service URL are collected, and again while the response is stored; the network call
        // runs between the two.
        if (HARDWARE_IDS.isEmpty()) {
            LOG.warn.format("Hardware id is not found. Cannot ask for license on-line");
            return new OnlineLicensingResponse(OnlineLicensingStatus.UNKNOWN, null);
        }

        final String hardwareId;
        final LicenseStatus previousLicenseStatus;
        final OnlineLicensingResponse previousResponse;
        final String requestToken;
        final String currentServiceUrl;
        RW_LOCK.writeLock().lock();
        try {
            // May store a newly chosen hardware id, which is why the write lock is taken rather
            // than the read lock.
            hardwareId = getProductId();
            previousLicenseStatus = getServerModuleState(false);
            previousResponse = licensingState.getLastResponse();
            requestToken = previousResponse.getRequestToken();

            // Фиксируем URL сервера лицензирования, к которому будем сейчас ходить:
            List<String> serviceUrls = RestoServiceLocator.get(RestoProperties.class).getLicenseServiceUrl();
            String previousServiceUrl = licensingState.getOnlineState().getChosenServiceUrl();
            // при временной ошибке переходим к следующему адресу из списка, иначе берём первый
            if (previousServiceUrl != null && previousResponse.getStatus().isTemporary()) {
                // Example with URLs [A, B, C]: a temporary failure at B moves to C, at C wraps to
                // A because (2 + 1) % 3 = 0, and a URL no longer in the list restarts at A. No
                // previous URL or a permanent status also uses A.
                int previousIndex = serviceUrls.indexOf(previousServiceUrl);
                if(previousIndex == -1) {
                    // Предыдущего адреса нет в списке - используем первый элемент:
                    currentServiceUrl = serviceUrls.iterator().next();
                    LOG.info(String.format("Online licensing server has been disabled: %s",  previousServiceUrl));
                } else {
                    int currentIndex = (previousIndex + 1) % serviceUrls.size();
                    currentServiceUrl = serviceUrls.get(currentIndex);
                    if(LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Trying fallback licensing service #%d", currentIndex));
                    }
                }
            } else {
                currentServiceUrl = serviceUrls.iterator().next();
                if(LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Previous response has '%s' status: %s(%d). Using default service url.",
                            previousResponse.getStatus().isTemporary() ? "temporary" : "permanent",
                            previousResponse.getStatus(), previousResponse.getStatus().getCode()));
                }
            }
            licensingState.getOnlineState().setChosenServiceUrl(currentServiceUrl);
        } finally {
            RW_LOCK.writeLock().unlock();
        }

        // сетевой запрос нельзя выполнять под блокировкой записи
        if (RW_LOCK.isWriteLockedByCurrentThread()) {
            // The write lock is reentrant, so it is still held here when the caller already held
            // it; the network call must not run while other threads are blocked on the lock.
            throw new IllegalStateException("Cannot fetch new license while holding write lock");
        }

        // выполнение запроса на сервер
        final OnlineLicensingResponse currentResponse = OnlineLicensingClient.fetchLicense(currentServiceUrl, serialNumber,
            hardwareId, requestToken, previousLicenseStatus);

        RW_LOCK.writeLock().lock();
        try {
            // сохраняем ответ в состоянии; при временной ошибке - предыдущий ответ с новыми кодом и сообщением
            if (currentResponse.getStatus().isTemporary()) {
                // On a temporary error the previous response, with its license data and token, is
                // kept and only its code and message change, so an outage does not wipe the last
                // license data that reinstallLicenseIfSignatureIsMissing relies on.
                previousResponse.setStatusCode(currentResponse.getStatusCode());
                previousResponse.setStatusMessage(currentResponse.getStatusMessage());
                licensingState.setLastResponse(previousResponse);
            } else {
                licensingState.setLastResponse(new OnlineLicensingResponse(currentResponse));
            }

            // токен запроса наружу не отдаём
            currentResponse.setRequestToken(null);

            // The request token was cleared above only on the object returned, after storing
            // either a copy or the previous response, so the stored token survives for the next
            // request. An OK response also carries the license as XML, which is null if the data
            // cannot be parsed.
            if (currentResponse.getStatus() == OnlineLicensingStatus.OK) {
                String licenseXml = decodeLicense(currentResponse.getLicense());
                currentResponse.setLicenseXml(licenseXml);
            }
            LOG.info(String.format("Online licensing server response: %s (%s) with license: %s",
                currentResponse.getStatus(), currentResponse.getStatusCode(),
                StringUtils.abbreviate(currentResponse.getLicense(), 12)));

            return currentResponse;
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Разбирает лицензию из Base64 и возвращает её в виде XML (или null, если разобрать не удалось)
     */
    @NotTransacted
    @Nullable
    private static String decodeLicense(@Arg("licenseDataBase64") @Nullable String licenseDataBase64) {
        // A null argument is trimmed to an empty string before decoding instead of failing.
        final byte[] licenseData = Base64Encoder.base64StringToBytes(StringUtils.trimToEmpty(licenseDataBase64));
        final ILicenseInformationAccessor accessor = licenseInformationAccessorFactory.create();

        // Parse failures come back as null from the accessor, so this method returns null rather
        // than throwing.
        final License parsedLicense = accessor.tryParseData(License.class, licenseData);
        // XML
        return parsedLicense == null ? null : XMLConverter.INSTANCE.getXml(parsedLicense);
    }

    /**
     * Ручная установка лицензии не поддерживается: после паузы всегда выбрасывается ошибка.
     * @param licenseDataBase64 лицензия в Base64String
     * @return никогда не возвращает значение
     */
    @IgnoreUsageCheck(value = "Не удалять. Метод оставлен чтобы выводить понятное сообщение при подключении старого бекофиса.")
    @Op(dontSendEntityUpdates = true)
    @NotLicensed
    @NotTransacted
    @NotAuthorized
    @Deprecated
    public static @NotNull
    LicenseStatus installOrUpdateLicense(@Arg("licenseDataBase64") @Nullable String licenseDataBase64,
                                         @Arg("info") @Nullable IikoBizRegistrationInfo info) throws InterruptedException {
        // The pause is taken under the shared monitor before the error, so repeated calls from the
        // same source are slowed.
        synchronized (INVALID_LICENSE_FOR_UPDATE_LOCK) {
            Thread.sleep(1000L);
        }
        throw DisplayableException.error(RestoServerErrors.ManualLicenceInstallIsNotSupported, BrandInfo.CLOUD_API_LEGACY);
    }

    /**
     * ID установленной на данный момент лицензии (или null, если лицензия отсутствует)
     */
    @Op(dontSendEntityUpdates = true)
    @NotLicensed
    @NotTransacted
    @NotAuthorized
    @Nullable
    public static Guid getCurrentLicenseId() {
        RW_LOCK.readLock().lock();
        try {
            return currentLicense == null ? null : currentLicense.getId();
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    @IgnoreUsageCheck(value = "TODO Удалить в 3.9")
    @Op(dontSendEntityUpdates = true)
    @NotLicensed
    @NotTransacted
    @NotAuthorized
    public static String getIikoBizServicesUrl() {
        return RestoServiceLocator.get(RestoProperties.class).getIikoBizServicesUrl();
    }

    @IgnoreUsageCheck(value = "TODO Удалить в 3.9")
    @Op(dontSendEntityUpdates = true)
    @NotLicensed
    @NotTransacted
    @NotAuthorized
    public static String getIikoBizWebUrl() {
        return RestoServiceLocator.get(RestoProperties.class).getIikoBizWebUrl();
    }

    /*
    Логика выбора Hardware id:
    a. Если в состоянии лицензирования уже выбран Hardware id и он есть среди доступных
        → используем его
    b. Иначе выбираем первый из доступных Hardware id и сохраняем его в состоянии
    */

    @Op(dontSendEntityUpdates = true)
    @NotLicensed
    @NotTransacted
    @NotAuthorized
    public static String getProductId() {
        // Throws until the licensing state has been loaded, because the chosen id is kept there.
        final String chosenId;
        RW_LOCK.writeLock().lock();
        try {
            if (!licensingState.isSavingAllowed()) {
                throw new IllegalStateException("Licensing state not loaded yet");
            }

            chosenId = licensingState.getOnlineState().getChosenHardwareId();
            // Only membership is checked, so the copy's order does not matter.
            final Set<String> hwIds = new LinkedHashSet<>(HARDWARE_IDS);
            if (chosenId == null || !hwIds.contains(chosenId)) {
                // нет данных или неверный ID:
                if (HARDWARE_IDS.isEmpty()) {
                    throw Exceptions.illegalArgument("No hardware id found");
                }
                // Example: a stored id "X" with available ids [A, B] is replaced by A, which is
                // stored and saved so later calls return A.
                final String productId = getDefaultProductId();
                licensingState.getOnlineState().setChosenHardwareId(productId);
                saveLicensingState();
                return productId;
            }
        } finally {
            RW_LOCK.writeLock().unlock();
        }

        return chosenId;
    }

    /**
     * The first available id is the default.
     */
    public static String getDefaultProductId() {
        if (HARDWARE_IDS.isEmpty()) {
            throw Exceptions.illegalArgument("No hardware id found");
        }
        return HARDWARE_IDS.iterator().next();
    }

    /**
     * Разбор, проверка и установка лицензии
     * @param licenseDataBase64 лицензия в Base64String
     * @return статус установки лицензии
     */
    @NotNull
    public static LicenseStatus installOrUpdateLicenseInternal(@Nullable String licenseDataBase64) {
        // Steps in order: decode, parse, require a serial number, verify the signature, check it
        // against this host, then install. Each step that fails returns its status without
        // changing the installed license.
        if (licenseDataBase64 == null || licenseDataBase64.isEmpty()) {
            return LicenseStatus.CORRUPTED;
        }
        LOG.info("Try install license: " + StringUtils.abbreviate(licenseDataBase64, 12));
        // Из строки получаем byte-представление
        final byte[] licenseData = Base64Encoder.base64StringToBytes(licenseDataBase64);
        final ILicenseInformationAccessor accessor = licenseInformationAccessorFactory.create();
        final License newLicense = accessor.tryParseData(License.class, licenseData);
        // Parse errors are logged by the accessor; only a generic warning is written here.
        if (newLicense == null) {
            LOG.warn.format("Can't parse license. Please, check previous log messages.");
            return LicenseStatus.CORRUPTED;
        }
        //если лицензия пришла без серийного номера то не устанавливаем ее
        if (newLicense.getSerialNumber() == null) {
            // A license without a serial number is never installed, even if it is validly signed.
            LOG.warn.format("Offline licenses no longer supported since 4.2. Following license is NOT installed:%n%s", newLicense);
            return LicenseStatus.NOT_VALID;
        }
        // проверяем подпись для новой лицензии
        if (!isLicenseSignatureValid(newLicense, Level.INFO)) {
            LOG.warn.format("License signature is not valid. Following license is NOT installed:%n%s", newLicense);
            return LicenseStatus.NOT_VALID;
        }
        // заранее проверяем, сможет ли данный хост использовать ее
        final LicenseStatus state = getServerModuleState(newLicense, false);
        // The host check ignores saved restriction state, so an expiry recorded for the old
        // license does not block a renewal.
        if (state != LicenseStatus.OK) {
            LOG.warn.format("License skipped. Invalid state: %s. License:%n%s", state, newLicense);
            if (newLicense.getSerialNumber() != null) {
                RW_LOCK.writeLock().lock();
                try {
                    // A rejected license still moves the stored online expiry date to its own
                    // expiration, and the state is saved.
                    licensingState.getOnlineState().setExpirationDate(newLicense.getExpiration());
                    saveLicensingState();
                } finally {
                    RW_LOCK.writeLock().unlock();
                }
            }
            return state;
        }
        final LicenseStatus status;
        // Installation updates the stored license, the online expiry and the next check date
        // together, then saves before touching restrictions.
        RW_LOCK.writeLock().lock();
        try {
            licensingState.setInstalledOnlineLicense(newLicense);
            licensingState.getOnlineState().setExpirationDate(newLicense.getExpiration());
            licensingState.getOnlineState().computeNextCheckDate(true);
            currentLicense = newLicense;
            saveLicensingState();
            // Expiry records and accumulated demo revenue are cleared for all modules, so a
            // renewed license starts without earlier expiry flags or revenue totals.
            if (restrictionsState != null) {
                restrictionsState.removeRestrictionForAllModules(RestrictionId.EXPIRE_DATE);
                restrictionsState.removeRestrictionForAllModules(RestrictionId.MAX_REVENUE_FOR_DEMO);
                onRestrictionsStateChanged();
                saveRestrictionsStateIfSync();
            }
            // Also rewrites the license text file; a write failure there is only logged.
            logCurrentLicense("New license installed:");
            status = LicenseStatus.OK;
        } finally {
            RW_LOCK.writeLock().unlock();
        }
        return status;
    }


    /**
     * Удаление соединений по таймауту
     */
    public static void releaseConnectionsByTimeout(@NotNull LocalDateTime timeForCheck) {
        // Releases every connection idle for at least its module's period.
        RW_LOCK.writeLock().lock();
        try {
            // Iterates over a copy because releaseConnections removes entries from the live map.
            for (Map.Entry<Guid, HostAccessInfo> connectionEntry : Maps.newHashMap(MAP_HOST_ACCESS).entrySet()) {
                final Guid connectionId = connectionEntry.getKey();
                final HostAccessInfo info = connectionEntry.getValue();
                // Example: a BACK_OFFICE connection last used at 10:00 and checked at 10:01 is
                // idle 1 minute, which meets its 1-minute period, so it is released; a
                // front-office connection needs 92 × 24 × 60 = 132,480 minutes.
                final int connectionInactivePeriod = DateUtils.getMinutesBetween(info.getLastAccess(), timeForCheck);
                final long inactivePeriodForModule = getInactivePeriodForModule(info.getModuleId()).toMinutes();

                // Each connection is released on its own, so in sync mode the files are written
                // once per released connection.
                if (connectionInactivePeriod >= inactivePeriodForModule) {
                    LicenseService.releaseConnections(Collections.singleton(connectionId));
                }
            }
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Освобождение всех соединений, полученных с указанного лаунчера
     */
    public static void releaseConnectionsByLauncherId(@NotNull String launcherId) {
        // Collects the ids first and then releases them in one batch, which also lowers the module
        // counts.
        RW_LOCK.writeLock().lock();
        try {
            // Entries with a null launcher id never match, because equals is called on the
            // non-null argument.
            final List<Guid> connectionIds = Maps.newHashMap(MAP_HOST_ACCESS).entrySet().stream()
                    .filter(entry -> launcherId.equals(entry.getValue().getLauncherId()))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
            if (!connectionIds.isEmpty()) {
                LicenseService.releaseConnections(connectionIds);
                connectionIds.forEach(MAP_HOST_ACCESS::remove);
                onHostAccessChanged();
                saveHostAccessIfSync();
            }
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Releases the module's connections one at a time, iterating over a copy because the live map
     * changes during the loop.
     */
    public static void releaseModuleConnections(Integer moduleId) {
        RW_LOCK.writeLock().lock();
        try {
            for (Map.Entry<Guid, HostAccessInfo> connectionEntry : Maps.newHashMap(MAP_HOST_ACCESS).entrySet()) {
                final HostAccessInfo info = connectionEntry.getValue();

                if (info.getModuleId().equals(moduleId)) {
                    //освобождаем соединение
                    LicenseService.releaseConnections(Collections.singleton(connectionEntry.getKey()));
                    MAP_HOST_ACCESS.remove(connectionEntry.getKey());
                }
            }
        } finally { RW_LOCK.writeLock().unlock(); }
    }

    /**
     * Создаёт пользователя по сохранённым регистрационным данным, если они есть, и сбрасывает их.
     */
    public static void applyIikoBizRegistrationIfNeeded() {
        // Nothing happens when no registration data is stored.
        if (iikoBizRegistrationInfo == null) {
            return;
        }
        RW_LOCK.writeLock().lock();
        try {
            final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            entityManager.runTransacted(() -> CafeSetup.getCafe().createIikoBizUser(iikoBizRegistrationInfo));
        } finally {
            // Cleared in finally, so the stored data is tried once even if the transaction throws.
            iikoBizRegistrationInfo = null;
            RW_LOCK.writeLock().unlock();
        }
    }

    @Nullable
    public static String processAndGetCrmIdOfCurrentDepartment() {
        // Passes the department crmId read from the database through processAndGetCrmId, which may
        // overwrite the stored value.
        return processAndGetCrmId(DepartmentService.getDbCrmId());
    }

    @NotNull
    public static String processAndGetCrmIdNotNull() {
        final String crmId = processAndGetCrmIdOfCurrentDepartment();
        // Throws instead of returning null when no crmId can be determined.
        if (crmId == null) {
            throw RestoException.format("ClientId is null");
        }
        return crmId;
    }

    /**
     * Сравнивает dbCrmId и licenseCrmId, если они разные, dbCrmid обновляется данными из лицензии.
     */
    @Nullable
    private static String processAndGetCrmId(@Nullable String departmentCrmId) {
        // Equal values, both null included, are returned at once with no database write.
        final String licenseCrmId = getLicenseCrmId();
        if (StringUtils.equals(licenseCrmId, departmentCrmId)) {
            return licenseCrmId;
        }

        // Outside sandbox mode a non-null license value replaces the stored one, e.g. license
        // "123" and stored "456" store "123". In sandbox mode the license value is stored only
        // when nothing is stored yet; a stored value is kept and returned. Without a license value
        // outside sandbox mode, null is returned.
        if (!isDeveloperSandboxMode() && licenseCrmId != null || isDeveloperSandboxMode() && departmentCrmId == null) {
            // Обновление crmId в базе: для сети - в Corporation, иначе в Department.
            if (ServerInstance.isChain()) {
                storeCorporationCrmId(licenseCrmId);
            } else {
                storeDepartmentCrmId(licenseCrmId);
            }
            LOG.warn.format("Department crmId has been changed in DB. New crmId: %s. Old crmId: %s",
                    licenseCrmId, departmentCrmId);
            return licenseCrmId;
        } else if (isDeveloperSandboxMode() && departmentCrmId != null) {
            return departmentCrmId;
        } else if (!isDeveloperSandboxMode() && licenseCrmId == null) {
            LOG.warn.format("Licence crmId is empty. Check your licence");
            return null;
        } else {
            throw RestoException.format("Licence crmId: %s differs from stored department crmId: %s",
                    licenseCrmId, departmentCrmId);
        }
    }

    /**
     * Сравнивает licenceCrmId с crmId current department
     * @return {@code false} - если оба crmId заданы, различаются и режим разработчика не включён;
     * {@code true} - иначе, а также для сети или при отсутствии подразделения
     */
    public static boolean checkCrmIdConsistence() {
        // A chain server or a node without an RMS department is always consistent.
        if (ServerInstance.isChain() || ServerInstance.getCurrent().getCurrentNode().getRmsDepartment() == null) {

            return true;
        }

        final DepartmentEntity department = DepartmentService.getCurrentDepartment();
        final String licenceCrmId = getLicenseCrmId();
        // A missing crmId on either side counts as consistent; only two different non-null values
        // are checked further.
        if (licenceCrmId == null || department.getCrmId() == null || StringUtils.equals(licenceCrmId, department.getCrmId())) {
            return true;
        } else {
            if (!isDeveloperSandboxMode()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Licence crmId: %s differs from stored department crmId: %s.", licenceCrmId, department.getCrmId()));
                }
                return false;
            } else {
                LOG.warn.format("Licence crmId: %s differs from stored department crmId: %s. But till you're using developer's license it's acceptable.",
                        licenceCrmId, department.getCrmId());
                return true;
            }
        }
    }

    /**
     * Обновляет crmId у корпорации данными из лицензии
     */
    private static void storeCorporationCrmId(@Nullable String licenceCrmId) {
        // The corporation is fetched before the transaction; it is marked as updating, changed and
        // updated inside the transaction.
        final Corporation corporation = CorporationService.getCorporation();
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            corporation.updating();
            corporation.setCrmId(licenceCrmId);
            corporation.update();
        });
    }

    /**
     * Обновляет crmId у текущего подразделения данными из лицензии
     */
    private static void storeDepartmentCrmId(@Nullable String licenceCrmId) {
        // Same order as for the corporation, applied to the current department.
        final DepartmentEntity department = DepartmentService.getCurrentDepartment();
        RestoServiceLocator.get(EntityManager.class).runTransacted((() -> {
            department.updating();
            department.setCrmId(licenceCrmId);
            department.update();
        }));
    }

    /**
     * @return crmId из текущей лицензии
     */
    @Nullable
    public static String getLicenseCrmId() {
        // The organisation id is returned as its string form, or null if there is none.
        RW_LOCK.readLock().lock();
        try {
            return currentLicense != null && currentLicense.getCrmOrganizationId() != null
                    ? currentLicense.getCrmOrganizationId().toString()
                    : null;
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * @return iikoUID текущей лицензии
     */
    public static String getLicenseIikoUid() {
        // Returns null when no license or no serial number is present.
        RW_LOCK.readLock().lock();
        try {
            return currentLicense != null && currentLicense.getSerialNumber() != null
                    ? currentLicense.getSerialNumber().toString()
                    : null;
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    @Nullable
    public static String getLicenseCompanyName() {
        RW_LOCK.readLock().lock();
        try {
            return currentLicense != null ? currentLicense.getCompanyName() : null;
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    @NotNull
    private static String formatCertificate(Certificate certificate) {
        // The thumbprint is the SHA-1 hex digest of the encoded certificate; if encoding fails,
        // the failure message is shown in its place.
        String thumbprint;
        try {
            thumbprint = DigestUtils.shaHex(certificate.getEncoded());
        } catch (CertificateEncodingException e) {
            thumbprint = String.format("(cannot calculate thumbprint: %s)", e.getMessage());
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Cannot calculate thumbprint of certificate %s", e));
            }
        }

        // X.509 certificates also show their subject and expiry; other types show only the
        // thumbprint.
        if (certificate instanceof X509Certificate) {
            X509Certificate x509Certificate = (X509Certificate) certificate;
            return String.format("%s %s (valid until %tF %<tT)",
                thumbprint,
                x509Certificate.getSubjectDN(),
                x509Certificate.getNotAfter());
        } else {
            return thumbprint;
        }
    }

    /**
     * Форматирует идентификатор модуля.
     * Некоторые идентификаторы могут не иметь соответствующих значений в enum ModuleId. В таких случаях
     * в строке указывается идентификатор, а также название модуля (если есть в текущей лицензии)
     */
    @NotNull
    public static String formatSystemModuleId(@NotNull ModuleId moduleId) {
        // The name comes from the installed license's module names and is printed as 'null' when
        // absent or when no license is installed.
        RW_LOCK.readLock().lock();
        try {
            final License license = currentLicense;
            final String moduleName = license == null ? null : license.getModuleNames().get(moduleId.getValue());
            return String.format("%s(%d) '%s'", moduleId, moduleId.getValue(), moduleName);
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    @NotNull
    public static String formatSystemModuleId(int moduleId) {
        RW_LOCK.readLock().lock();
        try {
            final License license = currentLicense;
            final String moduleName = license == null ? null : license.getModuleNames().get(moduleId);
            return String.format("%s(%d) '%s'", ModuleId.fromValue(moduleId), moduleId, moduleName);
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    @NotNull
    public static String formatLocalizedModuleId(@NotNull ModuleId moduleId) {
        // Brand placeholders written as ${...} in the localized name are filled from
        // BrandInfo.REPLACEMENT_MAP before formatting.
        String moduleName = LocalizationUtil.getEnumName(moduleId);
        moduleName = StrSubstitutor.replace(moduleName, BrandInfo.REPLACEMENT_MAP, "${", "}");
        return String.format("'%s' (%d)", moduleName, moduleId.getValue());
    }

    /**
     * One instance per state file, changed only while RW_LOCK is held. A time of 0 means none: no
     * unsaved change, or no recorded failure.
     */
    private static class LicenseFileSaveData {
        /** Время последнего внесенного, но не сохраненного изменения */
        private long lastUnsavedChangeNanoTime = 0;

        /** Время последнего исключения, возникавшего при записи */
        private long lastSaveExceptionNanoTime = 0;

        /** Последнее исключение, возникшее во время записи */
        @Nullable
        private Exception lastSaveException = null;

        public long getLastUnsavedChangesNanoTime() {
            return lastUnsavedChangeNanoTime;
        }

        public void setLastUnsavedChangeNanoTime(long lastUnsavedChangeNanoTime) {
            this.lastUnsavedChangeNanoTime = lastUnsavedChangeNanoTime;
        }

        public long getLastSaveExceptionNanoTime() {
            return lastSaveExceptionNanoTime;
        }

        public void setLastSaveExceptionNanoTime(long lastSaveExceptionNanoTime) {
            this.lastSaveExceptionNanoTime = lastSaveExceptionNanoTime;
        }

        @Nullable
        public Exception getLastSaveException() {
            return lastSaveException;
        }

        public void setLastSaveException(@Nullable Exception lastSaveException) {
            this.lastSaveException = lastSaveException;
        }
    }
}
