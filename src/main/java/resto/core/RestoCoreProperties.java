/*
 * Declares the read-only settings of the core component. They cover database connection and schema
 * upgrade, index rebuilding, data validation, accounting transactions, password authentication,
 * replication, flush and timeout tuning, memory checks and thread dumps. The interface adds no
 * behaviour: an implementation supplies every value, and the getters are independent reads with no
 * required call order. Nullness is promised only where a getter carries NotNull or Nullable, so an
 * unannotated reference result gives no such promise. getEnvironment ties the settings to a
 * BaseSystemEnvironment.
 */
package resto.core;

import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.DbVendor;
import resto.db.TransactionIsolationCheckMode;
import resto.db.hibernate.OptionRecompileMode;
import resto.security.passwords.PasswordEncodeFormat;

/**
 * Свойства, используемые в resto-core компоненте.
 */
public interface RestoCoreProperties extends RestoPropertiesSubset {

    DbVendor getDbVendor();

    /**
     * User and master connections have separate URLs, both plain Strings with no nullness
     * annotation.
     */
    String getDbUserConnectionUrl();

    String getDbMasterConnectionUrl();

    int getDbNumericPrecision();

    /**
     * The growth size and the initial size are both ints whose suffix marks the unit as kilobytes.
     */
    int getFileGrowthSizeKb();

    /**
     * The element type is Class<CachedEntity> rather than a wildcard, so by Java generics a
     * subclass token fits only after an unchecked cast.
     */
    Set<Class<CachedEntity>> getForceLoadClasses();

    int getInitialFileSizeKb();

    boolean isDbWriteEnabled();

    boolean isAllowRequiresSync();

    /**
     * Schema upgrade permissions are separate booleans, so an implementation can allow not-null
     * column upgrades and dropping defaults independently.
     */
    boolean isDbAllowNotNullColumnUpgrade();

    boolean isDbAllowDropDefaultValues();

    /**
     * Язык по умолчанию для соединения с БД.
     */
    String getDbDefaultLanguage();

    /**
     * Формат даты по умолчанию для соединения с БД.
     */
    String getDbDateFormat();

    /**
     * Локаль сообщений по умолчанию для соединения с БД.
     */
    String getDbLcMessages();

    boolean isDbCreateIndexes();

    boolean isDbUseSparseColumns();

    boolean isDbForceApplicationDefinedFillfactor();

    /**
     * This turns on the startup rebuild that the duration limits, cycle length and minimum index
     * size declared below refine.
     */
    boolean isDbIndexesRebuildOnStart();

    /**
     * Мягкое ограничение (в секундах) на время перестроения индексов при старте сервера.
     */
    int getDbIndexesRebuildOnStartDurationLimitSoftSec();

    /**
     * Мягкое ограничение (в секундах) на время одного цикла перестроения индексов.
     */
    int getDbIndexesRebuildCycleDurationLimitSoftSec();

    /**
     * Размер пачки индексов, обрабатываемых за один цикл перестроения.
     */
    int getDbIndexesRebuildCycleLength();

    /**
     * Минимальный размер индекса в байтах, начиная с которого он перестраивается.
     */
    int getDbIndexesRebuildMinSizeBytes();

    /**
     * Включена ли валидация всех сущностей при старте.
     */
    boolean isDbValidateAllEntitiesOnStartupEnabled();

    /**
     * @return {@code true}, если включён эксклюзивный режим shrink, {@code false} в противном случае.
     */
    boolean isDbShrinkExclusiveMode();

    /**
     * Включена ли строгая валидация данных при загрузке.
     */
    boolean isDbStrictValidationOnLoad();

    /**
     * Проверяются ли ссылки на отсутствующие данные.
     */
    boolean isDbStrictValidationOfReferences();

    /**
     * Включена ли строгая валидация xml-символов.
     */
    boolean isDbStrictValidationOfXmlCharacters();

    /**
     * Включена ли строгая валидация сумм проводок.
     */
    boolean isDbStrictValidationOfTransactionSums();

    /**
     * Включена ли проверка порядка группировки по источнику в очереди.
     *
     * @return {@code true}, если проверка в очереди включена, {@code false} в противном случае.
     */
    boolean isDbValidationGroupSourceOrderInQueueEnabled();

    /**
     * Включена ли валидация {@code groupOrder} по {@code groupSource} при старте сервера.
     *
     * @return {@code true}, если валидация включена, {@code false} в противном случае.
     */
    boolean isDbValidationGroupSourceOrderOnStartupEnabled();

    /**
     * Максимальное количество однотипных логов при валидации {@code groupOrder} по {@code groupSource} при
     * старте сервера.
     *
     * @see #isDbValidationGroupSourceOrderOnStartupEnabled()
     */
    int getDbValidationGroupSourceOrderOnStartupMaxRepeatedLogs();

    /**
     * Включена ли строгая валидация локальных налогов.
     */
    boolean isLocalTaxStrictValidationEnabled();

    /**
     * Типы проводок, которые разрешено редактировать.
     */
    @NotNull Set<String> getAccountingTransactionEditableTypes();

