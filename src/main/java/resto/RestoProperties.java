/*
 * Reads typed server settings by key from the BaseSystemEnvironment property set and exposes one
 * accessor per setting, plus a few that build connection URLs, resolve upgrade options or parse
 * enum modes. Every read goes through getPropertyOptional. It first checks whether the key is
 * listed in dynamic-properties and, if so, asks DynamicRestoProperty for a value at the current
 * time; otherwise it parses the environment text with a PropertyType. getProperty turns a missing
 * value into an exception, while the defaulted overload substitutes a fallback, and text that
 * fails to parse always throws. init must run once after construction to resolve force-load
 * classes, check the htpasswd file and push deadlock and memory-check settings into their
 * singletons. setPropertyOnline writes back into the same shared Properties object and triggers
 * the few side effects a live change needs.
 */
package resto;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.Deflater;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.dialect.Dialect;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.FieldVisibility;
import resto.back.store.recompute.service.slidingavg.CostCorrectionHelper;
import resto.brand.out.BrandInfo;
import resto.core.BaseSystemEnvironment;
import resto.core.RestoCoreProperties;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.DbVendor;
import resto.db.TransactionIsolationCheckMode;
import resto.db.cleaning.images.SavedImageCleaner;
import resto.db.datasource.RestoHikariProperties;
import resto.db.hibernate.OptionRecompileMode;
import resto.db.hibernate.dialect.DbDialect;
import resto.db.loaders.RevisionIncrementMode;
import resto.db.upgrade.properties.RestoUpgradeProperties;
import resto.db.upgrade.properties.UpgradeOptions;
import resto.frontnet.cache.GroupOrderIdValidationSeverity;
import resto.licensing.LicenseService;
import resto.net.proxy.HttpReverseTunnelProxyMode;
import resto.replication.ChainConnectionSettings;
import resto.replication.RemoteServerSettings;
import resto.replication.ServerInstance;
import resto.replication.dao.ReplicationDao;
import resto.security.passwords.PasswordEncodeFormat;
import resto.utils.DateUtils;
import resto.utils.PropertiesUtils;
import resto.utils.RuntimeUtil;
import resto.utils.deadlock.DeadlockManager;
import resto.utils.log4j.LoggerSetupHelper;
import resto.utils.log4j.RestoLogger;
import resto.utils.log4j.RestoLoggingProperties;

public class RestoProperties implements RestoCoreProperties, RestoLoggingProperties, RestoUpgradeProperties {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Public constant for the key that isAutodetectLanguageOnServerStart reads.
     */
    public static final String AUTODETECT_LANGUAGE_ON_SERVER_START = "autodetect-language-on-server-start";

    /**
     * FTP exchange keys are constants because they appear in the accessors, in ONLINE_PROPERTIES
     * and as case labels in setPropertyOnline, and case labels must be compile-time constants.
     */
    private static final String KONTUR_FTP_LOGIN = "kontur-ftp-login";
    private static final String KONTUR_FTP_PASSWORD = "kontur-ftp-password";
    private static final String KONTUR_FTP_ADDRESS = "kontur-ftp-address";
    private static final String KONTUR_FTP_PORT = "kontur-ftp-port";
    private static final String KONTUR_EXCHANGE_PATH = "kontur-exchange-path";
    private static final String KONTUR_EXCHANGE_ENABLED = "kontur-exchange-enabled";

    /**
     * Splits on single commas only and does not trim, which is why init trims each class name
     * itself.
     */
    private static final Pattern COMMA = Pattern.compile(",");
    /**
     * Whitespace-only separator used for license server lists, so a comma stays part of an entry
     * instead of splitting it.
     */
    private static final Pattern BLANK = Pattern.compile("\\s+");
    /**
     * Treats any run of commas and whitespace as one separator, so "a, b,,c" yields a, b and c. An
     * empty input still yields one empty element, and a leading separator yields a leading empty
     * element, which is why most callers filter out blanks.
     */
    private static final Pattern COMMA_OR_BLANK = Pattern.compile("(,|\\s)+");

    /**
     * License uids for which isEffectivelyEnableReplication restricts replication on non-chain
     * servers to the whitelisted chain URLs.
     */
    private static final Set<String> DEVELOPER_LICENSE_IIKOUIDS = Sets.newHashSet(
            "iikod", "iikoS", "iikoP", "iikoL");

    /**
     * Accepts only String keys that contain no dot, so any dotted key or non-String key is
     * rejected.
     */
    public static final Predicate<Object> IS_RESTO_PROPERTY_KEY = input -> (input instanceof String) && !((String) input).contains(".");

    /**
     * Holds every raw value. The setters write into its Properties object, so a change is visible
     * to every later read through this instance.
     */
    private final BaseSystemEnvironment environment;
    /**
     * Filled once by init from force-load-classes. It stays empty if init is never called or the
     * key is blank.
     */
    private Set<Class<CachedEntity>> forceLoadClasses = Sets.newHashSet();

    /**
     * Cache of parsed recompile-mode sets keyed by the raw property text, so a changed value is
     * parsed afresh while repeated reads reuse one set. It is a concurrent map so that
     * computeIfAbsent is atomic per key.
     */
    private Map<String, Set<OptionRecompileMode>> optionRecompileModes = Maps.newConcurrentMap();

    /**
     * Stores the environment only. Nothing is read or validated until init or an accessor runs.
     */
    public RestoProperties(BaseSystemEnvironment environment) {
        this.environment = environment;
    }

    @SuppressWarnings("unchecked")
    public void init() {
        // Optional comma list of fully qualified class names. For example "a.B, c.D" loads both
        // classes, while one unknown name is logged and then thrown as a RuntimeException naming
        // it, so a single typo fails init.
        String classesString = getPropertyOptional("force-load-classes", PropertyType.STRING);
        if (!StringUtils.isEmpty(classesString)) {
            String[] strClasses = COMMA.split(classesString);
            for (String clz : strClasses) {
                try {
                    // Class.forName loads and initialises the named class. The generic cast is
                    // unchecked because of erasure.
                    Class<CachedEntity> cls = (Class<CachedEntity>) Class.forName(clz.trim());
                    forceLoadClasses.add(cls);
                } catch (ClassNotFoundException ignored) {
                    String errorMessage = String.format("Cannot build set of classes for force load: class %s can not be found", clz);
                    LOG.error(errorMessage);
                    throw new RuntimeException(errorMessage);
                }
            }
        }

        // The file check runs only when htpasswd auth is explicitly true and a path is set. In
        // every other combination nothing is checked here.
        Boolean allowHtpasswd = getPropertyOptional("auth-passwords-htpasswd-enabled", PropertyType.BOOLEAN);
        String htpasswd = getPropertyOptional("auth-passwords-htpasswd-path", PropertyType.STRING);
        if (allowHtpasswd != null && allowHtpasswd && htpasswd != null) {
            if (!new File(htpasswd).exists()) {
                throw RestoException.format("htpasswd file doesn't exists: %s", htpasswd);
            }
        }

        // Copies both flags into the global DeadlockManager at init time. Later changes to these
        // keys do not reach it unless init runs again.
        DeadlockManager.INSTANCE.setEnabled(isDeadlockManagerEnabled());
        DeadlockManager.INSTANCE.setStrict(isDeadlockManagerStrict());

        // free-memory-check-source is required here, so init throws if it is unset. An empty value
        // reaches RuntimeUtil as a one-element list holding an empty string.
        RuntimeUtil.updateFreeMemoryCheckSources(getFreeMemoryCheckSources());
    }

    @NotNull
    public String getStopConsoleLoggingMode() {
        // Required string, returned exactly as stored without checking it against any set of
        // modes.
        return getProperty("stop-console-logging", PropertyType.STRING);
    }

    public boolean isLogRateLimitsEnabled() {
        // Optional and off by default. Only the exact text true turns it on.
        return getPropertyOptional("log-rate-limits-enabled", PropertyType.BOOLEAN, Boolean.FALSE);
    }

    public int getLogRateLimitFileSpeed() {
        // Defaults to 64 * 1024 = 65536 when unset.
        return getPropertyOptional("log-rate-limit-file-speed", PropertyType.INTEGER, 64 * 1024);
    }

    public int getLogRateLimitFileSizeThresholdMib() {
        // Defaults to 512 when unset.
        return getPropertyOptional("log-rate-limit-file-size-threshold-mib", PropertyType.INTEGER, 512);
    }

    public boolean isLogCompressionEnabled() {
        // Optional and on by default. Any text other than the exact word true turns it off.
        return getPropertyOptional("log-compression-enabled", PropertyType.BOOLEAN, Boolean.TRUE);
    }

    public int getLogCompressionLevel() {
        // Defaults to Deflater.DEFAULT_COMPRESSION, which is -1 and lets zlib choose its standard
        // level. An explicit value is passed on without a range check.
        return getPropertyOptional("log-compression-level", PropertyType.INTEGER, Deflater.DEFAULT_COMPRESSION);
    }

    @NotNull
    public List<String> getHourlyRotatedLogs() {
        // An unset key yields "", which splits into a single empty element, so callers receive a
        // one-element list rather than an empty one. Blank entries are not filtered here.
        String logs = getPropertyOptional("hourly-rotated-logs", PropertyType.STRING, "");
        String[] split = COMMA_OR_BLANK.split(logs);
        // Arrays.asList returns a fixed-size list backed by the array, so add or remove on it
        // throws UnsupportedOperationException.
        return Arrays.asList(split);
    }

    public int getMaxLogFileSizeMb() {
        // Required. Integer.parseInt does not trim, so surrounding spaces make the read fail with
        // the key and value in the message.
        return getProperty("max-log-file-size-mb", PropertyType.INTEGER);
    }

    public boolean isAuthPasswordsDbEnabled() {
        // Required flag. Only the exact text true enables it; any other text reads as false.
        return getProperty("auth-passwords-db-enabled", PropertyType.BOOLEAN);
    }

    public boolean isAuthPasswordsHtpasswdEnabled() {
        // Required here, even though init treats an unset value as off.
        return getProperty("auth-passwords-htpasswd-enabled", PropertyType.BOOLEAN);
    }

    @NotNull
    public String getAuthPasswordsHtpasswdPath() {
        // Required. When htpasswd auth is on, init has already checked that this file exists.
        return getProperty("auth-passwords-htpasswd-path", PropertyType.STRING);
    }

    public boolean isAuthPasswordsTransportUserRandomEnabled() {
        // Required flag.
        return getProperty("auth-passwords-transport-user-random-enabled", PropertyType.BOOLEAN);
    }

    public boolean isAuthPasswordsUocOverrideEnabled() {
        // Required flag.
        return getProperty("auth-passwords-uoc-override-enabled", PropertyType.BOOLEAN);
    }

    @NotNull
    public PasswordEncodeFormat getAuthPasswordsHashEncodeFormat() {
        // Lower-cases with Locale.ROOT so the comparison does not depend on the server locale, and
        // mixed-case input such as "AbC" matches the same constant as "abc".
        String format = getProperty("auth-passwords-hash-encode-format", PropertyType.STRING)
                .toLowerCase(Locale.ROOT);

        // Builds the lower-case names of all enum constants, both to validate against and to list
        // in the error message.
        List<String> supportedFormats = Arrays.stream(PasswordEncodeFormat.values())
                .map(Enum::name)
                .map(constantName -> constantName.toLowerCase(Locale.ROOT))
                .collect(Collectors.toList());

        // Rejects an unknown format with a message listing every supported value, instead of the
        // bare IllegalArgumentException that valueOf would throw.
        if (supportedFormats.stream().noneMatch(supported -> supported.equals(format))) {
            throw RestoException.format("auth-passwords-hash-encode-format supported values: %s, selected: %s",
                    supportedFormats, format);
        }

        // Upper-cases the validated text back to match the enum constant names.
        return PasswordEncodeFormat.valueOf(format.toUpperCase(Locale.ROOT));
    }

    public boolean isAuthPasswordsHashBCryptEnabled() {
        // Required flag.
        return getProperty("auth-passwords-hash-bcrypt-enabled", PropertyType.BOOLEAN);
    }

    public boolean isAuthPasswordsHashSha1Enabled() {
        // Required flag.
        return getProperty("auth-passwords-hash-sha1-enabled", PropertyType.BOOLEAN);
    }

    @Override
    public int getAuthPasswordsCacheLifeTime() {
        // Required integer, with no default or range check.
        return getProperty("auth-passwords-cache-lifetime", PropertyType.INTEGER);
    }

    @Nullable
    @Override
    public Date getDbPeriodStart() {
        // Optional date. Blank text reads as unset, and text in neither the ISO nor the inverted
        // format throws.
        return getPropertyOptional("db-period-start", PropertyType.DATE);
    }

    @Nullable
    @Override
    public Integer getDbPeriodLengthDays() {
        // Optional. Returns null when unset, with no default here.
        return getPropertyOptional("db-period-length-days", PropertyType.INTEGER);
    }

    public Integer getDbPeriodLengthShift() {
        // Defaults to 5. The return type is boxed, but the value is never null.
        return getPropertyOptional("db-period-length-shift", PropertyType.INTEGER, 5);
    }

    public boolean isDbLoadAllCloseSessionEvents() {
        // Required flag.
        return getProperty("db-load-all-close-session-events", PropertyType.BOOLEAN);
    }

    public boolean isDbLoadAllSessionRevenueEntry() {
        // Required flag.
        return getProperty("db-load-all-session-revenue-entry", PropertyType.BOOLEAN);
    }

    public int getDbHibernateEntityLoaderOneToManyBatchSize(@NotNull String className) {
        // Looks up a per-class override such as
        // db-hibernate-entity-loader-one-to-many-batch-size-Order and falls back to the general
        // value. The general key is read eagerly as the default argument, so it must be set even
        // when the override exists.
        return getPropertyOptional(String.format("db-hibernate-entity-loader-one-to-many-batch-size-%s", className),
                PropertyType.INTEGER, getDbHibernateEntityLoaderOneToManyBatchSize());
    }

    private int getDbHibernateEntityLoaderOneToManyBatchSize() {
        // Required general batch size, shared by every class without an override.
        return getProperty("db-hibernate-entity-loader-one-to-many-batch-size", PropertyType.INTEGER);
    }

    public int getDbHibernateEntityLoaderTimestampedEntityDaysBatchSize() {
        // Required integer.
        return getProperty("db-hibernate-entity-loader-timestamped-entity-days-batch-size", PropertyType.INTEGER);
    }

    @NotNull
    public Set<String> getAemUnloadRestrictedClasses() {
        // Required. Tokens are split on commas and whitespace and blanks are dropped, so an empty
        // value gives an empty set.
        String raw = getProperty("aem-unload-restricted-classes", PropertyType.STRING);
        return Arrays.stream(COMMA_OR_BLANK.split(raw))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
    }

    @NotNull
    public String getDbPeriodShiftStartTime() {
        // Required and kept as text. The code that uses it parses it.
        return getProperty("db-period-shift-start-time", PropertyType.STRING);
    }

    public boolean isAllowUpgradeToNextReleaseVersion() {
        // Optional and on by default.
        return getPropertyOptional("allow-upgrade-to-next-release-version", PropertyType.BOOLEAN, true);
    }


    public boolean isEnableAutobackups() {
        // Optional and on by default.
        return getPropertyOptional("enable-autobackups", PropertyType.BOOLEAN, true);
    }