    /**
     * Дополнительные типы проводок, доступные на фронте.
     */
    @NotNull Set<String> getAccountingTransactionAdditionalFrontTypes();

    /**
     * Проверять ли нарушение ограничений при проводках.
     */
    boolean isAccountingTransactionCheckConstraintsViolating();

    /**
     * Разрешена ли ручная корректировка остатков.
     */
    boolean isAccountingTransactionAllowManualStoreCorrection();

    /**
     * Таймаут запросов мониторинга БД в секундах.
     */
    int getDbMonitoringQueryTimeoutSec();

    /**
     * Дополнительные свойства подключения к БД для Hikari.
     */
    @NotNull Properties getHikariProperties();

    /**
     * Действительное включение репликации.
     */
    boolean isEffectivelyEnableReplication();

    /**
     * Включена ли репликация.
     */
    boolean isEnableReplication();

    boolean isPersistentEntitiesToXmlCacheEnabled();

    /**
     * Разрешённые для разработчика адреса подключения.
     */
    @NotNull Set<String> getDeveloperAllowedChainConnectionUrls();
    
    /**
     * Each password source has its own flag: database, htpasswd file, random transport user and
     * UOC override. The interface lets any combination be on at once.
     */
    boolean isAuthPasswordsDbEnabled();

    boolean isAuthPasswordsHtpasswdEnabled();

    /**
     * This is NotNull, so callers get a path string even when the htpasswd source is switched off.
     */
    @NotNull String getAuthPasswordsHtpasswdPath();

    boolean isAuthPasswordsTransportUserRandomEnabled();

    boolean isAuthPasswordsUocOverrideEnabled();

    @NotNull PasswordEncodeFormat getAuthPasswordsHashEncodeFormat();

    /**
     * The BCrypt and SHA-1 flags are independent booleans, so both, one or neither may be on.
     * Resolving a combination is left to the caller.
     */
    boolean isAuthPasswordsHashBCryptEnabled();

    boolean isAuthPasswordsHashSha1Enabled();

    /**
     * An int whose name carries no unit.
     */
    int getAuthPasswordsCacheLifeTime();

    /**
     * Включена ли проверка {@code entityId}/{@code exportId} в БД при репликации.
     *
     * @see #getReplicationEntitiesIdsCheckFalsePositiveProbability()
     * @see #getReplicationEntitiesIdsBloomFilterMinimumSize()
     */
    boolean isReplicationEntitiesIdsCheckInDbEnabled();

    /**
     * Допустимая вероятность ложно-положительного ответа фильтра при проверке идентификаторов сущностей.
     */
    double getReplicationEntitiesIdsCheckFalsePositiveProbability();

    /**
     * Минимальный размер множества, начиная с которого для проверки {@code entityId}/{@code exportId}
     * используется {@code Bloom Filter}.
     *
     * @return минимальный размер множества, начиная с которого нужно использовать {@code Bloom Filter}.
     * @see #isReplicationEntitiesIdsCheckInDbEnabled()
     */
    int getReplicationEntitiesIdsBloomFilterMinimumSize();

    /**
     * Необходимо ли принудительно обновлять все сущности вместе с ассоциациями.
     */
    boolean isForceMergeAllEntitiesWithAssociations();

    /**
     * There are two int limits for SQL Server queries, one on the parameter count and one on the
     * split count.
     */
    int getSqlServerMaxQueryParamsCount();

    int getSqlServerMaxQuerySplitCount();

    /**
     * There are four timeouts with a millisecond suffix. Flush and revision-update transactions
     * each get their own value apart from the default transaction timeout.
     */
    int getDbDefaultStatementTimeoutMs();

    int getDbDefaultTransactionTimeoutMs();

    int getDbFlushTransactionTimeoutMs();

    int getDbRevisionUpdateTransactionTimeoutMs();

    /**
     * Сохранять ли несохранённые данные в дамп.
     */
    boolean isDumpUnsavedData();

    /**
     * Загружать ли ранее сохранённые в дамп несохранённые данные.
     */
    boolean isLoadUnsavedData();

    /**
     * These thread dump options pair with getThreadDumpScheduledDelaySeconds further down.
     */
    boolean isThreadDumpShowLocks();

    boolean isThreadDumpShowOsStats();

    /**
     * Номер UDP-порта для широковещательной рассылки.
     */
    int getBroadcastUdpPort();

    /**
     * This may return null, so callers must handle the absent case before unboxing. The sibling
     * getDbPeriodLengthShift returns Integer with no annotation at all.
     */
    @Nullable Integer getDbPeriodLengthDays();

    /**
     * Сдвиг относительно начала периода.
     */
    Integer getDbPeriodLengthShift();

    boolean isDbLoadAllCloseSessionEvents();

    boolean isDbLoadAllSessionRevenueEntry();

    /**
     * This is the only getter here that takes an argument. The batch size is looked up per entity
     * name, so entities may get different sizes, and entityName must not be null.
     */
    int getDbHibernateEntityLoaderOneToManyBatchSize(@NotNull String entityName);