    public boolean isDbBackupBeforeUpgrade() {
        // Optional and on by default.
        return getPropertyOptional("db-backup-before-upgrade", PropertyType.BOOLEAN, true);
    }

    public boolean isDbShrinkExclusiveMode() {
        // Required flag for the shrink operation.
        return getProperty("db-shrink-exclusive-mode", PropertyType.BOOLEAN);
    }

    public Date getDbShrinkDate() {
        // Required. A blank value parses to null and is therefore reported as not set.
        return getProperty("db-shrink-date", PropertyType.DATE);
    }

    public boolean isDbShrinkNoBackup() {
        // Required flag for the shrink operation.
        return getProperty("db-shrink-no-backup", PropertyType.BOOLEAN);
    }

    public boolean isDbShrinkStopServerAfterShrinking() {
        // Required flag for the shrink operation.
        return getProperty("db-shrink-stop-server-after-shrinking", PropertyType.BOOLEAN);
    }

    public boolean isDbValidateAllEntitiesOnStartupEnabled() {
        // Optional and on by default.
        return getPropertyOptional("db-validate-all-entities-on-startup-enabled", PropertyType.BOOLEAN, true);
    }

    public boolean isDbStrictValidationOnLoad() {
        // Required flag.
        return getProperty("db-strict-validation-on-load", PropertyType.BOOLEAN);
    }

    public boolean isDbStrictValidationOfReferences() {
        // Required flag.
        return getProperty("db-strict-validation-of-references", PropertyType.BOOLEAN);
    }

    public boolean isDbStrictValidationOfTimeTables() {
        // Optional and on by default. It is listed in ONLINE_PROPERTIES, and since it is re-read
        // on every call a live change takes effect immediately.
        return getPropertyOptional("db-strict-validation-of-timetables", PropertyType.BOOLEAN, true);
    }

    public boolean isDbStrictValidationOfXmlCharacters() {
        // Reads the key db-strict-validation-of-xml10-characters. It is on by default.
        return getPropertyOptional("db-strict-validation-of-xml10-characters", PropertyType.BOOLEAN, true);
    }

    public boolean isDbStrictValidationOfTransactionSums() {
        // Required flag.
        return getProperty("db-strict-validation-of-transaction-sums", PropertyType.BOOLEAN);
    }

    @Override
    public boolean isDbValidationGroupSourceOrderInQueueEnabled() {
        // Required flag, exposed through the core properties interface.
        return getProperty("db-validation-group-source-order-in-queue-enabled", PropertyType.BOOLEAN);
    }

    public boolean isDbValidationGroupSourceOrderOnStartupEnabled() {
        // Required flag.
        return getProperty("db-validation-group-source-order-on-startup-enabled", PropertyType.BOOLEAN);
    }

    @Override
    public int getDbValidationGroupSourceOrderOnStartupMaxRepeatedLogs() {
        // Required integer, exposed through the core properties interface.
        return getProperty("db-validation-group-source-order-on-startup-max-repeated-logs", PropertyType.INTEGER);
    }

    public boolean isLocalTaxStrictValidationEnabled() {
        // Required flag.
        return getProperty("local-tax-strict-validation-enabled", PropertyType.BOOLEAN);
    }

    public boolean isForbidSameToAndFromAccountProductTransaction() {
        // Reads db-forbid-same-to-and-from-account-product-transaction and is on by default.
        return getPropertyOptional("db-forbid-same-to-and-from-account-product-transaction", PropertyType.BOOLEAN, true);
    }

    @NotNull
    public Set<String> getAccountingTransactionEditableTypes() {
        // An unset key becomes "" and then an empty set, because blank tokens are filtered out.
        String raw = getPropertyOptional("accounting-transaction-editable-types", PropertyType.STRING, "");
        return Arrays.stream(COMMA_OR_BLANK.split(raw))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
    }

    @NotNull
    public Set<String> getAccountingTransactionAdditionalFrontTypes() {
        // Same parsing as the editable types: an unset key gives an empty set, and duplicates
        // collapse.
        String raw = getPropertyOptional("accounting-transaction-additional-front-types", PropertyType.STRING, "");
        return Arrays.stream(COMMA_OR_BLANK.split(raw))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
    }

    public boolean isAccountingTransactionCheckConstraintsViolating() {
        // Optional and on by default.
        return getPropertyOptional("accounting-transaction-check-constraints-violating", PropertyType.BOOLEAN, true);
    }

    public boolean isAccountingTransactionAllowManualStoreCorrection() {
        // Optional and off by default.
        return getPropertyOptional("accounting-transaction-allow-manual-store-correction", PropertyType.BOOLEAN, false);
    }

    @NotNull
    public Properties getHikariProperties() {
        // Delegates to RestoHikariProperties and passes this instance as the source of settings.
        return RestoHikariProperties.find(this);
    }

    public int getDbMonitoringQueryTimeoutSec() {
        // Required integer.
        return getProperty("db-monitoring-query-timeout-sec", PropertyType.INTEGER);
    }

    public boolean isDbAlterDatabaseEnabled() {
        // Reads the key db-alter-database, whose name differs from the method name.
        return getProperty("db-alter-database", PropertyType.BOOLEAN);
    }

    public boolean isDbWriteEnabled() {
        // Reads the key db-write and is required.
        return getProperty("db-write", PropertyType.BOOLEAN);
    }

    @NotNull
    public String getDbDefaultLanguage() {
        // Required string.
        return getProperty("db-default-language", PropertyType.STRING);
    }

    @NotNull
    public String getDbDateFormat() {
        // Required string, kept as text.
        return getProperty("db-date-format", PropertyType.STRING);
    }

    @NotNull
    public String getDbLcMessages() {
        // Required string.
        return getProperty("db-lc-messages", PropertyType.STRING);
    }

    public boolean isAutoupgradeDb() {
        // Required flag.
        return getProperty("autoupgrade-db", PropertyType.BOOLEAN);
    }

    public boolean isDbCreateIndexes() {
        // Required flag.
        return getProperty("db-create-indexes", PropertyType.BOOLEAN);
    }

    @NotNull
    public List<String> getDbSkipCreateIndexes() {
        // Required and split without blank filtering. An empty value gives one empty mask, and a
        // leading space gives a leading empty mask.
        String rawValue = getProperty("db-skip-create-indexes", PropertyType.STRING);
        String[] masks = COMMA_OR_BLANK.split(rawValue);
        return Arrays.asList(masks);
    }

    @NotNull
    public List<String> getDbSkipDeleteIndexes() {
        // Same split rules as the create-index masks, so the same empty-element cases apply.
        String rawValue = getProperty("db-skip-delete-indexes", PropertyType.STRING);
        String[] masks = COMMA_OR_BLANK.split(rawValue);
        return Arrays.asList(masks);
    }

    public boolean isDbAllowNotNullColumnUpgrade() {
        // Required flag.
        return getProperty("db-allow-notnull-column-upgrade", PropertyType.BOOLEAN);
    }

    public boolean isDbAllowDropDefaultValues() {
        // Required flag.
        return getProperty("db-allow-drop-default-values", PropertyType.BOOLEAN);
    }

    @Override
    @NotNull
    public UpgradeOptions getUpgradeOptions(
            @NotNull String scriptId,
            @NotNull String tableName,
            boolean isPostgres,
            boolean columnsUpdater
    ) {
        // Resolution order is a script-and-table key first, then the named table group that
        // contains the table, then the other-tables group. For example, postgres with scriptId s1
        // and table T first looks for db-upgrade-options-postgres-s1-T, ignoring case.
        String specificUpgradeOptionsPropPrefix =
                String.format("db-upgrade-options-%s-", isPostgres ? "postgres" : "mssql");
        String requiredSuffix =
                String.format("%s-%s", scriptId, tableName);
        // getPropertiesWithPrefix returns keys with the prefix removed. Each remaining key is
        // compared to scriptId-tableName ignoring case, and the prefix is added back to form the
        // full property name.
        List<String> specificUpgradeOptionsPropNames = getPropertiesWithPrefix(specificUpgradeOptionsPropPrefix)
                .entrySet()
                .stream()
                .filter(propertyEntry -> propertyEntry.getKey().toString().equalsIgnoreCase(requiredSuffix))
                .map(propertyEntry -> String.format("%s%s", specificUpgradeOptionsPropPrefix, propertyEntry.getKey()))
                .collect(Collectors.toList());
        // Keys that differ only in case would both match. That ambiguity throws instead of picking
        // one.
        if (specificUpgradeOptionsPropNames.size() > 1) {
            throw RestoException.format("Specific upgrade options defined in more than one property. " +
                    "ScriptId: %s, table: %s, properties: %s", scriptId, tableName, specificUpgradeOptionsPropNames);
        }
        String upgradeOptionsPropName;
        if (!specificUpgradeOptionsPropNames.isEmpty()) {
            // Используем найденный пропертис с опциями для него
            upgradeOptionsPropName = specificUpgradeOptionsPropNames.get(0);
        } else {
            // Ищем проперти c именованной группы таблиц, в которую входит данная таблица
            String tableGroupPropPrefix = "db-upgrade-table-group-";
            // Each table group value is a comma or whitespace list of table names. For example,
            // db-upgrade-table-group-big = "T, U" places table t in group big, because names are
            // compared ignoring case.
            List<String> tableGroupPropNames = getPropertiesWithPrefix(tableGroupPropPrefix)
                    .entrySet()
                    .stream()
                    .filter(propertyEntry -> Arrays.stream(COMMA_OR_BLANK.split(
                            propertyEntry.getValue() != null ? propertyEntry.getValue().toString() : "")
                    ).filter(StringUtils::isNotBlank).anyMatch(tableName::equalsIgnoreCase))
                    .map(propertyEntry -> String.format("%s%s", tableGroupPropPrefix, propertyEntry.getKey()))
                    .collect(Collectors.toList());
            // A table listed in two groups is ambiguous and throws, naming both properties.
            if (tableGroupPropNames.size() > 1) {
                throw RestoException.format(
                        "Table name found in more than one table group. Table: %s, properties: %s",
                        tableName, tableGroupPropNames);
            }
            // Если не нашли, что таблица в какой-либо именованной группе - добавляем ее в группу "other-tables"
            String groupName = tableGroupPropNames.isEmpty() ?
                    "other-tables" :
                    tableGroupPropNames.get(0).substring(tableGroupPropPrefix.length());
            // With a group found, the key becomes, for example,
            // db-upgrade-options-postgres-general-scripts-big. An ungrouped table in the columns
            // updater gives db-upgrade-options-postgres-columns-updater-other-tables.
            upgradeOptionsPropName = String.format("db-upgrade-options-%s-%s-%s",
                    (isPostgres ? "postgres" : "mssql"),
                    (columnsUpdater ? "columns-updater" : "general-scripts"),
                    groupName
            );
        }
        // The resolved key is required. Its value is split on commas and whitespace and handed to
        // UpgradeOptions together with the key name and the vendor and updater flags.
        String options = getPropertyOptional(upgradeOptionsPropName, PropertyType.STRING);
        if (options != null) {
            return UpgradeOptions.parseFromProperties(COMMA_OR_BLANK.split(options),
                    upgradeOptionsPropName, isPostgres, columnsUpdater);
        } else {
            throw RestoException.format("Required property not found: %s", upgradeOptionsPropName);
        }
    }

    public int getDbUpgradeOptionsFillColumnsRowsPerPageDefaultMaxFillFactor() {
        // Accepts 10 to 100 inclusive. For example, 5 or 101 throws with the value in the message.
        int maxFillFactor = getProperty("db-upgrade-options-fill-columns-rows-per-page-default-max-fillfactor", PropertyType.INTEGER);
        if (maxFillFactor >= 10 && maxFillFactor <= 100) {
            return maxFillFactor;
        } else {
            throw RestoException.format("db-upgrade-options-fill-columns-rows-per-page-default-max-fillfactor property must be from 10 to 100. Provided: %d", maxFillFactor);
        }
    }

    public boolean isDbForceApplicationDefinedFillfactor() {
        // Required flag.
        return getProperty("db-force-application-defined-fillfactor", PropertyType.BOOLEAN);
    }

    public boolean isDbIndexesRebuildOnStart() {
        // Required flag.
        return getProperty("db-indexes-rebuild-on-start", PropertyType.BOOLEAN);
    }

    public int getDbIndexesRebuildOnStartDurationLimitSoftSec() {
        // Required integer.
        return getProperty("db-indexes-rebuild-on-start-duration-limit-soft-sec", PropertyType.INTEGER);
    }

    public int getDbIndexesRebuildCycleDurationLimitSoftSec() {
        // Required integer.
        return getProperty("db-indexes-rebuild-cycle-duration-limit-soft-sec", PropertyType.INTEGER);
    }

    public int getDbIndexesRebuildCycleLength() {
        // Required integer.
        return getProperty("db-indexes-rebuild-cycle-length", PropertyType.INTEGER);
    }

    public int getDbIndexesRebuildMinSizeBytes() {
        // Required integer, parsed as int, so values above Integer.MAX_VALUE fail to parse.
        return getProperty("db-indexes-rebuild-min-size-bytes", PropertyType.INTEGER);
    }

    public boolean isReconnectAtStartup() {
        // Reads the key trying-to-connect-at-startup, whose name differs from the method name.
        return getProperty("trying-to-connect-at-startup", PropertyType.BOOLEAN);
    }

    public boolean isStartupWithFlushErrorAllowed() {
        // Required flag.
        return getProperty("startup-with-flush-error-allowed", PropertyType.BOOLEAN);
    }

    public boolean isCleanEventsOnStartup() {
        // Optional and on by default.
        return getPropertyOptional("clean-events-on-startup", PropertyType.BOOLEAN, true);
    }

    @NotNull
    public SavedImageCleaner.StartingMode getSavedImageCleanerStartingMode() {
        // valueOf is case-sensitive and does not trim, so the value must match a constant name
        // exactly. A failure is wrapped in a message listing the valid modes.
        String modeString = getProperty("saved-image-cleaner-starting-mode", PropertyType.STRING);
        try {
            return SavedImageCleaner.StartingMode.valueOf(modeString);
        } catch (IllegalArgumentException e) {
            throw RestoException.wrap(e).format("saved-image-cleaner-starting-mode=%s is malformed. Valid modes are: %s",
                    modeString, Arrays.deepToString(SavedImageCleaner.StartingMode.values())
            );
        }
    }

    public int getSavedImageCleanerUnusedKeepDays() {
        // Defaults to 7 when unset.
        return getPropertyOptional("saved-image-cleaner-unused-keep-days", PropertyType.INTEGER, 7);
    }

    public int getSavedImageCleanerMissingReferencesLimit() {
        // Defaults to 100 when unset.
        return getPropertyOptional("saved-image-cleaner-missing-references-limit", PropertyType.INTEGER, 100);
    }

    public boolean isApplyRegionalFeaturesOnStartup() {
        // Required flag.
        return getProperty("apply-regional-features-on-startup", PropertyType.BOOLEAN);
    }

    public boolean isDisableFifoCosts() {
        // Required flag.
        return getProperty("disable-fifo-costs", PropertyType.BOOLEAN);
    }

    public boolean isAccountingOnlyInChain() {
        // Required flag.
        return getProperty("accounting-only-in-chain", PropertyType.BOOLEAN);
    }

    public boolean isForceCreateInvoiceForDifferentJurpersons() {
        // Reads force-create-invoices-for-different-jurpersons and is off by default.
        return getPropertyOptional("force-create-invoices-for-different-jurpersons", PropertyType.BOOLEAN, false);
    }

    public boolean isFranchiseReplicationEnabled() {
        // Optional and off by default.
        return getPropertyOptional("franchise-replication-enabled", PropertyType.BOOLEAN, false);
    }

    public boolean isEffectivelyEnableReplication() {
        // If enable-replication is off, nothing else is checked. After that, only non-chain
        // servers whose license uid is in the developer list get the URL check.
        if (!isEnableReplication()) {
            return false;
        }
        // Chain servers, and servers with any other license uid, skip straight to true.
        if (!ServerInstance.isChain() && DEVELOPER_LICENSE_IIKOUIDS.contains(LicenseService.getLicenseIikoUid())) {
            // Each map step turns a null into an empty Optional. Missing chain settings, missing
            // remote settings or a missing URL all end with isPresent false, which falls through
            // to true.
            Optional<String> url = Optional.of(RestoServiceLocator.get(ReplicationDao.class))
                    .map(ReplicationDao::getChainConnectionSettings)
                    .map(ChainConnectionSettings::getRemoteServerSettings)
                    .map(RemoteServerSettings::getUrl);
            if (url.isPresent()) {
                Set<String> developerAllowedChainConnectionUrls = getDeveloperAllowedChainConnectionUrls();

                // Uses exact string matching, so a trailing slash or a case difference in the
                // configured URL disables replication.
                boolean isEffectivelyEnableReplication = developerAllowedChainConnectionUrls.contains(url.get());
                if (!isEffectivelyEnableReplication) {
                    LOG.debug.format("No one url in developer-chain-connection-urls property corresponds to ChainConnectionSettings url. Replication is disabled.%n" +
                                    "developer-chain-connection-urls=%s%n" +
                                    "ChainConnectionSettings url=%s",
                            developerAllowedChainConnectionUrls, url.get());
                }
                return isEffectivelyEnableReplication;
            }
        }
        // Reached when the whitelist does not apply or no chain URL is configured.
        return true;
    }

    public boolean isEnableReplication() {
        // Optional and off by default. isEffectivelyEnableReplication builds on it.
        return getPropertyOptional("enable-replication", PropertyType.BOOLEAN, false);
    }

    @NotNull
    public Set<String> getDeveloperAllowedChainConnectionUrls() {
        // An unset key gives an empty set, and empty tokens are dropped.
        return Arrays.stream(COMMA_OR_BLANK.split(
                (getPropertyOptional("developer-allowed-chain-connection-urls", PropertyType.STRING, "")))
        ).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
    }

    @NotNull
    public String getPushReplicationNatsServerUrl() {
        // Required string.
        return getProperty("push-replication-nats-server-url", PropertyType.STRING);
    }

    public boolean isPushReplicationMessageCompressionEnabled() {
        // Required flag.
        return getProperty("push-replication-message-compression-enabled", PropertyType.BOOLEAN);
    }

    public int getPushReplicationMaxItemsPerMessage() {
        // Required integer.
        return getProperty("push-replication-max-items-per-message", PropertyType.INTEGER);
    }

    public int getPushReplicationMaxMessagesPerRevision() {
        // Required integer.
        return getProperty("push-replication-max-messages-per-revision", PropertyType.INTEGER);
    }

    public int getPushReplicationMaxMessageSizeKb() {
        // Required integer.
        return getProperty("push-replication-max-message-size-kb", PropertyType.INTEGER);
    }

    public int getPushReplicationInactiveThresholdSec() {
        // Defaults to 30 * 60 = 1800 seconds.
        return getPropertyOptional("push-replication-inactive-threshold-sec", PropertyType.INTEGER, 30 * 60);
    }

    public boolean isAllowAssemblyChartChangesInReplicationRms() {
        // Optional and off by default.
        return getPropertyOptional("allow-assembly-chart-changes-in-replication-rms", PropertyType.BOOLEAN, false);
    }

    public boolean isRecomputePreparedAssemblyChartsByCron() {
        // Required flag.
        return getProperty("recompute-prepared-assembly-charts-by-cron", PropertyType.BOOLEAN);
    }

    @Override
    public boolean isReplicationEntitiesIdsCheckInDbEnabled() {
        // Required flag, exposed through the core properties interface.
        return getProperty("replication-entities-ids-check-in-db-enabled", PropertyType.BOOLEAN);
    }

    public double getReplicationEntitiesIdsCheckFalsePositiveProbability() {
        // The text is parsed as a BigDecimal and then converted to double, so any decimal text
        // such as 0.01 works and non-numeric text throws, naming the key.
        return getProperty("replication-entities-ids-check-false-positive-probability", PropertyType.DECIMAL).doubleValue();
    }

    public int getReplicationEntitiesIdsBloomFilterMinimumSize() {
        // Required integer.
        return getProperty("replication-entities-ids-bloom-filter-minimum-size", PropertyType.INTEGER);
    }

    public boolean isReplicationSkipLoadNonUpdatedEntities() {
        // Required flag.
        return getProperty("replication-skip-load-non-updated-entities", PropertyType.BOOLEAN);
    }

    public boolean isReplicationSkipProcessingNotUpdatedMenuChangeDocumentItems() {
        // Required flag.
        return getProperty("replication-skip-processing-not-updated-menu-change-document-items", PropertyType.BOOLEAN);
    }

    public boolean isReplicationValidateOptimizedEntitiesExport() {
        // Required flag.
        return getProperty("replication-validate-optimized-entities-export", PropertyType.BOOLEAN);
    }

    public boolean isReplicationInitialExportFromMemoryEnabled() {
        // Required flag.
        return getProperty("replication-initial-export-from-memory-enabled", PropertyType.BOOLEAN);
    }

    public GroupOrderIdValidationSeverity getGroupOrderIdValidationSeverity() {
        // Defaults to STRICT. The text is upper-cased before valueOf so that strict and Strict
        // also match, and an unknown value throws listing the supported constants.
        String raw = getPropertyOptional("group-order-id-validation-severity", PropertyType.STRING, "STRICT").toUpperCase();
        try {
            return GroupOrderIdValidationSeverity.valueOf(raw);
        } catch (IllegalArgumentException e) {
            throw RestoException.wrap(e).format(
                    "Unsupported group-order-id-validation-severity property value. Supported values: %s," +
                            " provided value: %s",
                    Arrays.asList(GroupOrderIdValidationSeverity.values()), raw
            );
        }
    }

    public boolean isEnableFrontErrormessages() {
        // Required flag.
        return getProperty("enable-front-errormessages", PropertyType.BOOLEAN);
    }

    public boolean isFrontDisplaySalary() {
        // Required flag.
        return getProperty("front-display-salary", PropertyType.BOOLEAN);
    }

    public boolean isFrontDisplayReceipts() {
        // Required flag.
        return getProperty("front-display-receipts", PropertyType.BOOLEAN);
    }

    public boolean isAllowAnonymousTerminals() {
        // Required flag.
        return getProperty("allow-anonymous-terminals", PropertyType.BOOLEAN);
    }

    public boolean isGetAnonymousTerminalsByXForwardedFor() {
        // Required flag.
        return getProperty("get-anonymous-terminals-by-x-forwarded-for", PropertyType.BOOLEAN);
    }

    public boolean isGetAnonymousTerminalsByName() {
        // Required flag.
        return getProperty("get-anonymous-terminals-by-name", PropertyType.BOOLEAN);
    }

    public String getEdition() {
        // Defaults to the text default.
        return getPropertyOptional("edition", PropertyType.STRING, "default");
    }

    @NotNull
    public DbVendor getDbVendor() {
        // A connection URL wins. When its prefix matches a vendor, db-vendor is ignored. Without a
        // URL the db-vendor text decides, and an unset db-vendor becomes "", which parseDbVendor
        // rejects.
        String connectionUrl = getPropertyOptional(
                "db-user-connection-url",
                RestoProperties.PropertyType.STRING
        );
        String dbVendorStr = getPropertyOptional(
                "db-vendor",
                RestoProperties.PropertyType.STRING,
                ""
        );
        if (connectionUrl == null) {
            return parseDbVendor(dbVendorStr);
        }
        // Vendors are tried in enum order, and the first one whose JDBC prefix starts the URL
        // wins.
        for (DbVendor dbVendor : DbVendor.values()) {
            if (connectionUrl.startsWith(dbVendor.getJdbcUrlPrefix())) {
                return dbVendor;
            }
        }
        // A URL that matches no prefix can still be used when db-vendor names the vendor.
        // Otherwise the error shows the URL through getMaskedUrl.
        if (StringUtils.isEmpty(dbVendorStr)) {
            throw RestoException.format(
                    "Property 'db-vendor' is not specified and we cannot guess it using value of 'db-user-connection-url'. " +
                            "One of prefixes expected: %s, but found: %s",
                    Arrays.stream(DbVendor.values()).map(DbVendor::getJdbcUrlPrefix).collect(Collectors.toList()),
                    DbVendor.getMaskedUrl(connectionUrl)
            );
        } else {
            return parseDbVendor(dbVendorStr);
        }
    }

    @NotNull
    private static DbVendor parseDbVendor(@NotNull String dbVendorStr) {
        // Case-sensitive exact match on postgres or mssql only, so Postgres or an empty string
        // throws IllegalArgumentException.
        switch (dbVendorStr) {
            case "postgres" -> {
                return DbVendor.POSTGRES;
            }
            case "mssql" -> {
                return DbVendor.MSSQL;
            }
            default -> throw new IllegalArgumentException(
                    String.format("Unknown db-vendor: '%s'. Must be '%s' or '%s'",
                            dbVendorStr, DbVendor.POSTGRES.name().toLowerCase(), DbVendor.MSSQL.name().toLowerCase()));
        }
    }

    @NotNull
    public Dialect getDbVendorDialect() {
        // A vendor with no entry in DbDialect.DIALECTS fails with a NullPointerException. Its
        // message is built only when that happens.
        var dbVendor = getDbVendor();
        return Objects.requireNonNull(
                DbDialect.DIALECTS.get(dbVendor), () -> String.format(
                        "db-vendor is not implemented: %s. Try %s or %s", dbVendor, DbVendor.POSTGRES.name().toLowerCase(), DbVendor.MSSQL.name().toLowerCase()
                )
        );
    }

    public String getDbMasterConnectionUrl() {
        // Precedence is db-master-connection-url, then db-user-connection-url, then a URL built
        // from sqlserver-* keys using the vendor's master database name. Either explicit URL is
        // rejected if any sqlserver- key is also set.
        String masterConnectionUrl = getPropertyOptional("db-master-connection-url", PropertyType.STRING);
        String userConnectionUrl = getPropertyOptional("db-user-connection-url", PropertyType.STRING);
        if (masterConnectionUrl != null) {
            assertNoOldConnectionProperties("db-master-connection-url");
            return masterConnectionUrl;
        }
        if (userConnectionUrl != null) {
            assertNoOldConnectionProperties("db-user-connection-url");
            return userConnectionUrl;
        }
        return createConnectionString(getDbVendor().getMasterDbName());
    }

    public String getDbUserConnectionUrl() {
        // Same precedence as the master URL but without the master key. The built URL defaults the
        // database name to Resto.
        String connectionUrl = getPropertyOptional("db-user-connection-url", PropertyType.STRING);
        if (connectionUrl != null) {
            assertNoOldConnectionProperties("db-user-connection-url");
            return connectionUrl;
        }

        String dbName = getPropertyOptional("sqlserver-dbname", PropertyType.STRING, "Resto");
        return createConnectionString(dbName);
    }