    int getDbHibernateEntityLoaderTimestampedEntityDaysBatchSize();

    /**
     * This is NotNull, so callers can iterate it without a null check. It may still be empty.
     */
    @NotNull Set<String> getAemUnloadRestrictedClasses();

    /**
     * The shift start time is a NotNull String, while getDbPeriodStart below returns a
     * java.util.Date with no annotation.
     */
    @NotNull String getDbPeriodShiftStartTime();

    Date getDbPeriodStart();

    int getDbSelectPageSize();

    /**
     * Источники, для которых выполняется проверка свободной памяти.
     */
    @NotNull List<String> getFreeMemoryCheckSources();

    /**
     * The warning and fatal thresholds carry a megabyte suffix and go with the source list above.
     * The interface does not enforce any order between them.
     */
    int getFreeMemoryCheckWarningMb();

    int getFreeMemoryCheckFatalMb();

    int getPortForMulticast();

    String getServerPathForMulticast();

    /**
     * This returns a long, unlike the int remote call timeout next to it, and neither name carries
     * a unit.
     */
    long getRpcSemaphoreTimeout();

    int getRemoteCallTimeout();

    /**
     * This is a boxed Integer without a nullness annotation, so it should be checked before it is
     * unboxed.
     */
    Integer getSleepOnFlushInSeconds();

    boolean isImportFrontDataLogVerbose();

    int getImportFrontDataLogMaxAgeSec();

    int getThreadDumpScheduledDelaySeconds();

    /**
     * The task duration limit has no unit in its name. The read-only operation flag below is a
     * separate switch.
     */
    int getRestoExecutorTaskDurationLimit();

    boolean isRestoExecutorReadonlyOperationEnabled();

    /**
     * Minimal interval between flushes, in seconds
     */
    int getMinFlushPeriodSec();

    /**
     * Maximum interval between flushes, in seconds
     */
    int getMaxFlushPeriodSec();

    /**
     * Количество попыток flush-а.
     */
    int getFlushAttemptCount();

    /**
     * The wait period and the threshold are in seconds by suffix. The two kill flags split the
     * check between the flush task and service calls.
     */
    int getFlushCheckDbProcessWaitPeriodSec();

    int getSessionCheckDbProcessThresholdDurationSec();

    boolean isKillDbProcessCheckFlushTaskEnabled();

    boolean isKillDbProcessCheckServiceCallEnabled();

    /**
     * @return разрешён ли flush в безопасном режиме.
     */
    boolean isAllowFlushInSafeMode();

    /**
     * Сколько изменений нужно для применения стратегии "удаляем и сохраняем" при обновлении.
     */
    int getFlushDeleteAndSaveOnUpdateThreshold();

    /**
     * This returns a TransactionIsolationCheckMode with no nullness annotation.
     */
    TransactionIsolationCheckMode getTransactionIsolationCheckMode();

    /**
     * Each vendor has its own collation string, and both are NotNull.
     */
    @NotNull String getNewDbCollationMssql();

    @NotNull String getNewDbCollationPostgres();

    /**
     * These use a should prefix instead of is, but they are plain boolean getters like the rest.
     */
    boolean shouldEnableReadCommittedSnapshot();

    boolean shouldDisableAutoShrink();

    /**
     * This is the top-level query rewrite flag. The rule-table flag, the from-comment flag and the
     * recompile mode set belong to the same group.
     */
    boolean isDbSqlQueryRewriteEnabled();

    /**
     * @return {@code true}, если правила переписывания запросов из таблицы правил применяются, {@code false}
     * в противном случае.
     */
    boolean isDbSqlQueryRewriteRuleTableEnabled();

    boolean isDbSqlQueryRewriteAddFromComment();

    /**
     * This is a set, so several OptionRecompileMode values can be active together. It is NotNull
     * but may be empty.
     */
    @NotNull Set<OptionRecompileMode> getDbSqlQueryRewriteOptionRecompileMode();

    /**
     * Следует ли посылать обновления после flush-а на фронт.
     */
    boolean isSendFlushedUpdateToFront();

    boolean isRawEntitiesUpdateAllowed();

    boolean isFullClientCacheUpdateAfterRestart();
    
    /**
     * Максимальное количество кэшируемых ревизий сущностей.
     */
    int getEntitiesMaxCachedRevisions();

    /**
     * @return размер пачки обновления общих сущностей.
     */
    int getCommonEntitiesUpdateBatchSize();

    /**
     * Размер пачки обновления сущностей.
     */
    int getEntitiesUpdateBatchSize();

    /**
     * The all-entities and customer advisory locking flags are separate booleans and may both be
     * true.
     */
    boolean isEntityAdvisoryLockingAllEnabled();

    boolean isEntityAdvisoryLockingCustomerEnabled();

    boolean isFilterOutSystemOnlyChangesOnCommit();

    boolean isAemNonCachedEntitiesPreloadEnabled();

    /**
     * This is the only getter returning an environment object rather than a setting value. It is
     * NotNull.
     */
    @NotNull
    BaseSystemEnvironment getEnvironment();
}