    private void assertNoOldConnectionProperties(String connectionStringPropertyName) {
        // The URL is read again only for the error message, where it is masked by getMaskedUrl.
        String connectionUrl = getPropertyOptional(connectionStringPropertyName, PropertyType.STRING, "");
        // Any key starting with sqlserver- counts as a conflict with an explicit URL, including
        // the sqlserver-jdbc- keys and every other sqlserver- setting.
        Properties oldProperties = PropertiesUtils.getPropertiesWithPrefix(environment.getProperties(), "sqlserver-");
        if (!oldProperties.isEmpty()) {
            // The conflicting lines are sorted so the listing comes out the same whatever order
            // the Properties iterate in.
            throw RestoException.format(
                    "Property '%s' cannot be specified altogether with any properties starting with 'sqlserver-'.%n" +
                            "Please, specify either connection url or set of separate properties to connect to database.%n" +
                            "Conflicting properties:%n" +
                            "%s=%s%n" +
                            "and%n" +
                            "%s",
                    connectionStringPropertyName,
                    connectionStringPropertyName, DbVendor.getMaskedUrl(connectionUrl),
                    oldProperties.entrySet().stream()
                            // password values are masked so they don't end up in error messages
                            .map(entry -> String.format("sqlserver-%s=%s%n", entry.getKey(),
                                    String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT).contains("password")
                                            ? "***" : entry.getValue()))
                            .sorted()
                            .collect(Collectors.joining())
            );
        }
    }

    private String createConnectionString(String dbName) {
        // Builds a JDBC URL from separate sqlserver-* keys. The username defaults to resto, and
        // the vendor decides the URL layout.
        DbVendor dbVendor = getDbVendor();
        final String username = getPropertyOptional("sqlserver-username", PropertyType.STRING, "resto");
        final String password = getPropertyOptional("sqlserver-password", PropertyType.STRING, "<db-password>");
        switch (dbVendor) {
            case MSSQL -> {
                // LinkedHashMap keeps insertion order, so the URL parameters always appear in the
                // same order.
                Map<String, String> props = new LinkedHashMap<>();
                // The instance defaults to RESTO and named pipes default to true.
                String instance = getPropertyOptional("sqlserver-instance", PropertyType.STRING, "RESTO");
                Boolean namedPipes = getPropertyOptional("sqlserver-use-named-pipes", PropertyType.BOOLEAN, true);
                props.put("instance", instance);
                props.put("user", username);
                props.put("password", password);
                props.put("namedPipe", Boolean.toString(namedPipes));
                // Fixed driver tuning values. They can be overridden because the sqlserver-jdbc-
                // entries are added after them.
                props.put("bufferMaxMemory", "16384");
                props.put("bufferMinPackets", "64");
                props.put("lobBuffer", "1048576");
                props.put("socketTimeout", "10800");
                props.put("socketKeepAlive", "true");

                // Keys arrive without the sqlserver-jdbc- prefix, so
                // sqlserver-jdbc-socketTimeout=600 replaces socketTimeout=10800. New keys are
                // appended after the defaults.
                Properties propsJdbc = PropertiesUtils.getPropertiesWithPrefix(environment.getProperties(), "sqlserver-jdbc-");
                props.putAll((Map) propsJdbc);

                String host = getPropertyOptional("sqlserver-host", PropertyType.STRING, ".");
                String result = String.format("%s://%s/%s;%s",
                        dbVendor.getJdbcUrlPrefix(),
                        host,
                        dbName,
                        props.entrySet().stream()
                                .map(e -> e.getKey() + "=" + e.getValue())
                                .collect(Collectors.joining(";"))
                );
                return result;
            }
            case POSTGRES -> {
                String host = getPropertyOptional("sqlserver-host", PropertyType.STRING, "localhost");
                Map<String, String> props = new LinkedHashMap<>();
                props.put("user", username);
                props.put("password", password);
                props.put("socketTimeout", "10800");
                props.put("tcpKeepAlive", "true");

                // Same override rule as the MSSQL branch: driver keys from sqlserver-jdbc- replace
                // or extend the defaults above.
                Properties propsJdbc = PropertiesUtils.getPropertiesWithPrefix(environment.getProperties(), "sqlserver-jdbc-");
                props.putAll((Map) propsJdbc);

                String result = String.format("%s://%s/%s?%s",
                        dbVendor.getJdbcUrlPrefix(),
                        host,
                        dbName,
                        props.entrySet().stream()
                                .map(e -> e.getKey() + "=" + e.getValue())
                                .collect(Collectors.joining("&"))
                );
                return result;
            }
            // Any vendor without a branch above ends here.
            default -> throw new IllegalStateException("Unknown db vendor: " + dbVendor);
        }
    }

    public Set<Class<CachedEntity>> getForceLoadClasses() {
        // A read-only view of the live set that init fills, not a copy.
        return Collections.unmodifiableSet(forceLoadClasses);
    }

    public String getSqlserverHost() {
        // Derived from the effective user URL, so it works whether that URL was configured or
        // built from sqlserver-* keys.
        return getDbVendor().getHost(getDbUserConnectionUrl());
    }

    public String getSqlserverInstance() {
        // Reads the INSTANCE driver parameter from the same effective user URL.
        return DbVendor.findDriverValue(getDbUserConnectionUrl(), "INSTANCE");
    }

    public String getDbBackupPath() {
        // Required path.
        return getProperty("dbbackup-path", PropertyType.STRING);
    }

    @Nullable
    public String getDbBackupCopyPath() {
        // Optional. Returns null when unset.
        return getPropertyOptional("dbbackup-copy-path", PropertyType.STRING);
    }

    @Nullable
    public String getDbdataPath() {
        // Required, but blank text becomes null, so an empty value means no data path.
        return StringUtils.trimToNull(getProperty("dbdata-path", PropertyType.STRING));
    }

    @Nullable
    public String getDblogPath() {
        String result = getPropertyOptional("dblog-path", PropertyType.STRING);
        // When dblog-path is unset the data path is used, and that path requires dbdata-path to be
        // set.
        return result == null ? getDbdataPath() : result;
    }

    public int getSqlServerMaxQueryParamsCount() {
        // Defaults to 1900.
        return getPropertyOptional("sqlserver-max-query-param-count", PropertyType.INTEGER, 1900);
    }

    public int getSqlServerMaxQuerySplitCount() {
        // Defaults to 5.
        return getPropertyOptional("sqlserver-max-query-split-count", PropertyType.INTEGER, 5);
    }

    public int getDbDefaultStatementTimeoutMs() {
        // Defaults to 10800000 ms, which is three hours. The three timeouts below use the same
        // default.
        return getPropertyOptional("db-default-statement-timeout-ms", PropertyType.INTEGER, 10800000);
    }

    public int getDbDefaultTransactionTimeoutMs() {
        // Same three-hour default as the statement timeout.
        return getPropertyOptional("db-default-transaction-timeout-ms", PropertyType.INTEGER, 10800000);
    }

    public int getDbFlushTransactionTimeoutMs() {
        // Same three-hour default as the statement timeout.
        return getPropertyOptional("db-flush-transaction-timeout-ms", PropertyType.INTEGER, 10800000);
    }

    public int getDbRevisionUpdateTransactionTimeoutMs() {
        // Same three-hour default as the statement timeout.
        return getPropertyOptional("db-revision-update-transaction-timeout-ms", PropertyType.INTEGER, 10800000);
    }

    public boolean isDumpUnsavedData() {
        // Required flag.
        return getProperty("dump-unsaved-data", PropertyType.BOOLEAN);
    }

    public boolean isLoadUnsavedData() {
        // Reads the key try-load-unsaved-data and is required.
        return getProperty("try-load-unsaved-data", PropertyType.BOOLEAN);
    }

    public boolean isAllowHandCardRoll() {
        // Required flag.
        return getProperty("allow-hand-card-roll", PropertyType.BOOLEAN);
    }

    public boolean getAutopayInternalTransfer() {
        // Optional and off by default.
        return getPropertyOptional("autopay-internal-transfer", PropertyType.BOOLEAN, false);
    }

    public boolean isDisableBackgroundTasks() {
        // Required flag.
        return getProperty("disable-background-tasks", PropertyType.BOOLEAN);
    }

    public boolean isDisableMulticaster() {
        // Required flag.
        return getProperty("disable-multicaster", PropertyType.BOOLEAN);
    }

    public boolean isDisableThreadPriorities() {
        // Reads the key disable-threads-priorities and is required.
        return getProperty("disable-threads-priorities", PropertyType.BOOLEAN);
    }

    public boolean isDeadlockManagerEnabled() {
        // Read by init into DeadlockManager. It is on by default.
        return getPropertyOptional("deadlock-manager-enabled", PropertyType.BOOLEAN, true);
    }

    public boolean isDeadlockManagerStrict() {
        // Read by init into DeadlockManager. It is off by default.
        return getPropertyOptional("deadlock-manager-strict", PropertyType.BOOLEAN, false);
    }

    public boolean isThreadDumpShowLocks() {
        // Optional and on by default.
        return getPropertyOptional("thread-dump-show-locks", PropertyType.BOOLEAN, true);
    }

    public boolean isThreadDumpShowOsStats() {
        // Optional and on by default.
        return getPropertyOptional("thread-dump-show-os-stats", PropertyType.BOOLEAN, true);
    }

    public int getThreadDumpScheduledDelaySeconds() {
        // Defaults to 5 * 60 = 300 seconds.
        return getPropertyOptional("thread-dump-scheduled-delay-seconds", PropertyType.INTEGER, 5 * 60);
    }

    public boolean isProfileMethodCalls() {
        // Required flag.
        return getProperty("profile-method-calls", PropertyType.BOOLEAN);
    }

    @Override
    public int getBroadcastUdpPort() {
        // Required integer, exposed through the core properties interface.
        return getProperty("broadcast-udp-port", PropertyType.INTEGER);
    }

    public boolean isEnableFrontTimeouts() {
        // Reads the key enable-front-timeout-block and is required.
        return getProperty("enable-front-timeout-block", PropertyType.BOOLEAN);
    }

    public boolean isEnableVersionCheck() {
        // Required flag.
        return getProperty("enable-version-check", PropertyType.BOOLEAN);
    }

    @Nullable
    public String getMinimalFrontVersion() {
        // Optional. Blank text becomes null.
        return StringUtils.trimToNull(getPropertyOptional("minimal-front-version", PropertyType.STRING));
    }

    public boolean isAllowRequiresSync() {
        // Optional and on by default.
        return getPropertyOptional("allow-requires-sync", PropertyType.BOOLEAN, true);
    }

    public int getMinFlushPeriodSec() {
        // Required integer.
        return getProperty("db-min-flush-period-sec", PropertyType.INTEGER);
    }

    public int getMaxFlushPeriodSec() {
        // Required integer.
        return getProperty("db-max-flush-period-sec", PropertyType.INTEGER);
    }

    public int getFlushAttemptCount() {
        // Defaults to 3 attempts.
        return getPropertyOptional("db-flush-attempt-count", PropertyType.INTEGER, 3);
    }

    public int getFlushCheckDbProcessWaitPeriodSec() {
        // Required integer.
        return getProperty("flush-check-db-process-wait-period-sec", PropertyType.INTEGER);
    }

    public int getSessionCheckDbProcessThresholdDurationSec() {
        // Required integer.
        return getProperty("session-check-db-process-threshold-duration-sec", PropertyType.INTEGER);
    }

    public boolean isKillDbProcessCheckFlushTaskEnabled() {
        // Required flag.
        return getProperty("kill-db-process-check-flush-task-enabled", PropertyType.BOOLEAN);
    }

    public boolean isKillDbProcessCheckServiceCallEnabled() {
        // Required flag.
        return getProperty("kill-db-process-check-service-call-enabled", PropertyType.BOOLEAN);
    }

    public int getFlushAlarmThresholdSec() {
        // The key is spelled flush-alarm-treshold-sec, and that spelling must be used in the
        // configuration.
        return getProperty("flush-alarm-treshold-sec", PropertyType.INTEGER);
    }

    public int getFlushFatalThresholdSec() {
        // The key is spelled flush-fatal-treshold-sec.
        return getProperty("flush-fatal-treshold-sec", PropertyType.INTEGER);
    }

    public boolean isAllowFlushInSafeMode() {
        // Optional and off by default.
        return getPropertyOptional("allow-flush-in-safe-mode", PropertyType.BOOLEAN, false);
    }

    public int getFlushDeleteAndSaveOnUpdateThreshold() {
        // Required integer.
        return getProperty("flush-delete-and-save-on-update-threshold", PropertyType.INTEGER);
    }

    public TransactionIsolationCheckMode getTransactionIsolationCheckMode() {
        // Picks the first token that is a known mode name. For example, "foo, NONE" gives NONE,
        // while text containing no known name throws. Names are matched case-sensitively against
        // NAMES.
        String raw = getTransactionIsolationCheckModeRaw();
        return Arrays.stream(COMMA_OR_BLANK.split(raw))
                .filter(StringUtils::isNotBlank)
                .filter(TransactionIsolationCheckMode.NAMES::contains)
                .map(TransactionIsolationCheckMode::valueOf)
                .findFirst()
                .orElseThrow(() -> RestoException.format("transaction-isolation-check-mode not set. Raw value: %s", raw));
    }

    public String getTransactionIsolationCheckModeRaw() {
        // Defaults to the name of NONE, so an unset key resolves to NONE. The key is listed in
        // ONLINE_PROPERTIES, and since it is re-read on every call a live change takes effect
        // immediately.
        return getPropertyOptional("transaction-isolation-check-mode", PropertyType.STRING, TransactionIsolationCheckMode.NONE.name());
    }

    @NotNull
    public RevisionIncrementMode getDbRevisionIncrementModeForProductWriteoffTransactions() {
        // An unset or empty value gives NEED_UPDATE. Any other text must match a constant exactly,
        // or valueOf throws IllegalArgumentException.
        String modeName = getPropertyOptional("db-revision-increment-mode-for-product-writeoff-transactions", PropertyType.STRING);
        return StringUtils.isEmpty(modeName)
                ? RevisionIncrementMode.NEED_UPDATE
                : RevisionIncrementMode.valueOf(modeName);
    }

    public boolean isIgnoreUpdatedEntitiesOnFirstImportInChain() {
        // Optional and on by default.
        return getPropertyOptional("ignore-updated-entities-on-first-import-in-chain", PropertyType.BOOLEAN, true);
    }

    @Nullable
    public Integer getSleepOnFlushInSeconds() {
        // Optional. Returns null when unset.
        return getPropertyOptional("sleep-on-flush-in-seconds", PropertyType.INTEGER);
    }

    public boolean isReserializeEntitiesXml() {
        // Required flag.
        return getProperty("reserialize-entities-xml", PropertyType.BOOLEAN);
    }

    public boolean isAllowTestSetup() {
        // Required flag.
        return getProperty("allow-test-setup", PropertyType.BOOLEAN);
    }

    public boolean isAllowTestExceptions() {
        // Required flag.
        return getProperty("allow-test-exceptions", PropertyType.BOOLEAN);
    }

    public int getAgentQueueRequestTimeout() {
        // Required integer.
        return getProperty("agent-queue-request-timeout", PropertyType.INTEGER);
    }

    public int getAgentQueueResultTimeout() {
        // Required integer.
        return getProperty("agent-queue-result-timeout", PropertyType.INTEGER);
    }

    public int getAgentQueueGetTimeout() {
        // Required integer.
        return getProperty("agent-queue-get-timeout", PropertyType.INTEGER);
    }

    public int getMaxLogFileAgeDays() {
        // Required integer. setMaxLogFilesAgeDays rewrites it.
        return getProperty("max-log-file-age-days", PropertyType.INTEGER);
    }

    public void setMaxLogFilesAgeDays(long days) {
        // Reconfigures the non-trace rolling appenders with the age in milliseconds and in days
        // before storing the value. If reconfiguration throws, the stored value is left unchanged.
        // For example, 7 days passes 604800000 ms.
        LoggerSetupHelper.reconfigureRollingAppenders(DateUtils.MILLIS_PER_DAY * days, days, false);
        environment.getProperties().setProperty("max-log-file-age-days", Long.toString(days));
    }

    public int getMaxTraceLogFileAgeDays() {
        // Required integer. setMaxTraceLogFilesAgeDays rewrites it.
        return getProperty("max-trace-log-file-age-days", PropertyType.INTEGER);
    }

    public void setMaxTraceLogFilesAgeDays(long days) {
        // Same steps as setMaxLogFilesAgeDays, with the trace flag set to true.
        LoggerSetupHelper.reconfigureRollingAppenders(DateUtils.MILLIS_PER_DAY * days, days, true);
        environment.getProperties().setProperty("max-trace-log-file-age-days", Long.toString(days));
    }

    @NotNull
    public Set<String> getTraceLogsEnabled() {
        // Required. Tokens are lower-cased with Locale.ROOT and blanks are dropped, so "Sql, HTTP"
        // becomes sql and http.
        String raw = getProperty("trace-logs-enabled", PropertyType.STRING);
        return Arrays.asList(COMMA_OR_BLANK.split(raw))
                .stream()
                .filter(StringUtils::isNotBlank)
                .map(s -> s.toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
    }

    public void setTraceLogsEnabled(String raw) {
        // Stores the raw text first, then re-reads it through getTraceLogsEnabled so the appenders
        // get exactly the set the getter would return.
        environment.getProperties().setProperty("trace-logs-enabled", raw);

        Set<String> parsed = getTraceLogsEnabled();
        LoggerSetupHelper.reconfigureEnabledTraceAppenders(parsed);
    }

    @NotNull
    public Set<String> getFilteredLogMethods() {
        // Required. Case is kept here, unlike trace-logs-enabled.
        String raw = getProperty("filtered-log-methods", PropertyType.STRING);
        return Arrays.asList(COMMA_OR_BLANK.split(raw)).stream()
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
    }

    @NotNull
    public Set<String> getStartupAllowedMethods() {
        // Trimmed before splitting. An unset key gives an empty set.
        String raw = getPropertyOptional("startup-allowed-methods", PropertyType.STRING, "").trim();
        return Arrays.stream(COMMA_OR_BLANK.split(raw))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
    }

    public int getStartupLogMaxArchiveCount() {
        // Defaults to 12.
        return getPropertyOptional("startup-log-max-archive-count", PropertyType.INTEGER, 12);
    }

    public boolean isStartupJvmCrashLogEnabled() {
        // Required flag.
        return getProperty("startup-jvm-crash-log-enabled", PropertyType.BOOLEAN);
    }

    @NotNull
    public String getStartupJvmCrashLogFormat() {
        // Required string.
        return getProperty("startup-jvm-crash-log-format", PropertyType.STRING);
    }

    public boolean isImportFrontDataLogVerbose() {
        // Required flag.
        return getProperty("import-front-data-log-verbose", PropertyType.BOOLEAN);
    }

    public int getImportFrontDataLogMaxAgeSec() {
        // Required integer.
        return getProperty("import-front-data-log-max-age-sec", PropertyType.INTEGER);
    }

    public boolean isLogStacktraceDeduplicationEnabled() {
        // Required flag.
        return getProperty("log-stacktrace-deduplication-enabled", PropertyType.BOOLEAN);
    }

    public boolean isNewDbEnabled() {
        // Required flag.
        return getProperty("new-db-enabled", PropertyType.BOOLEAN);
    }

    @NotNull
    public String getNewDbCollationMssql() {
        // The new key wins when it is set. Otherwise the older sqlserver-collation key is used,
        // then Cyrillic_General_CI_AS.
        String oldPropertyValue = getPropertyOptional("sqlserver-collation", PropertyType.STRING, "Cyrillic_General_CI_AS");
        String newPropertyValue = getPropertyOptional("new-db-collation-mssql", PropertyType.STRING);
        return newPropertyValue == null ? oldPropertyValue : newPropertyValue;
    }

    @NotNull
    public String getNewDbCollationPostgres() {
        // Defaults to an empty string, never null.
        return getPropertyOptional("new-db-collation-postgres", PropertyType.STRING, "");
    }

    public boolean isDemoDbEnabled() {
        // Required flag.
        return getProperty("demo-db-enabled", PropertyType.BOOLEAN);
    }

    public String getDemoDbZipPath() {
        // The default path is built from getRestoServerHome on every call.
        return getPropertyOptional("demo-db-zip-path", PropertyType.STRING, environment.getRestoServerHome() + "/DemoDatabases/DemoDatabase.zip");
    }

    @Nullable
    public String getDemoDbBakPath() {
        // Optional. Returns null when unset.
        return getPropertyOptional("demo-db-bak-path", PropertyType.STRING);
    }

    public int getWatchdogNotifyIntervalSec() {
        // Required integer.
        return getProperty("watchdog-notify-interval-sec", PropertyType.INTEGER);
    }

    @NotNull
    public List<String> getLicenseServiceUrl() {
        // Split on whitespace only, so commas stay inside an entry. When the key is unset, the
        // built-in BrandInfo.LICENSE_SERVERS text is split the same way.
        String raw = getPropertyOptional("license-server-url", PropertyType.STRING);
        return raw == null
                ? Lists.newArrayList(
                Arrays.stream(BLANK.split(BrandInfo.LICENSE_SERVERS)).filter(StringUtils::isNotBlank).collect(Collectors.toList())
        )
                : Arrays.stream(BLANK.split(raw)).filter(StringUtils::isNotBlank).collect(Collectors.toList());
    }

    @Nullable
    public String getUocRegistrationUrl() {
        // A blank or unset value gives null.
        return StringUtils.trimToNull(getPropertyOptional("uoc-server-url", PropertyType.STRING));
    }

    public int getUocTimeoutMillis() {
        // Reads uoc-connection-timeout and defaults to 5000.
        return getPropertyOptional("uoc-connection-timeout", PropertyType.INTEGER, 5000);
    }

    public int getUocSoTimeoutMillis() {
        // Reads uoc-so-timeout and defaults to 1000.
        return getPropertyOptional("uoc-so-timeout", PropertyType.INTEGER, 1000);
    }

    public boolean isUocSendUsers() {
        // Optional and on by default.
        return getPropertyOptional("uoc-send-users", PropertyType.BOOLEAN, true);
    }

    public int getUocEntitiesBatchSize() {
        // Reads the key uoc-update-batch-size and is required.
        return getProperty("uoc-update-batch-size", PropertyType.INTEGER);
    }

    public String getTransportServerUri() {
        // Required string.
        return getProperty("transport-server-uri", PropertyType.STRING);
    }

    public int getLicenseNotifyBeforeOfflinePeriodEndsDays() {
        // Defaults to 7.
        return getPropertyOptional("license-notify-before-offline-period-ends-days", PropertyType.INTEGER, 7);
    }

    public boolean isForceDeveloperSandboxMode() {
        // The force-developer-license key, when set, overrides force-developer-sandbox-mode, which
        // only supplies the default. If both are unset the result is false.
        boolean isSandboxModeForced = getPropertyOptional("force-developer-sandbox-mode", PropertyType.BOOLEAN, false);
        return getPropertyOptional("force-developer-license", PropertyType.BOOLEAN, isSandboxModeForced);
    }

    public int getLicenseNotifyBeforeExpireDays() {
        // Defaults to 7.
        return getPropertyOptional("license-notify-before-expire-days", PropertyType.INTEGER, 7);
    }

    public String getLicenseDataNewPath() {
        // Required path.
        return getProperty("license-data-new-path", PropertyType.STRING);
    }

    public String getLicenseDataOldPath() {
        // Required path.
        return getProperty("license-data-old-path", PropertyType.STRING);
    }

    public int getLicenseDataSaveInterval() {
        // Required integer.
        return getProperty("license-data-save-interval", PropertyType.INTEGER);
    }

    public int getLicenseDataSaveOnExceptionInterval() {
        // Required integer.
        return getProperty("license-data-save-on-exception-interval", PropertyType.INTEGER);
    }

    @NotNull
    public String getLicenseDefaultIikoUid() {
        // Trimmed. An unset key gives an empty string, never null.
        return getPropertyOptional("license-default-iikouid", PropertyType.STRING, "").trim();
    }

    public boolean isLicenseDefaultIikoUidFetchForced() {
        // Optional and off by default.
        return getPropertyOptional("license-default-iikouid-fetch-forced", PropertyType.BOOLEAN, false);
    }

    @NotNull
    public Set<String> getLicenseFetchOnStart() {
        // Defaults to NEVER, which gives the set {NEVER}. Tokens keep their case.
        String raw = getPropertyOptional("license-fetch-on-start", PropertyType.STRING, "NEVER");
        return Arrays.asList(COMMA_OR_BLANK.split(raw))
                .stream()
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
    }

    public int getLicenseFetchConnectTimeout() {
        // Required integer.
        return getProperty("license-fetch-connect-timeout", PropertyType.INTEGER);
    }

    public int getLicenseFetchReadTimeout() {
        // Required integer.
        return getProperty("license-fetch-read-timeout", PropertyType.INTEGER);
    }

    public boolean isIikoUserEnabled() {
        // Optional and on by default.
        return getPropertyOptional("iiko-user-enabled", PropertyType.BOOLEAN, true);
    }

    public int getWarningDiskSpaceMb() {
        // Required integer.
        return getProperty("warning-disk-space-mb", PropertyType.INTEGER);
    }

    public int getFatalDiskSpaceMb() {
        // Required integer.
        return getProperty("fatal-disk-space-mb", PropertyType.INTEGER);
    }

    public boolean isRemoteCallCompressionEnabled() {
        // Required flag.
        return getProperty("remote-call-compression-enabled", PropertyType.BOOLEAN);
    }

    public int getDbSelectPageSize() {
        // Required integer.
        return getProperty("db-select-page-size", PropertyType.INTEGER);
    }

    public int getDbSqlExpressWarningFillPercent() {
        // The key mixes dashes and underscores, as in db-sql-express-warning_fill_percent.
        return getProperty("db-sql-express-warning_fill_percent", PropertyType.INTEGER);
    }

    public int getDbSqlExpressFatalFillPercent() {
        // Same mixed spelling as the warning key.
        return getProperty("db-sql-express-fatal_fill_percent", PropertyType.INTEGER);
    }

    @NotNull
    public List<String> getFreeMemoryCheckSources() {
        // Required and also read by init. There is no blank filtering, so an empty value yields
        // one empty source name.
        String rawValue = getProperty("free-memory-check-source", PropertyType.STRING);
        String[] split = COMMA_OR_BLANK.split(rawValue);
        return Arrays.asList(split);
    }

    public int getFreeMemoryCheckWarningMb() {
        // Required integer.
        return getProperty("free-memory-check-warning-mb", PropertyType.INTEGER);
    }

    public int getFreeMemoryCheckFatalMb() {
        // Required integer.
        return getProperty("free-memory-check-fatal-mb", PropertyType.INTEGER);
    }

    public BigDecimal getFreeMemoryCheckPeriodCutoffRatio() {
        // Parsed as a BigDecimal, so the decimal text is kept exactly.
        return getProperty("free-memory-check-period-cutoff-ratio", PropertyType.DECIMAL);
    }

    public int getFreeMemoryCheckMinimalPeriod() {
        // Required integer.
        return getProperty("free-memory-check-minimal-period", PropertyType.INTEGER);
    }

    public boolean isErrorsNotificationDisabled() {
        // Optional and off by default.
        return getPropertyOptional("errors-notification-disabled", PropertyType.BOOLEAN, false);
    }

    public boolean isHttpProcessorsThreadRenameToRemoteHost() {
        // Optional and off by default.
        return getPropertyOptional("http-processors-thread-rename-to-remote-host", PropertyType.BOOLEAN, false);
    }

    public int getMonitoringUnprocessedDocumentsCountWarning() {
        // Monitoring keys use double dashes as separators. These defaults rise from warning 1 to
        // error 10 to fatal 100.
        return getPropertyOptional("monitoring--documents-unprocessed-count--warning", PropertyType.INTEGER, 1);
    }

    public int getMonitoringUnprocessedDocumentsCountError() {
        return getPropertyOptional("monitoring--documents-unprocessed-count--error", PropertyType.INTEGER, 10);
    }

    public int getMonitoringUnprocessedDocumentsCountFatal() {
        return getPropertyOptional("monitoring--documents-unprocessed-count--fatal", PropertyType.INTEGER, 100);
    }

    public int getMonitoringNegativeBalancesCountWarning() {
        // Negative-balance defaults follow the same 1, 10, 100 scale.
        return getPropertyOptional("monitoring--negative-balances-count--warning", PropertyType.INTEGER, 1);
    }

    public int getMonitoringNegativeBalancesCountError() {
        return getPropertyOptional("monitoring--negative-balances-count--error", PropertyType.INTEGER, 10);
    }

    public int getMonitoringNegativeBalancesCountFatal() {
        return getPropertyOptional("monitoring--negative-balances-count--fatal", PropertyType.INTEGER, 100);
    }

    public int getMonitoringUnclosedSessionsCountWarning() {
        // Unclosed-session defaults are 1, 3 and 10.
        return getPropertyOptional("monitoring--unclosed-sessions-count--warning", PropertyType.INTEGER, 1);
    }

    public int getMonitoringUnclosedSessionsCountError() {
        return getPropertyOptional("monitoring--unclosed-sessions-count--error", PropertyType.INTEGER, 3);
    }

    public int getMonitoringUnclosedSessionsCountFatal() {
        return getPropertyOptional("monitoring--unclosed-sessions-count--fatal", PropertyType.INTEGER, 10);
    }

    public int getMonitoringRamFreePercentWarning() {
        // Free-RAM defaults are 20, 10 and 3, so a lower percentage is the more severe level.
        return getPropertyOptional("monitoring--ram-free-percent--warning", PropertyType.INTEGER, 20);
    }

    public int getMonitoringRamFreePercentError() {
        return getPropertyOptional("monitoring--ram-free-percent--error", PropertyType.INTEGER, 10);
    }

    public int getMonitoringRamFreePercentFatal() {
        return getPropertyOptional("monitoring--ram-free-percent--fatal", PropertyType.INTEGER, 3);
    }

    public int getMonitoringHddFreeSpaceWarning() {
        // Free-disk defaults are 500, 100 and 10, falling with severity.
        return getPropertyOptional("monitoring--hdd-free-space--warning", PropertyType.INTEGER, 500);
    }

    public int getMonitoringHddFreeSpaceError() {
        return getPropertyOptional("monitoring--hdd-free-space--error", PropertyType.INTEGER, 100);
    }

    public int getMonitoringHddFreeSpaceFatal() {
        return getPropertyOptional("monitoring--hdd-free-space--fatal", PropertyType.INTEGER, 10);
    }

    public int getReplicationAllowedDelayMinutes() {
        // Required integer.
        return getProperty("replication-allowed-delay-minutes", PropertyType.INTEGER);
    }

    public int getMonitoringReplicationTimeWarning() {
        // Defaults are 24, 48 and 96, each double the previous level.
        return getPropertyOptional("monitoring--replication-time--warning", PropertyType.INTEGER, 24);
    }

    public int getMonitoringReplicationTimeError() {
        return getPropertyOptional("monitoring--replication-time--error", PropertyType.INTEGER, 48);
    }

    public int getMonitoringReplicationTimeFatal() {
        return getPropertyOptional("monitoring--replication-time--fatal", PropertyType.INTEGER, 96);
    }

    public Integer getNomenclatureTimeToLive() {
        // Defaults to 10 * 60 * 1000 = 600000. getNomenclatureRequestTimeToLive reads the same key
        // with a default of 0.
        return getPropertyOptional("iikonet-nomenclature-request-time-to-live", PropertyType.INTEGER, 10 * 60 * 1000);
    }

    public Integer getSmsTimeToLive() {
        // Defaults to 5000.
        return getPropertyOptional("iikonet-sms-sending-request-time-to-live", PropertyType.INTEGER, 5000);
    }

    public Integer getEmailTimeToLive() {
        // Defaults to 5000.
        return getPropertyOptional("iikonet-email-sending-request-time-to-live", PropertyType.INTEGER, 5000);
    }

    public Boolean isCheckExchangePossibilityEnabled() {
        // Boxed, but never null because of the default.
        return getPropertyOptional("iikonet-enable-exchange-possibility-check", PropertyType.BOOLEAN, Boolean.FALSE);
    }

    public Integer getDefaultIikoBizApiRequestTimeout() {
        // Defaults to 30000.
        return getPropertyOptional("iikonet-default-request-timeout", PropertyType.INTEGER, 30000);
    }

    public boolean isCheckInstallationId() {
        // Optional and on by default.
        return getPropertyOptional("check-installation-id", PropertyType.BOOLEAN, Boolean.TRUE);
    }

    public boolean shouldEnableReadCommittedSnapshot() {
        // Reads set-read-committed-snapshot-on and is on by default.
        return getPropertyOptional("set-read-committed-snapshot-on", PropertyType.BOOLEAN, Boolean.TRUE);
    }

    public boolean shouldDisableAutoShrink() {
        // Optional and on by default.
        return getPropertyOptional("disable-auto-shrink", PropertyType.BOOLEAN, Boolean.TRUE);
    }

    public boolean isDbSqlQueryRewriteEnabled() {
        // Required flag.
        return getProperty("db-sql-query-rewrite-enabled", PropertyType.BOOLEAN);
    }

    public boolean isDbSqlQueryRewriteRuleTableEnabled() {
        // Required flag.
        return getProperty("db-sql-query-rewrite-rule-table-enabled", PropertyType.BOOLEAN);
    }

    public boolean isDbSqlQueryRewriteAddFromComment() {
        // Required flag.
        return getProperty("db-sql-query-rewrite-add-from-comment", PropertyType.BOOLEAN);
    }

    @NotNull
    public Set<OptionRecompileMode> getDbSqlQueryRewriteOptionRecompileMode() {
        // Cached per raw text in optionRecompileModes, so every caller gets the same set instance
        // for the same value and must not modify it.
        String raw = getProperty("db-sql-query-rewrite-option-recompile-mode", PropertyType.STRING);
        return optionRecompileModes.computeIfAbsent(raw, value -> {
            // Tokens for which tryValueOfIgnoreCase returns null are dropped rather than rejected.
            final Set<OptionRecompileMode> result = Arrays.stream(COMMA_OR_BLANK.split(value))
                    .filter(StringUtils::isNotBlank)
                    .map(OptionRecompileMode::tryValueOfIgnoreCase)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            // If nothing is recognised, including when the value is empty, the result is FALSE
            // alone.
            if (result.isEmpty()) {
                return Collections.singleton(OptionRecompileMode.FALSE);
            }
            // TRUE is shorthand and is replaced by EXPLICIT, GUESSED and WHERE_FIELDS. For
            // example, "true" gives those three, and so does "true, explicit".
            if (result.remove(OptionRecompileMode.TRUE)) {
                result.add(OptionRecompileMode.EXPLICIT);
                result.add(OptionRecompileMode.GUESSED);
                result.add(OptionRecompileMode.WHERE_FIELDS);
            }
            return result;
        });
    }

    public boolean isDbGenerateViews() {
        // Optional and off by default.
        return getPropertyOptional("db-generate-views", PropertyType.BOOLEAN, Boolean.FALSE);
    }

    public boolean isFrontRealtimeSalesProcessing() {
        // Optional and on by default.
        return getPropertyOptional("front-realtime-sales-processing", PropertyType.BOOLEAN, Boolean.TRUE);
    }

    @Override
    public int getPortForMulticast() {
        // Reads broadcast-server-port and defaults to 8080.
        return getPropertyOptional("broadcast-server-port", PropertyType.INTEGER, 8080);
    }

    @Override
    public String getServerPathForMulticast() {
        // Defaults to /resto.
        return getPropertyOptional("broadcast-server-path", PropertyType.STRING, "/resto");
    }

    public long getRpcSemaphoreTimeout() {
        // 10 minutes is 600000 ms. toIntExact is needed because INTEGER yields an Integer, so the
        // default must be an int; the result then widens to long.
        return getPropertyOptional("rpc-semaphore-timeout", PropertyType.INTEGER, Math.toIntExact(10 * ChronoUnit.MINUTES.getDuration().toMillis()));
    }

    public int getRemoteCallConnectTimeout() {
        // 3 minutes is 180000 ms.
        return getPropertyOptional("remote-call-connect-timeout", PropertyType.INTEGER, Math.toIntExact(3 * ChronoUnit.MINUTES.getDuration().toMillis()));
    }

    public int getRemoteCallTimeout() {
        // 3 hours is 10800000 ms, well within int range.
        return getPropertyOptional("remote-call-timeout", PropertyType.INTEGER, Math.toIntExact(3 * ChronoUnit.HOURS.getDuration().toMillis()));
    }

    public Integer getScheduledReplicationWaitTimeout() {
        // One hour is 3600000 ms.
        return getPropertyOptional("scheduled-replication-wait-timeout", PropertyType.INTEGER, Math.toIntExact(ChronoUnit.HOURS.getDuration().toMillis()));
    }

    public boolean isFlushBeforeDataExport() {
        // Optional and on by default.
        return getPropertyOptional("flush-before-data-export", PropertyType.BOOLEAN, true);
    }

    public boolean isNewTransformationDocumentWriteoffByAssemblyChart() {
        // Optional and off by default.
        return getPropertyOptional("new-transformation-document-writeoff-by-assembly-chart", PropertyType.BOOLEAN, false);
    }

    public boolean isOnlineSalesPercentCalculation() {
        // Optional and on by default.
        return getPropertyOptional("online-sales-percent-calculation", PropertyType.BOOLEAN, true);
    }

    public String getDatabaseRecoveryModel() {
        // Returned as text with the default FULL, without validation here.
        return getPropertyOptional("db-recovery-model", PropertyType.STRING, "FULL");
    }

    public String getBackupAfterIndexRebuild() {
        // Returned as text with the default DIFFERENTIAL.
        return getPropertyOptional("backup-after-index-rebuild", PropertyType.STRING, "DIFFERENTIAL");
    }

    public boolean isAllowChangeRecoveryModel() {
        // allow-reduce-change-model, when set, overrides allow-change-recovery-model, which only
        // supplies the default. That default is itself true.
        boolean allow = getPropertyOptional("allow-change-recovery-model", PropertyType.BOOLEAN, true);
        return getPropertyOptional("allow-reduce-change-model", PropertyType.BOOLEAN, allow);
    }

    public boolean isDbUpgradeShowLogWrittenSize() {
        // Optional and on by default.
        return getPropertyOptional("db-upgrade-show-log-written-size", PropertyType.BOOLEAN, true);
    }

    public int getDbNumericPrecision() {
        // Defaults to 19.
        return getPropertyOptional("db-numeric-precision", PropertyType.INTEGER, 19);
    }

    public boolean isOfferAutomaticInventoriesToCorrectNegativeBalances() {
        // Optional and off by default.
        return getPropertyOptional("offer-automatic-inventories-to-correct-negative-balances", PropertyType.BOOLEAN, false);
    }

    public int getRestoExecutorTaskDurationLimit() {
        // Defaults to 30000.
        return getPropertyOptional("resto-executor-task-duration-limit", PropertyType.INTEGER, 30000);
    }

    public boolean isRestoExecutorReadonlyOperationEnabled() {
        return Boolean.TRUE.equals(getPropertyOptional("resto-executor-readonly-operation-enabled", PropertyType.BOOLEAN));
    }

    public boolean isInternalTransferIncomingProductAutoReplace() {
        // Optional and off by default.
        return getPropertyOptional("internal-transfer-incoming-product-auto-replace", PropertyType.BOOLEAN, false);
    }

    public boolean authorizeInRestoExecutor() {
        // Optional and off by default.
        return getPropertyOptional("authorize-in-resto-executor", PropertyType.BOOLEAN, false);
    }

    public boolean isForceMergeAllEntitiesWithAssociations() {
        // Optional and off by default.
        return getPropertyOptional("force-merge-all-entities-with-associations", PropertyType.BOOLEAN, false);
    }

    public String getIikoBizServicesUrl() {
        return getPropertyOptional("iiko-biz-services-url", PropertyType.STRING, "http://loyalty.example:8025/");
    }

    public String getIikoBizWebUrl() {
        return getPropertyOptional("iiko-biz-web-url", PropertyType.STRING, "http://loyalty.example/");
    }

    public boolean isLimitMenuRightsByDepartments() {
        // Optional and off by default.
        return getPropertyOptional("limit-menu-rights-by-departments", PropertyType.BOOLEAN, Boolean.FALSE);
    }

    // db general lock support

    public boolean isDbGlobalLockEnabled() {
        // The database-wide lock settings below are all required.
        return getProperty("db-global-lock-enabled", PropertyType.BOOLEAN);
    }

    public int getDbLockRefreshIntervalSec() {
        // Required integer.
        return getProperty("db-lock-refresh-interval-sec", PropertyType.INTEGER);
    }

    public int getDbLockStaleTimeoutSec() {
        // Required integer.
        return getProperty("db-lock-stale-timeout-sec", PropertyType.INTEGER);
    }

    public int getDbLockBreakTimeoutSec() {
        // Required integer.
        return getProperty("db-lock-break-timeout-sec", PropertyType.INTEGER);
    }

    public boolean isDbLockBreakOwnWithNoWait() {
        // Required flag.
        return getProperty("db-lock-break-own-with-no-wait", PropertyType.BOOLEAN);
    }

    public boolean isDbUseSparseColumns() {
        // Optional and on by default.
        return getPropertyOptional("db-use-sparse-columns", PropertyType.BOOLEAN, Boolean.TRUE);
    }

    public int getInitialFileSizeKb() {
        // Defaults to 1024 * 1024 = 1048576 KB.
        return getPropertyOptional("db-initial-file-size-kb", PropertyType.INTEGER, 1024 * 1024);
    }

    public int getFileGrowthSizeKb() {
        // Defaults to 512 * 1024 = 524288 KB.
        return getPropertyOptional("db-file-growth-size-kb", PropertyType.INTEGER, 512 * 1024);
    }

    public String getIikoBizNomenclatureExportAddress() {
        // Required string.
        return getProperty("iikonet-nomenclature-export-address", PropertyType.STRING);
    }

    public String getCheckExchangeExportAddress() {
        // Falls back to the nomenclature export address, which is then required.
        String result = getPropertyOptional("iikonet-rmsapi-export-address", PropertyType.STRING);
        return result == null ? getIikoBizNomenclatureExportAddress() : result;
    }

    public boolean isRestApiJsonPrettyPrintingEnabled() {
        // Required flag.
        return getProperty("rest-api-json-pretty-printing-enabled", PropertyType.BOOLEAN);
    }

    public int getEventCacheMaxItemsCount() {
        // Required integer.
        return getProperty("event-cache-max-items-count", PropertyType.INTEGER);
    }

    public int getEventCacheMaxRevisionsCount() {
        // Required integer.
        return getProperty("event-cache-max-revisions-count", PropertyType.INTEGER);
    }

    public boolean isPriceListItemCacheEnabled() {
        // Reads the key pricelistitem-cache-enabled and is required.
        return getProperty("pricelistitem-cache-enabled", PropertyType.BOOLEAN);
    }

    public int getMenuChangeDocumentLoadDaysOffset() {
        // Required integer.
        return getProperty("menu-change-document-load-days-offset", PropertyType.INTEGER);
    }

    public boolean isPersistentEntitiesToXmlCacheEnabled() {
        // Required flag.
        return getProperty("persistent-entities-to-xml-cache-enabled", PropertyType.BOOLEAN);
    }

    public int getBackUpdateTimeoutMillis() {
        // Reads the key timeout-back-update and is required.
        return getProperty("timeout-back-update", PropertyType.INTEGER);
    }

    public int getEntitiesMaxCachedRevisions() {
        // Required integer.
        return getProperty("entities-max-cached-revisions", PropertyType.INTEGER);
    }

    public boolean isSendFlushedUpdateToFront() {
        // Optional and on by default.
        return getPropertyOptional("send-flushed-update-to-front", PropertyType.BOOLEAN, true);
    }

    public boolean isRawEntitiesUpdateAllowed() {
        // Optional and on by default.
        return getPropertyOptional("raw-entities-update-allowed", PropertyType.BOOLEAN, true);
    }

    public boolean isFullClientCacheUpdateAfterRestart() {
        // Optional and off by default.
        return getPropertyOptional("full-client-cache-update-after-restart", PropertyType.BOOLEAN, false);
    }

    public int getCommonEntitiesUpdateBatchSize() {
        // Defaults to 1000.
        return getPropertyOptional("common-entities-update-batch-size", PropertyType.INTEGER, 1000);
    }

    public int getEntitiesUpdateBatchSize() {
        // Required integer, with no default, unlike the common batch size above.
        return getProperty("entities-update-batch-size", PropertyType.INTEGER);
    }

    public boolean isEntityAdvisoryLockingAllEnabled() {
        // Required flag.
        return getProperty("entity-advisory-locking-all-enabled", PropertyType.BOOLEAN);
    }

    public boolean isEntityAdvisoryLockingCustomerEnabled() {
        // Required flag.
        return getProperty("entity-advisory-locking-customer-enabled", PropertyType.BOOLEAN);
    }

    public String getBackOfficeOlapFieldVisibility() {
        // Defaults to the name of FieldVisibility.PUBLIC and is returned as text.
        return getPropertyOptional("back-office-olap-field-visibility", PropertyType.STRING, FieldVisibility.PUBLIC.name());
    }

    public long getNomenclatureRequestTimeToLive() {
        // Same key as getNomenclatureTimeToLive, but it defaults to 0 when unset and widens to
        // long.
        return getPropertyOptional("iikonet-nomenclature-request-time-to-live", PropertyType.INTEGER, 0);
    }

    public int getAuthUploadRequestTimeToLive() {
        // Defaults to 10_000.
        return getPropertyOptional("iikonet-auth-upload-request-time-to-live", PropertyType.INTEGER, 10_000);
    }

    public int getNomenclatureUpdateInterval() {
        // Required integer.
        return getProperty("nomenclature-update-interval", PropertyType.INTEGER);
    }

    public int getSavedImageMaxSizeMb() {
        // Required integer.
        return getProperty("saved-image-max-size-mb", PropertyType.INTEGER);
    }

    public boolean isFilterOutSystemOnlyChangesOnCommit() {
        // Reads aem-filter-out-system-only-changes-on-commit and is on by default.
        return getPropertyOptional("aem-filter-out-system-only-changes-on-commit", PropertyType.BOOLEAN, Boolean.TRUE);
    }

    public boolean isAemNonCachedEntitiesPreloadEnabled() {
        // Required flag.
        return getProperty("aem-non-cached-entities-preload-enabled", PropertyType.BOOLEAN);
    }

    public boolean isFrontBalancesAutoUpdate() {
        // Optional and off by default.
        return getPropertyOptional("front-balances-auto-update", PropertyType.BOOLEAN, Boolean.FALSE);
    }

    @Nullable
    public Boolean isDistributeCostCorrections() {
        // Returns null when unset, so callers can tell unset apart from false. It also has a case
        // in setPropertyOnline.
        return getPropertyOptional("is-distribute-cost-corrections", PropertyType.BOOLEAN);
    }

    @Nullable
    public String getCostCorrectionCron() {
        // Optional. Returns null when unset. Changing it through setPropertyOnline triggers
        // CostCorrectionHelper.
        return getPropertyOptional("cost-correction-cron", PropertyType.STRING);
    }

    public boolean isGenerateSeparateSalesDocumentsForBanquets() {
        // Optional and off by default.
        return getPropertyOptional("generate-separate-sales-documents-for-banquets", PropertyType.BOOLEAN, Boolean.FALSE);
    }

    public boolean isFilterReplicationByLastModifyNodeOnExport() {
        // Reads is-filter-replication-export-by-last-modify-node and is off by default.
        return getPropertyOptional("is-filter-replication-export-by-last-modify-node", PropertyType.BOOLEAN, false);
    }

    public boolean isFilterReplicationExportByLastModifyNodeAnotherRms() {
        // Required flag.
        return getProperty("is-filter-replication-export-by-last-modify-node-another-rms", PropertyType.BOOLEAN);
    }

    @Nullable
    public String getDeveloperCrmId() {
        // Optional. Returns null when unset and is not trimmed.
        return getPropertyOptional("developer-crmid", PropertyType.STRING);
    }

    @Nullable
    public String getDeveloperCrmIdIikoBiz() {
        // Trimmed. A blank or unset value gives null.
        return StringUtils.trimToNull(getPropertyOptional("developer-crmid-iikobiz", PropertyType.STRING));
    }

    @Nullable
    public String getDeveloperCrmIdIikoTransport() {
        // Trimmed. A blank or unset value gives null.
        return StringUtils.trimToNull(getPropertyOptional("developer-crmid-iikotransport", PropertyType.STRING));
    }

    public int getForcedReplicationIntervalCheck() {
        // Required integer.
        return getProperty("forced-replication-interval-check", PropertyType.INTEGER);
    }

    public boolean isReplicationSecretTokenEnabled() {
        // Required flag.
        return getProperty("replication-secret-token-enabled", PropertyType.BOOLEAN);
    }

    @NotNull
    public Set<String> getDynamicProperties() {
        // Read directly from the environment instead of through getPropertyOptional, because
        // getPropertyOptional calls this method and would recurse without end.
        return Arrays.stream(COMMA_OR_BLANK.split(StringUtils.defaultString(getPropertyOptionalFromEnvironment("dynamic-properties", PropertyType.STRING))))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
    }

    public int getReplicationParallelThreadTotalLimit() {
        // The newer key is required even when the older max-parallel-replication-number is set.
        // The older key, if present, wins.
        int newValue = getProperty("replication-parallel-thread-total-limit", PropertyType.INTEGER);
        return getPropertyOptional("max-parallel-replication-number", PropertyType.INTEGER, newValue);
    }

    public int getReplicationParallelThreadBatchLimit() {
        // Required integer.
        return getProperty("replication-parallel-thread-batch-limit", PropertyType.INTEGER);
    }

    public int getReplicationReferencedEntitiesLimit() {
        // Required integer.
        return getProperty("replication-referenced-entities-limit", PropertyType.INTEGER);
    }

    public boolean isReplicationEntitiesPreloadEnabled() {
        // Required flag.
        return getProperty("replication-entities-preload-enabled", PropertyType.BOOLEAN);
    }

    @NotNull
    public Set<String> getReplicationEntitiesPreloadForced() {
        // Each token is cut to the part after its last dot, so "a.b.Foo, Bar" gives Foo and Bar.
        // Insertion order is kept and duplicates collapse.
        String rawValue = getProperty("replication-entities-preload-forced", PropertyType.STRING);
        String[] splitValues = COMMA_OR_BLANK.split(rawValue);
        Set<String> result = new LinkedHashSet<>();
        for (String cls : splitValues) {
            int dotIndex = cls.lastIndexOf('.');
            cls = dotIndex == -1 ? cls : cls.substring(dotIndex + 1);
            // hasText drops tokens that are empty or only whitespace, including the empty name
            // left by a trailing dot as in "a.b.".
            if (org.springframework.util.StringUtils.hasText(cls)) {
                result.add(cls);
            }
        }
        return result;
    }

    @NotNull
    public Set<String> getReplicationForceLoadClasses() {
        // Required and kept as written, in order, without blank filtering.
        String rawValue = getProperty("replication-force-load-classes", PropertyType.STRING);
        String[] splitValues = COMMA_OR_BLANK.split(rawValue);
        return new LinkedHashSet<>(Arrays.asList(splitValues));
    }

    public boolean isIikonetEnableExchangePossibilityCheck() {
        // Same key as isCheckExchangePossibilityEnabled, but required here instead of defaulting
        // to false.
        return getProperty("iikonet-enable-exchange-possibility-check", PropertyType.BOOLEAN);
    }

    public boolean isReplicationWithIikobizEnabled() {
        // Required flag.
        return getProperty("is-replication-with-iikobiz-enabled", PropertyType.BOOLEAN);
    }

    public long getReplicationWithIikobizPeriodInSeconds() {
        // Required integer, widened to long.
        return getProperty("replication-with-iikobiz-period-in-seconds", PropertyType.INTEGER);
    }

    public int getIikoBizCustomersReplicationBatchSize() {
        // Floors the value at 100. For example, 50 becomes 100 while 500 stays 500.
        int batchSize = getProperty("iikobiz-customers-replication-batch-size", PropertyType.INTEGER);
        return Math.max(100, batchSize);
    }

    public boolean isDeliveryMobilePlusTestMode() {
        // Reads is-delivery-courier-screen-demo-mode and is off by default.
        return getPropertyOptional("is-delivery-courier-screen-demo-mode", PropertyType.BOOLEAN, false);
    }

    public boolean isSystemDiagnosticsEnabled() {
        // Required flag.
        return getProperty("system-diagnostics-enabled", PropertyType.BOOLEAN);
    }

    public boolean isDisableWatchDogCheckResultsSideRequests() {
        // Optional and off by default.
        return getPropertyOptional("disable-watchdog-check-results-side-requests", PropertyType.BOOLEAN, Boolean.FALSE);
    }

    @NotNull
    public List<String> getWebInfLibJarFilesAllowed() {
        // An unset key gives a one-element list holding an empty string, because blanks are not
        // filtered.
        String jarsString = getPropertyOptional("web-inf-lib-jar-files-allowed", PropertyType.STRING, "");
        String[] jars = COMMA_OR_BLANK.split(jarsString);
        return Arrays.asList(jars);
    }

    public boolean isTimeZoneChecksOsEnabled() {
        // Optional and on by default.
        return getPropertyOptional("timezone-checks-os-enabled", PropertyType.BOOLEAN, true);
    }

    public boolean isDeliveryLocalApiEnabled() {
        // Reads enable-delivery-local-api and is off by default.
        return getPropertyOptional("enable-delivery-local-api", PropertyType.BOOLEAN, false);
    }

    public String getJmsGsonDateTimeFormat() {
        // Required format text.
        return getProperty("jms-gson-datetime-format", PropertyType.STRING);
    }

    public boolean isAutodetectLanguageOnServerStart() {
        // Optional and on by default.
        return getPropertyOptional(
                AUTODETECT_LANGUAGE_ON_SERVER_START, RestoProperties.PropertyType.BOOLEAN, true);
    }

    public boolean isKladrJobRunsWithDeveloperSandboxMode() {
        // The legacy key wins when it is present. Otherwise the newer key is required.
        Boolean legacyFlag = getPropertyOptional("kladr-job-runs-with-developers-licence", PropertyType.BOOLEAN);
        return legacyFlag != null
                ? legacyFlag.booleanValue()
                : getProperty("kladr-job-runs-in-developer-sandbox-mode", PropertyType.BOOLEAN).booleanValue();
    }

    public long getKladrJobPeriodInSeconds() {
        // Never below one hour, so 600 becomes 3600.
        Integer periodProperty = getProperty("kladr-job-period-in-seconds", PropertyType.INTEGER);
        return Math.max(3600, periodProperty);
    }

    public int getDbUpgradeIsolationLevel() {
        // Defaults to Connection.TRANSACTION_SERIALIZABLE. Only the four standard JDBC levels
        // pass, so 0 (TRANSACTION_NONE) or any other number throws.
        Integer level = getPropertyOptional("db-upgrade-isolation-level", PropertyType.INTEGER,
                Connection.TRANSACTION_SERIALIZABLE);

        if (level != Connection.TRANSACTION_READ_UNCOMMITTED &&
                level != Connection.TRANSACTION_READ_COMMITTED &&
                level != Connection.TRANSACTION_REPEATABLE_READ &&
                level != Connection.TRANSACTION_SERIALIZABLE) {
            throw RestoException.format("Unsupported isolation level: %s", level);
        }
        return level;
    }

    @Nullable
    public String getKonturFtpLogin() {
        // The FTP keys are optional and can change online. Each call reads the latest stored
        // value.
        return getPropertyOptional(KONTUR_FTP_LOGIN, RestoProperties.PropertyType.STRING);
    }

    @Nullable
    public String getKonturFtpPassword() {
        return getPropertyOptional(KONTUR_FTP_PASSWORD, RestoProperties.PropertyType.STRING);
    }

    @Nullable
    public String getKonturFtpAddress() {
        return getPropertyOptional(KONTUR_FTP_ADDRESS, RestoProperties.PropertyType.STRING);
    }

    public int getKonturFtpPort() {
        // Defaults to port 21.
        return getPropertyOptional(KONTUR_FTP_PORT, RestoProperties.PropertyType.INTEGER, 21);
    }

    @NotNull
    public String getKonturExchangePath() {
        // Required path.
        return getProperty(KONTUR_EXCHANGE_PATH, RestoProperties.PropertyType.STRING);
    }

    public boolean isKonturExchangeLoadDocumentsFromFilesystem() {
        // Optional and off by default.
        return getPropertyOptional("kontur-exchange-load-documents-from-filesystem", PropertyType.BOOLEAN, false);
    }

    public boolean isKonturExchangeEnabled() {
        // Optional and off by default. It can change online.
        return getPropertyOptional(KONTUR_EXCHANGE_ENABLED, RestoProperties.PropertyType.BOOLEAN, false);
    }

    public boolean isFillZeroLinkedIncomingInvoiceActualAmount() {
        // Optional and off by default.
        return getPropertyOptional("fill-zero-linked-incoming-invoice-actual-amount", PropertyType.BOOLEAN, false);
    }

    @NotNull
    public String getFranchiseServerUrl() {
        // Required string.
        return getProperty("franchise-server-url", PropertyType.STRING);
    }

    @NotNull
    public String getFranchiseBrokerMqUrl() {
        // Required string.
        return getProperty("franchise-broker-mq-url", PropertyType.STRING);
    }

    @NotNull
    public String getFranchiseBrokerMqUsername() {
        // Required string.
        return getProperty("franchise-broker-mq-username", PropertyType.STRING);
    }

    @NotNull
    public String getFranchiseBrokerMqPassword() {
        // Required string.
        return getProperty("franchise-broker-mq-password", PropertyType.STRING);
    }

    @NotNull
    public String getFranchiseLocalMqDataPath() {
        // Required path.
        return getProperty("franchise-local-mq-data-path", PropertyType.STRING);
    }

    public boolean isDisableSslTrustCheck() {
        // Required flag.
        return getProperty("disable-ssl-trust-check", PropertyType.BOOLEAN);
    }

    @NotNull
    public HttpReverseTunnelProxyMode getHttpReverseTunnelProxyMode() {
        // Same exact-name valueOf rule as the saved-image cleaner mode. Failures list the valid
        // modes.
        String modeString = getProperty("http-reverse-tunnel-proxy-mode", PropertyType.STRING);
        try {
            return HttpReverseTunnelProxyMode.valueOf(modeString);
        } catch (IllegalArgumentException e) {
            throw RestoException.wrap(e).format("http-reverse-tunnel-proxy-mode=%s is malformed. Valid modes are: %s",
                    modeString, Arrays.deepToString(HttpReverseTunnelProxyMode.values())
            );
        }
    }

    public int getHttpReverseTunnelProxyWaitHttpRequestTimeoutMaxMillis() {
        // Required integer.
        return getProperty("http-reverse-tunnel-proxy-wait-http-request-timeout-max-millis", PropertyType.INTEGER);
    }

    public boolean isDeliveryExternalAssignationEnabled() {
        // Reads enable-delivery-external-assignation and is required.
        return getProperty("enable-delivery-external-assignation", PropertyType.BOOLEAN);
    }

    public int getDeliveryExternalAssignationConnectionTimeout() {
        // Required integer.
        return getProperty("delivery-external-assignation-connection-timeout", PropertyType.INTEGER);
    }

    public int getDeliveryExternalAssignationSoTimeout() {
        // Required integer.
        return getProperty("delivery-external-assignation-so-timeout", PropertyType.INTEGER);
    }

    public boolean isBankStatementsUnpaidDocumentsRequired() {
        // Optional and on by default.
        return getPropertyOptional("bank-statements-unpaid-documents-required", PropertyType.BOOLEAN, true);
    }

    @NotNull
    public String getEgaisExchangePath() {
        // Required path.
        return getProperty("egais-exchange-path", PropertyType.STRING);
    }

    @Nullable
    public Set<String> getEgaisExchangeEnabled() {
        // Three-state value. Exactly "true" returns null, exactly "false" returns an empty set,
        // and anything else returns the listed ids, so "a, b" gives a then b. "TRUE" is not
        // special and becomes a one-element set.
        final String rawValue = getProperty("egais-exchange-enabled", PropertyType.STRING);
        final String[] fsRarIds = COMMA_OR_BLANK.split(rawValue);
        if (fsRarIds.length == 1 && "true".equals(fsRarIds[0])) {
            return null;
        } else if (fsRarIds.length == 1 && "false".equals(fsRarIds[0])) {
            return Collections.emptySet();
        } else {
            return new LinkedHashSet<>(Arrays.asList(fsRarIds)); // Preserve ordering
        }
    }

    @Nullable
    public Set<String> getEgaisExchangeDeleteDocumentsFromUtm() {
        // Same three-state encoding as the exchange-enabled setting: true gives null, false an
        // empty set, and otherwise the listed ids in order.
        final String rawValue = getProperty("egais-exchange-delete-documents-from-utm", PropertyType.STRING);
        final String[] fsRarIds = COMMA_OR_BLANK.split(rawValue);
        if (fsRarIds.length == 1 && "true".equals(fsRarIds[0])) {
            return null;
        } else if (fsRarIds.length == 1 && "false".equals(fsRarIds[0])) {
            return Collections.emptySet();
        } else {
            return new LinkedHashSet<>(Arrays.asList(fsRarIds)); // Preserve ordering
        }
    }

    public boolean isEgaisExchangeLoadDocumentsFromFileSystem() {
        // Required flag.
        return getProperty("egais-exchange-load-documents-from-filesystem", PropertyType.BOOLEAN);
    }

    public boolean isEgaisExchangeLogHttpRequests() {
        // Required flag.
        return getProperty("egais-exchange-log-http-requests", PropertyType.BOOLEAN);
    }

    public int getEgaisExchangeConnectTimeoutMillis() {
        // Required integer.
        return getProperty("egais-exchange-connect-timeout-millis", PropertyType.INTEGER);
    }

    public int getEgaisExchangeReadTimeoutMillis() {
        // Required integer.
        return getProperty("egais-exchange-read-timeout-millis", PropertyType.INTEGER);
    }

    public boolean isEgaisExchangeUpgradeInvoices() {
        // Required flag.
        return getProperty("egais-exchange-upgrade-invoices", PropertyType.BOOLEAN);
    }

    public boolean isEgaisProcessDocumentsWithoutRequest() {
        // Required flag.
        return getProperty("egais-process-documents-without-request", PropertyType.BOOLEAN);
    }

    public int getEgaisExchangeInventoryCalculatorMaxSpam() {
        // Required integer.
        return getProperty("egais-exchange-inventory-calculator-max-spam", PropertyType.INTEGER);
    }

    public boolean pinMustBeCorporationUnique() {
        // Optional and off by default.
        return getPropertyOptional("pin-must-be-corporation-unique", PropertyType.BOOLEAN, false);
    }

    public boolean isEnabledInvoicesUniquenessCheck() {
        // Optional and off by default.
        return getPropertyOptional("enable-invoices-uniqueness-check", PropertyType.BOOLEAN, false);
    }

    public boolean isCheckMedicalAnalyzesEnabled() {
        // Optional and off by default.
        return getPropertyOptional("check-medical-analyzes", PropertyType.BOOLEAN, false);
    }

    public boolean isEnableToSaveDeliveryWithoutTerminal() {
        // Reads enable-save-delivery-without-terminal and is off by default.
        return getPropertyOptional("enable-save-delivery-without-terminal", PropertyType.BOOLEAN, false);
    }

    public int getDeliveryListUpdateCooldownSec() {
        // Required integer.
        return getProperty("delivery-list-update-cooldown-sec", PropertyType.INTEGER);
    }

    public int getDeliveryTerminalConnectToServerDelaySec() {
        // Required integer.
        return getProperty("delivery-terminal-connect-to-server-delay-sec", PropertyType.INTEGER);
    }

    public boolean isEnableToCreateDeliveryWithoutCustomer() {
        // Reads enable-create-delivery-without-customer and is off by default.
        return getPropertyOptional("enable-create-delivery-without-customer", PropertyType.BOOLEAN, false);
    }

    public boolean isEnableCustomerDeliveryHistoryMaxResults() {
        // Optional and on by default.
        return getPropertyOptional("enable-customer-delivery-history-max-results", PropertyType.BOOLEAN, true);
    }

    public int getCustomerDeliveryHistoryMaxResults() {
        // Required integer.
        return getProperty("customer-delivery-history-max-results", PropertyType.INTEGER);
    }

    public boolean isEnableManualDeliveryZones() {
        // Optional and off by default.
        return getPropertyOptional("enable-manual-delivery-zones", PropertyType.BOOLEAN, false);
    }

    public boolean isExpertTaskEnabled() {
        // Reads is-expert-tasks-enabled and is off by default.
        return getPropertyOptional("is-expert-tasks-enabled", PropertyType.BOOLEAN, false);
    }

    @Nullable
    public Long getLongApiTaskDurability() {
        // Returns null when unset; otherwise the value is widened to long.
        Integer result = getPropertyOptional("long-api-task-durability-ms", PropertyType.INTEGER);
        return result == null ? null : result.longValue();
    }

    public long getLongApiTaskThreadDumpPeriod() {
        // Defaults to 5000 and widens to long.
        return getPropertyOptional("long-api-task-thread-dump-period-ms", PropertyType.INTEGER, 5000).longValue();
    }

    public String getRabbitMqUri() {
        // Required string.
        return getProperty("rabbit-mq-uri", PropertyType.STRING);
    }

    @Nullable
    public String getRabbitMqUriIikoTransport() {
        // Optional. Returns null when unset.
        return getPropertyOptional("rabbit-mq-uri-iikotransport", PropertyType.STRING);
    }

    public long getRabbitMqNetworkRecoveryInterval() {
        // Required integer, widened to long.
        return getProperty("rabbit-mq-network-recovery-interval-ms", PropertyType.INTEGER);
    }

    @Nullable
    public Long getRabbitMqUploadMessageTtl() {
        // Returns null when unset; otherwise the value is widened to long.
        Integer value = getPropertyOptional("rabbit-mq-upload-message-ttl-ms", PropertyType.INTEGER);
        return value == null ? null : value.longValue();
    }

    @Nullable
    public Long getRabbitMqResponseMessageTtl() {
        // Returns null when unset; otherwise the value is widened to long.
        Integer value = getPropertyOptional("rabbit-mq-response-message-ttl-ms", PropertyType.INTEGER);
        return value == null ? null : value.longValue();
    }

    public int getNomenclatureImagesExportConnectionTimeout() {
        // Required integer.
        return getProperty("nomenclature-images-export-connection-timeout", PropertyType.INTEGER);
    }

    public int getNomenclatureImagesExportSoTimeout() {
        // Required integer.
        return getProperty("nomenclature-images-export-so-timeout", PropertyType.INTEGER);
    }

    public int getExportConnectionTimeout() {
        // Required integer.
        return getProperty("iikobiz-export-connection-timeout", PropertyType.INTEGER);
    }

    public boolean isEnableCreateDeliverySearchCustomersMaxResults() {
        // Optional and on by default.
        return getPropertyOptional("enable-iikobiz-create-delivery-search-customers-max-results", PropertyType.BOOLEAN, true);
    }

    public Integer getCreateDeliverySearchCustomersMaxResults() {
        return getPropertyOptional("iikobiz-create-delivery-search-customers-max-results", PropertyType.INTEGER);
    }

    public int getDeliveryNotificationPushTimeout() {
        // Required integer.
        return getProperty("delivery-notification-push-timeout", PropertyType.INTEGER);
    }

    public int getNomenclatureImagesExportAttemptsDelay() {
        // Required integer.
        return getProperty("nomenclature-images-export-attempts-delay", PropertyType.INTEGER);
    }

    public int getNomenclatureImagesExportAttemptsNumber() {
        // Required integer.
        return getProperty("nomenclature-images-export-attempts-number", PropertyType.INTEGER);
    }

    @NotNull
    public String getDeliveryRestrictionsAddressFormat() {
        // Required string.
        return getProperty("delivery-restrictions-address-format", PropertyType.STRING);
    }

    public int getGeocodeCacheExpireAgeDays() {
        // Required integer.
        return getProperty("geocode-cache-expire-age-days", PropertyType.INTEGER);
    }

    public int getGeocodeCacheFillOldDataDays() {
        // Required integer.
        return getProperty("geocode-cache-fill-old-data-days", PropertyType.INTEGER);
    }

    @NotNull
    public Boolean isAbcAnalysisRecommendationsEnabled() {
        // Returns a boxed Boolean, but the value is required and therefore never null.
        return getProperty("analysis-abc-recommendations-enabled", PropertyType.BOOLEAN);
    }

    public boolean isEnableOlapBalanceOptimization() {
        // Required flag.
        return getProperty("enable-olap-balance-optimization", PropertyType.BOOLEAN);
    }

    public boolean isEnableOlapPaytypesOptimizationMemory() {
        // Required flag.
        return getProperty("enable-olap-paytypes-optimization-memory", PropertyType.BOOLEAN);
    }

    public boolean isEnableOlapPaytypesOptimizationSubquery() {
        // Required flag.
        return getProperty("enable-olap-paytypes-optimization-subquery", PropertyType.BOOLEAN);
    }

    public boolean isRejectUnindexedOlapQueries() {
        // Reads olap-reject-unindexed-queries and is required.
        return getProperty("olap-reject-unindexed-queries", PropertyType.BOOLEAN);
    }

    public boolean isRejectMalformedOlapDateFilter() {
        // Reads olap-reject-malformed-date-filter and is required.
        return getProperty("olap-reject-malformed-date-filter", PropertyType.BOOLEAN);
    }


    public int getOlapBuildingTimeoutInMinutes() {
        // Required integer.
        return getProperty("olap-building-timeout-in-minutes", PropertyType.INTEGER);
    }

    public boolean getOlapBuildSummaryDefaultValue() {
        // Required flag.
        return getProperty("olap-build-summary-default-value", PropertyType.BOOLEAN);
    }

    public boolean isDbDepartmentCriterionEnabled() {
        // Required flag.
        return getProperty("db-department-criterion-enabled", PropertyType.BOOLEAN);
    }

    // FindFace
    public int getFindFaceConnectionTimeoutMs() {
        // Required integer.
        return getProperty("findface-connection-timeout-ms", PropertyType.INTEGER);
    }

    public String getFindFaceBaseUrl() {
        // Required string.
        return getProperty("findface-base-url", PropertyType.STRING);
    }

    public boolean isPushManagerEnabled() {
        // Required flag.
        return getProperty("push-manager-enabled", PropertyType.BOOLEAN);
    }

    public int getPushSubscriptionExpirationPeriodDays() {
        // Defaults to 7.
        return getPropertyOptional("push-subscription-expiration-period-days", PropertyType.INTEGER, 7);
    }

    public int getPushNotificationConnectTimeoutMillis() {
        // Defaults to 30 * 1000 = 30000.
        return getPropertyOptional("push-notification-connect-timeout-millis", PropertyType.INTEGER, 30 * 1000);
    }

    public int getPushNotificationReadTimeoutMillis() {
        // Defaults to 30 * 1000 = 30000.
        return getPropertyOptional("push-notification-read-timeout-millis", PropertyType.INTEGER, 30 * 1000);
    }

    public int getPushNotificationMaxTryAttempts() {
        // Defaults to 70.
        return getPropertyOptional("push-notification-max-try-attempts", PropertyType.INTEGER, 70);
    }

    public int getPushNotificationMaxAttemptPeriodMinutes() {
        // Defaults to 20.
        return getPropertyOptional("push-notification-max-attempt-period-minutes", PropertyType.INTEGER, 20);
    }

    public boolean isTelemetryEnabled() {
        // Required flag.
        return getProperty("telemetry-enabled", PropertyType.BOOLEAN);
    }

    public String getTelemetryCollectorEndpoint() {
        // Reads telemetry-prime-service-collector-endpoint and is required.
        return getProperty("telemetry-prime-service-collector-endpoint", PropertyType.STRING);
    }

    public String getTelemetryAuthToken() {
        // Required string.
        return getProperty("telemetry-auth-token", PropertyType.STRING);
    }


    @NotNull
    public <T> T getProperty(String name, PropertyType<? extends T> type) {
        // Throws, naming the key, whenever the resolved value is null. That covers an unset key, a
        // blank date, and a dynamic value that is null with no environment text behind it.
        T value = getPropertyOptional(name, type);
        if (value == null) {
            throw RestoException.format("Property %s is not set", name);
        }
        return value;
    }

    @NotNull
    public <T> T getPropertyOptional(String name, PropertyType<? extends T> type, @NotNull T defaultValue) {
        // The default replaces only a missing value. Text that fails to parse still throws instead
        // of falling back.
        T value = getPropertyOptional(name, type);
        return value != null ? value : defaultValue;
    }

    @Nullable
    public <T> T getPropertyOptional(@NotNull String name, @NotNull PropertyType<T> type) {
        T result;
        // dynamic-properties is re-read on every call, so adding a key to it takes effect on the
        // next read.
        if (getDynamicProperties().contains(name)) {
            // A listed key with no registered DynamicRestoProperty behaves like an ordinary
            // environment key.
            DynamicRestoProperty property = DynamicRestoProperty.getProperty(name);
            if (property != null) {
                // The dynamic value is evaluated at the current time, and a null result falls back
                // to the environment text.
                result = property.getValue(LocalDateTime.now(), type);
                if (result == null) {
                    // value from env
                    result = getPropertyOptionalFromEnvironment(name, type);
                }
            } else {
                // no wrapper, load from env
                result = getPropertyOptionalFromEnvironment(name, type);
            }
        } else {
            result = getPropertyOptionalFromEnvironment(name, type);
        }
        return result;
    }

    @Nullable
    private <T> T getPropertyOptionalFromEnvironment(String name, PropertyType<T> type) {
        // isPropertySet separates absent keys, which give null, from present text, which is always
        // parsed, so even an empty string reaches the parser.
        if (environment.isPropertySet(name)) {
            String propertyString = environment.getProperty(name);
            try {
                return type.getValue(propertyString);
            } catch (Exception e) {
                // Any parse failure, such as "abc" read as INTEGER, is wrapped with the key and
                // the raw value.
                throw RestoException.wrap(e).format("Can't parse property %s, value=%s", name, propertyString);
            }
        } else {
            return null;
        }
    }

    public Properties getPropertiesWithPrefix(String prefix) {
        // Returned keys have the prefix removed. getUpgradeOptions and createConnectionString
        // depend on that when they add the prefix back or use the bare key.
        return PropertiesUtils.getPropertiesWithPrefix(environment.getProperties(), prefix);
    }

    /**
     * This set alone decides what canPropertyChangeOnline reports. setPropertyOnline also has
     * cases for max-trace-log-file-age-days and the two cost-correction keys, which are not in
     * this set.
     */
    private static final Set<String> ONLINE_PROPERTIES = Sets.newHashSet(
            "transaction-isolation-check-mode",
            "db-strict-validation-of-timetables",
            "max-log-file-age-days",
            KONTUR_FTP_LOGIN,
            KONTUR_FTP_PASSWORD,
            KONTUR_FTP_ADDRESS,
            KONTUR_FTP_PORT,
            KONTUR_EXCHANGE_ENABLED
    );

    public static boolean canPropertyChangeOnline(@NotNull String name) {
        // Pure lookup in ONLINE_PROPERTIES, with no side effects.
        return ONLINE_PROPERTIES.contains(name);
    }

    public void setPropertyOnline(@NotNull String name, @NotNull String value) {
        // The raw value is written before the switch, so any handler that reads properties sees
        // the new value.
        setProperty(name, value);
        switch (name) {
            // Cases that only break need no live action, because their getters read the
            // environment on every call.
            case "transaction-isolation-check-mode":
                break;
            case "db-strict-validation-of-timetables":
                break;
            case "max-log-file-age-days":
                // Non-numeric text makes Long.parseLong throw NumberFormatException. Valid text
                // reconfigures the log appenders at once.
                setMaxLogFilesAgeDays(Long.parseLong(value));
                break;
            case "max-trace-log-file-age-days":
                // Same live appender reconfiguration as above, with the trace flag set.
                setMaxTraceLogFilesAgeDays(Long.parseLong(value));
                break;
            case KONTUR_FTP_LOGIN:
                setProperty(name, value);
                break;
            case KONTUR_FTP_PASSWORD:
                setProperty(name, value);
                break;
            case KONTUR_FTP_ADDRESS:
                setProperty(name, value);
                break;
            case KONTUR_FTP_PORT:
                setProperty(name, value);
                break;
            case KONTUR_EXCHANGE_ENABLED:
                setProperty(name, value);
                break;
            case "is-distribute-cost-corrections":
                break;
            case "cost-correction-cron":
                // Runs CostCorrectionHelper.applyCostCorrectionMethod after the new cron text has
                // been stored.
                CostCorrectionHelper.applyCostCorrectionMethod();
                break;
            default:
                // Any name without a case is rejected with IllegalArgumentException.
                throw new IllegalArgumentException(String.format("Can not change property '%s' online", name));
        }
    }

    private void setProperty(String name, String value) {
        // Writes the raw text into the shared environment Properties without validation. Parsing
        // happens on the next read.
        environment.getProperties().setProperty(name, value);
    }

    @NotNull
    public BaseSystemEnvironment getEnvironment() {
        // Exposes the environment that backs every read and write here.
        return environment;
    }

    /**
     * Converts raw text into a typed value. An implementation may return null to mean unset, and
     * may throw on bad text, which the caller wraps with the key.
     */
    public interface PropertyType<T> {
        /**
         * Integer.parseInt does not trim, so " 5" throws, and values outside the int range fail as
         * well.
         */
        PropertyType<Integer> INTEGER = Integer::parseInt;
        /**
         * BigDecimal keeps the decimal text exactly, so 0.1 stays 0.1 with no binary rounding.
         */
        PropertyType<BigDecimal> DECIMAL = BigDecimal::new;
        PropertyType<String> STRING = text -> text;
        /**
         * Only the exact lower-case text true gives true. "TRUE", "yes" or " true" read as false,
         * never as an error.
         */
        PropertyType<Boolean> BOOLEAN = text -> "true".equals(text);
        /**
         * A single shared instance; DateProperty holds no fields.
         */
        PropertyType<Date> DATE = new DateProperty();

        @Nullable
        T getValue(String text);
    }

    /**
     * Blank text counts as unset. Otherwise the ISO pattern is tried before the inverted one.
     */
    private static class DateProperty implements PropertyType<Date> {
        @Override
        @Nullable
        public Date getValue(String text) {
            if (StringUtils.isBlank(text)) {
                return null;
            }
            try {
                // If both patterns fail, the ISO failure is rethrown with the inverted-pattern
                // failure attached as suppressed, so both messages are kept.
                return DateUtils.parse(text, DateUtils.DATE_ISO_FORMAT.getPattern());
            } catch (ParseException e1) {
                try {
                    return DateUtils.parse(text, DateUtils.DATE_FORMAT_INVERTED.getPattern());
                } catch (ParseException e2) {
                    e1.addSuppressed(e2);
                    throw RestoException.rethrow(e1);
                }
            }
        }
    }

}
