/*
 * Serves remote delivery plugins and external order sources: it registers delivery terminals, runs
 * the periodic two-way exchange of delivery orders, stop lists and workload, and accepts single
 * orders that arrive from outside. A plugin exchange goes through `loadDeliveryOrders`. It locks
 * the terminal, applies workload, stop list and duration data, and checks whether the plugin reset
 * its revision, cancelling open deliveries if it did. It then rejects inconsistent orders, writes
 * the rest and returns the orders changed since the known revision, and finally records the
 * exchange state. An external order goes through `loadExternalDeliveryOrders`, which checks
 * licensing and order status, runs the same consistency checks without a terminal, then picks a
 * terminal, fixes time, prices and delivery cost, and stores the order. All shared state lives in
 * the database and in services fetched from `RestoServiceLocator`; the class itself keeps only a
 * logger.
 */
package resto.frontDelivery.services;

import com.google.common.base.Objects;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.pricing.ClientPriceCategory;
import resto.back.store.Product;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.delivery.dao.DeliveryOrdersDao;
import resto.delivery.order.DeliveryOrder;
import resto.delivery.stopList.service.DeliveryStopListService;
import resto.delivery.terminal.DeliveryPluginProtocol;
import resto.delivery.terminal.DeliveryTerminal;
import resto.delivery.terminal.DeliveryTerminalExchangeState;
import resto.delivery.terminal.DeliveryTerminalSettings;
import resto.delivery.terminal.DeliveryTerminalTimeZoneCheckInfo;
import resto.delivery.terminal.DeliveryTerminalTimeZoneInfo;
import resto.delivery.terminal.dao.DeliveryTerminalDao;
import resto.devices.Terminal;
import resto.front.address.Address;
import resto.front.address.Street;
import resto.front.address.dao.StreetDao;
import resto.front.card.DiscountCardType;
import resto.front.customer.BlackListAddressInfo;
import resto.front.customer.Customer;
import resto.front.customer.CustomerEmail;
import resto.front.customer.CustomerPhone;
import resto.front.customer.dao.CustomerDao;
import resto.front.delivery.ActionOnValidationRejection;
import resto.front.delivery.AutoAssignDeliveryTerminalSettings;
import resto.front.delivery.DeliveryCancelCause;
import resto.front.delivery.DeliveryProblem;
import resto.front.delivery.DeliveryRestrictionItem;
import resto.front.delivery.DeliveryRestrictions;
import resto.front.delivery.DeliveryRestrictionsMode;
import resto.front.delivery.DeliveryStatus;
import resto.front.delivery.terminalDeliveryDuration.TerminalDeliveryDurationService;
import resto.front.delivery.terminalWorkload.DeliveryTerminalWorkload;
import resto.front.delivery.terminalWorkload.DeliveryTerminalWorkloadService;
import resto.frontDelivery.checkers.CheckerResult;
import resto.frontDelivery.checkers.IncompatibilityDeliveryOrderChecker;
import resto.frontDelivery.checkers.InconsistentCustomerChecker;
import resto.frontDelivery.checkers.InconsistentDeliveryOrderChecker;
import resto.frontDelivery.checkers.InconsistentMarketingSourceChecker;
import resto.frontDelivery.checkers.InconsistentStreetChecker;
import resto.frontDelivery.checkers.ProductPriceListChecker;
import resto.frontDelivery.converters.CustomerConverter;
import resto.frontDelivery.converters.DeliveryOrderConverter;
import resto.frontDelivery.converters.StreetConverter;
import resto.frontDelivery.converters.TerminalWorkloadConverter;
import resto.frontDelivery.dto.AutoAssignResult;
import resto.frontDelivery.dto.CheckExternalDeliveryResult;
import resto.frontDelivery.dto.ExternalDeliveryUpdate;
import resto.frontDelivery.dto.FrontDeliveryUpdate;
import resto.frontDelivery.dto.customer.AddressDto;
import resto.frontDelivery.dto.customer.CustomerDto;
import resto.frontDelivery.dto.customer.CustomerEmailDto;
import resto.frontDelivery.dto.customer.CustomerPhoneDto;
import resto.frontDelivery.dto.deliveryDiscount.DeliveryDiscountDto;
import resto.frontDelivery.dto.marketing.MarketingSourceDto;
import resto.frontDelivery.dto.order.DeliveryAddressDto;
import resto.frontDelivery.dto.order.DeliveryOrderDto;
import resto.frontDelivery.dto.order.DeliveryOrderItemDto;
import resto.frontDelivery.dto.order.DeliveryOrderItemModifierDto;
import resto.frontDelivery.dto.order.DeliveryOrderItemStatusDto;
import resto.frontDelivery.dto.order.DeliveryStatusDto;
import resto.frontDelivery.dto.product.ProductDto;
import resto.frontDelivery.dto.stopList.StopListDto;
import resto.frontDelivery.dto.stopList.StopListItemDto;
import resto.frontDelivery.dto.street.StreetDto;
import resto.frontDelivery.dto.terminal.DeliveryTerminalRegistrationResult;
import resto.frontDelivery.dto.terminal.DeliveryTerminalSettingsDto;
import resto.frontDelivery.dto.terminal.DeliveryTerminalTimeZoneInfoDto;
import resto.frontDelivery.dto.terminalDeliveryDurationDto.TerminalDeliveryDurationDto;
import resto.iikobiz.IikoBizRequestProcessException;
import resto.licensing.LicenseService;
import resto.licensing.ModuleId;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.replication.ServerInstance;
import resto.rpc.NotAuthorized;
import resto.rpc.NotLicensed;
import resto.rpc.NotTransacted;
import resto.rpc.RefuseWhileStarting;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.Util;
import resto.utils.log4j.RestoLogger;
import resto.utils.timezone.TimeZoneUtils;

/**
 * Сервис управления заказами на доставку.
 * Используется удаленными клиентами (плагин доставки).
 */
@RemoteService(name = "frontDeliveryOrders")
@RefuseWhileStarting
@VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
public class DeliveryOrdersFrontService {

    /**
     * Shared logger for every step of registration and exchange; `info` and `warn.format` records
     * are the main trace of what each exchange did with each delivery, street and customer.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Возвратить true если лицензирован модуль приема заказов извне (CALL_CENTER или DELIVERY)
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotAuthorized
    @NotTransacted
    @NotLicensed
    public static boolean isCallCenterModuleLicensed() {
        // Either licence alone is enough here; the method needs no authorisation or licence
        // itself, so a client can ask before it is allowed to do anything else.
        return isCallCenter() || isDelivery();
    }

    /**
     * Вернет true если лицензирован модуль приема заказов извне (CALL_CENTER)
     */
    private static boolean isCallCenter() {
        return LicenseService.isModulePresent(ModuleId.CALL_CENTER.getValue());
    }

    /**
     * Вернет true если лицензирован модуль приема заказов извне (DELIVERY)
     */
    private static boolean isDelivery() {
        return LicenseService.isModulePresent(ModuleId.DELIVERY.getValue());
    }

    /**
     * Проверить что лицензирован модуль приема заказов извне (CALL_CENTER или DELIVERY)
     */
    private static void checkIsCallCenterOrDeliveryModuleLicensed() {
        // Guard called at the start of every licensed operation; it throws when neither
        // CALL_CENTER nor DELIVERY is present, so nothing below it runs without one of these
        // modules.
        if (!isCallCenter() && !isDelivery()) {
            throw RestoException.format("Module CALL_CENTER or DELIVERY are not licensed.");
        }
    }

    /**
     * Returns a plain server setting to any caller, with no authorisation, transaction or licence
     * check, so a plugin can read it before it has registered.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotAuthorized
    @NotTransacted
    @NotLicensed
    public static int getConnectToServerDelaySec() {
        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        // The value comes straight from `RestoProperties`; nothing here clamps it, so zero or
        // negative values reach the caller unchanged.
        return properties.getDeliveryTerminalConnectToServerDelaySec();
    }

    /**
     * Зарегистрировать терминал доставки для заданного подразделения.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false, write = true)
    @NotNull
    public static DeliveryTerminalRegistrationResult registerDeliveryTerminalWithTimeZoneCheck(
            @Arg("departmentEntityId") @NotNull Guid departmentEntityId,
            @Arg("terminalSettings") @Nullable DeliveryTerminalSettingsDto terminalSettingsDto) {
        // Registration only writes when something changed. When the terminal is new, no settings
        // were sent, or `shouldSaveDeliveryTerminal` sees a difference, the record is saved and a
        // time-zone check result is returned with the id; otherwise only the existing id is
        // returned and nothing is written.
        LOG.info(String.format("Registering delivery terminal for departmentEntityId %s.", departmentEntityId));
        checkIsCallCenterOrDeliveryModuleLicensed();
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // The department id from the caller must resolve to an existing `DepartmentEntity`; a new
        // delivery terminal gets this department.
        DepartmentEntity terminalDepartment = entityManager.getStrict(DepartmentEntity.class, departmentEntityId);
        // With only DELIVERY licensed the plugin's department must equal the server's own
        // department, and `checkDeliveryTerminalDepartment` throws otherwise; with CALL_CENTER
        // licensed any department is accepted.
        if (!isCallCenter()) {
            // подразделение терминала должно совпадать с подразделением сервера
            checkDeliveryTerminalDepartment(entityManager, terminalDepartment);
        }
        // The terminal is taken from the current session, not from an argument, so each call
        // registers or updates the delivery terminal bound to the caller's own terminal.
        Terminal terminal = TerminalSessionImpl.get().getTerminal();
        DeliveryTerminalDao deliveryTerminalDao = RestoServiceLocator.get(DeliveryTerminalDao.class);
        // At most one delivery terminal is expected per terminal, which is why a unique lookup is
        // used.
        DeliveryTerminal deliveryTerminal = deliveryTerminalDao.getUnique(DeliveryTerminal.TERMINAL.isEqualTo(terminal));
        // A null settings DTO always takes the save path; for an existing terminal that path then
        // only fills a missing department, since settings are skipped below, and still returns the
        // time-zone check result.
        if (deliveryTerminal == null || terminalSettingsDto == null
                || shouldSaveDeliveryTerminal(deliveryTerminal, terminalSettingsDto)) {
            if (deliveryTerminal == null) {
                // Новый
                deliveryTerminal = DeliveryTerminal.createDeliveryTerminalWithDefaultSettings(
                        terminal,
                        terminalDepartment.getId(),
                        false,
                        false,
                        terminal.getComputerName(),
                        "",
                        EntityUtil.getIdSafe(terminal.getActualGroup()), "",
                        null,
                        null
                );
            } else {
                // Обновление существующего
                if (deliveryTerminal.getDepartmentEntityId() == null) {
                    deliveryTerminal.setDepartmentEntityId(terminalDepartment.getId());
                }
            }
            if (terminalSettingsDto != null) {
                // Settings are copied before saving so that one save covers both a new record and
                // changed fields.
                processDeliveryTerminalSettings(terminalSettingsDto, deliveryTerminal);
            }
            deliveryTerminalDao.saveOrUpdate(deliveryTerminal);
            // The time-zone check runs after saving and works on the stored terminal, so it
            // reflects the settings just copied in; its result text is handed back to the plugin.
            String timeZoneCheckResult = TimeZoneUtils.checkDeliveryTerminalTimeZoneMatchesJava(deliveryTerminal);

            DeliveryTerminalRegistrationResult deliveryTerminalRegistrationResult = new DeliveryTerminalRegistrationResult(deliveryTerminal.getId());
            deliveryTerminalRegistrationResult.setTimeZoneCheckResult(timeZoneCheckResult);
            return deliveryTerminalRegistrationResult;
        } else {
            // Nothing changed: no write and no time-zone check result, only the id.
            return new DeliveryTerminalRegistrationResult(deliveryTerminal.getId());
        }
    }

    /**
     * @deprecated сохранено для совместимости со старыми плагинами доставки
     * @see resto.frontDelivery.services.DeliveryOrdersFrontService#registerDeliveryTerminalWithTimeZoneCheck
     */
    @Deprecated
    @IgnoreUsageCheck("Данный метод вызывают старые плагины доставки; см. RMS-41573")
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false, write = true)
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED, usedImplicitly = true)
    @NotNull
    public static Guid registerDeliveryTerminalIfNeeded(
            @Arg("departmentEntityId") @NotNull Guid departmentEntityId,
            @Arg("terminalSettings") @Nullable DeliveryTerminalSettingsDto terminalSettingsDto) {
        // Kept for older plugins that expect just the id; it runs the full registration and drops
        // the time-zone check result.
        DeliveryTerminalRegistrationResult deliveryTerminalRegistrationResult =
                registerDeliveryTerminalWithTimeZoneCheck(departmentEntityId, terminalSettingsDto);
        return deliveryTerminalRegistrationResult.getDeliveryTerminalId();
    }

    /**
     * @deprecated сохранено для совместимости со старыми плагинами доставки
     * @see resto.frontDelivery.services.DeliveryOrdersFrontService#registerDeliveryTerminalWithTimeZoneCheck
     */
    @Deprecated
    @IgnoreUsageCheck("Данный метод вызывают старые плагины доставки")
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false, write = true)
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED, usedImplicitly = true)
    public static void registerDeliveryTerminal(
            @Arg("departmentEntityId") @NotNull Guid departmentEntityId,
            @Arg("terminalSettings") @Nullable DeliveryTerminalSettingsDto terminalSettingsDto) {
        // Oldest entry point: same registration, no return value.
        registerDeliveryTerminalIfNeeded(departmentEntityId, terminalSettingsDto);
    }

    /**
     * Проверить, нужно ли обновить информацию в базе для прихода узла доставки.
     * @param deliveryTerminal - Информация по узлу доставки.
     * @param settings - Информация, переданная узлом доставки при регистрации.
     * @return Нужно ли обновлять данные по узлу доставки.
     */
    private static boolean shouldSaveDeliveryTerminal(@NotNull DeliveryTerminal deliveryTerminal, @NotNull DeliveryTerminalSettingsDto settings) {
        // `wasTimeZoneInfoChanged` returns true whenever either side has time-zone info, so a
        // terminal that reports or already stores one is saved on every registration; the field
        // comparisons below decide only when both sides have none.
        if (wasTimeZoneInfoChanged(deliveryTerminal.getTimeZoneInfo(), settings.getTimeZoneInfo())) {
            return true;
        }

        // Conceptions are compared by id with nulls handled on both sides: null and null count as
        // equal, null and an id as a change.
        Guid newConceptionId = settings.getConception() != null ? settings.getConception().getId() : null;
        Guid oldConceptionId = deliveryTerminal.getConception() != null ? deliveryTerminal.getConception().getId() : null;
        if (!Objects.equal(newConceptionId, oldConceptionId)) {
            return true;
        }

        if (settings.getAverageDeliveryProcessingTimeInMinutes() != deliveryTerminal.getTerminalSettings().getAverageDeliveryProcessingTimeInMinutes()) {
            return true;
        }

        // `Objects.equal` treats two nulls as equal and otherwise uses `equals`, so the
        // self-service time counts as changed only when exactly one side is null or the values
        // differ.
        if (!Objects.equal(settings.getAverageDeliverySelfServiceProcessingTimeInMinutes(), deliveryTerminal.getTerminalSettings().getAverageDeliverySelfServiceProcessingTimeInMinutes())) {
            return true;
        }

        // Name, group id, full version and protocol version are compared as sent; a null from the
        // plugin against a stored value counts as a change.
        if (!Objects.equal(settings.getName(), deliveryTerminal.getName())) {
            return true;
        }

        if (!Objects.equal(settings.getGroupId(), deliveryTerminal.getGroupId())) {
            return true;
        }

        if (!Objects.equal(settings.getFullRMSVersion(), deliveryTerminal.getFullRMSVersion())) {
            return true;
        }

        if (!Objects.equal(settings.getProtocolVersion(), deliveryTerminal.getProtocolVersion())) {
            return true;
        }

        // The client price category is compared by id the same way as the conception, so a
        // category only cleared on one side still triggers a save.
        Guid newClientPriceCategoryId = settings.getClientPriceCategory() != null ? settings.getClientPriceCategory().getId() : null;
        Guid oldClientPriceCategoryId = deliveryTerminal.getClientPriceCategory() != null ? deliveryTerminal.getClientPriceCategory().getId() : null;
        if (!Objects.equal(newClientPriceCategoryId, oldClientPriceCategoryId)) {
            return true;
        }

        // Every tracked field matched, so registration returns without writing.
        return false;
    }

     /**
     * Проверить, изменилась ли информация о времени для терминала доставки.
     * Считается измененной, если есть сохраненная или переданная информация.
     * @param oldTimeZoneInfo - Информация, ранее сохраненная для терминала доставки.
     * @param newTimeZoneInfoDto - Новая информация, переданная терминалом доставки.
     * @return Изменилась ли информация о времени для терминала доставки.
     */
    private static boolean wasTimeZoneInfoChanged(@Nullable DeliveryTerminalTimeZoneInfo oldTimeZoneInfo, @Nullable DeliveryTerminalTimeZoneInfoDto newTimeZoneInfoDto) {
        // The stored and reported values themselves are not compared; the presence of either is
        // enough to report a change.
        return oldTimeZoneInfo != null || newTimeZoneInfoDto != null;
    }

    /**
     * Проверить на совпадение подразделения сервера и плагина доставки.
     * @param entityManager - Менеджер сущностей.
     * @param terminalDepartment - Подразделение для плагина доставки.
     */
    private static void checkDeliveryTerminalDepartment(@NotNull EntityManager entityManager, @NotNull DepartmentEntity terminalDepartment) {
        // The server department is the `rmsDepartment` of the single `ServerInstance`; entity
        // equality decides the match.
        ServerInstance serverInstance = entityManager.getSingleton(ServerInstance.class);
        DepartmentEntity serverDepartment = serverInstance.getRmsDepartment();
        if(!terminalDepartment.equals(serverDepartment)) {
            // The message carries names and ids of both departments so the mismatch can be found
            // from the log alone.
            throw RestoException.format("Delivery terminal department %s [%s] differs from server department %s [%s].",
                    terminalDepartment.getName(), terminalDepartment.getId(),
                    serverDepartment.getName(), serverDepartment.getId());
        }
    }

    /**
     * Сохранить информацию о терминале доставки.
     * @param terminalSettingsDto - Информация, переданная терминалом доставки.
     * @param deliveryTerminal - Сохраняемый терминал доставки.
     */
    private static void processDeliveryTerminalSettings(@NotNull DeliveryTerminalSettingsDto terminalSettingsDto,
                                                        @NotNull DeliveryTerminal deliveryTerminal) {

        // Every field compared in `shouldSaveDeliveryTerminal` is written here, so after a save
        // the next registration with the same DTO finds no difference, time-zone info aside.
        DeliveryTerminalSettings terminalSettings = deliveryTerminal.getTerminalSettings();
        terminalSettings.setAverageDeliveryProcessingTimeInMinutes(terminalSettingsDto.getAverageDeliveryProcessingTimeInMinutes());
        terminalSettings.setAverageDeliverySelfServiceProcessingTimeInMinutes(terminalSettingsDto.getAverageDeliverySelfServiceProcessingTimeInMinutes());
        // A missing conception in the DTO clears the stored one; a present one must resolve to an
        // existing `Conception` by id.
        if (terminalSettingsDto.getConception() != null) {
            Conception conception = RestoServiceLocator.get(EntityManager.class).getStrict(Conception.class, terminalSettingsDto.getConception().getId());
            deliveryTerminal.setConception(conception);
        } else {
            deliveryTerminal.setConception(null);
        }
        // A null name keeps the stored name, unlike the other fields, which are overwritten even
        // with null.
        if (terminalSettingsDto.getName() != null) {
            deliveryTerminal.setName(terminalSettingsDto.getName());
        }
        // Group id and both version strings are copied as sent, null included.
        deliveryTerminal.setGroupId(terminalSettingsDto.getGroupId());
        deliveryTerminal.setFullRMSVersion(terminalSettingsDto.getFullRMSVersion());
        deliveryTerminal.setProtocolVersion(terminalSettingsDto.getProtocolVersion());
        // The price category follows the same rule as the conception: resolved by id when present,
        // cleared when absent.
        if(terminalSettingsDto.getClientPriceCategory() != null) {
            ClientPriceCategory clientPriceCategory = RestoServiceLocator.get(EntityManager.class).getStrict(ClientPriceCategory.class, terminalSettingsDto.getClientPriceCategory().getId());
            deliveryTerminal.setClientPriceCategory(clientPriceCategory);
        } else {
            deliveryTerminal.setClientPriceCategory(null);
        }
        if (terminalSettingsDto.getTimeZoneInfo() != null) {
            DeliveryTerminalTimeZoneInfoDto timeZoneInfoDto = terminalSettingsDto.getTimeZoneInfo();
            // `getCurrent()` and `getFuture()` are read without null checks, so a time-zone DTO
            // has to carry both sample pairs of UTC and local time.
            DeliveryTerminalTimeZoneCheckInfo current = new DeliveryTerminalTimeZoneCheckInfo(timeZoneInfoDto.getCurrent().getUtc(), timeZoneInfoDto.getCurrent().getLocal());
            DeliveryTerminalTimeZoneCheckInfo future = new DeliveryTerminalTimeZoneCheckInfo(timeZoneInfoDto.getFuture().getUtc(), timeZoneInfoDto.getFuture().getLocal());
            // The stored time-zone info is rebuilt from the DTO each time, keeping the tz id, the
            // Windows id and both sample pairs.
            DeliveryTerminalTimeZoneInfo timeZoneInfo = new DeliveryTerminalTimeZoneInfo(timeZoneInfoDto.getTzId(), timeZoneInfoDto.getWindowsId(), current, future);
            deliveryTerminal.setTimeZoneInfo(timeZoneInfo);
        } else {
            // No time-zone info from the plugin removes what was stored before.
            deliveryTerminal.setTimeZoneInfo(null);
        }
    }

    /**
     * Вернуть true, если для текущего терминала разрешается обмен заказами.
     * Правило определяется методом {@link DeliveryTerminal#allowExchange}
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false)
    public static boolean allowExchange() {
        // Even this read-only check needs one of the two licences.
        checkIsCallCenterOrDeliveryModuleLicensed();
        DeliveryTerminal deliveryTerminal = getDeliveryTerminal();
        // An unregistered terminal gets false rather than an error, so the plugin can poll this
        // before registering.
        return deliveryTerminal != null && deliveryTerminal.allowExchange();
    }

    /**
     * Looks up the delivery terminal bound to the session's terminal; returns null when none is
     * registered, so callers decide whether that is an error.
     */
    @Nullable
    private static DeliveryTerminal getDeliveryTerminal() {
        // Определяемся с терминалом
        Terminal terminal = TerminalSessionImpl.get().getTerminal();
        DeliveryTerminalDao deliveryTerminalDao = RestoServiceLocator.get(DeliveryTerminalDao.class);
        return deliveryTerminalDao.tryGetByTerminal(terminal);
    }

    /**
     * Метод загрузки заказов на доставку.<br/>
     *
     * NB: Метод требует лицензии CALL CENTER или DELIVERY
     *
     * @param knownRevision Ревизия на удаленном клиенте
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false, write = true)
    @NotNull
    public static Collection<DeliveryOrderDto> loadDeliveryOrders(@Arg("knownRevision") int knownRevision,
                                                                  @Arg("frontUpdate") @NotNull FrontDeliveryUpdate frontUpdate) {
        // The exchange steps run in a fixed order: workload and stop list first, then the
        // revision-reset check, then rejection of bad orders, writing the rest, loading what the
        // plugin must get back, and only at the end saving the exchange state.
        checkIsCallCenterOrDeliveryModuleLicensed();
        final DeliveryTerminal deliveryTerminal = getDeliveryTerminal();

        // Unlike `allowExchange`, a missing delivery terminal is an error here, reported with the
        // terminal name and id.
        if (deliveryTerminal == null) {
            Terminal terminal = TerminalSessionImpl.get().getTerminal();
            throw RestoException.format("Delivery terminal is not found for terminal %s [%s].",
                    terminal.getName(), terminal.getId());
        }
        // A terminal that exists but may not exchange, for example one deleted, is refused before
        // any data is touched.
        if (!deliveryTerminal.allowExchange()) {
            throw RestoException.format("%s is not registered or deleted. Exchange is not allowed.", deliveryTerminal);
        }
        DeliveryTerminalRequestChecker requestChecker = RestoServiceLocator.get(DeliveryTerminalRequestChecker.class);
        // `startProcessRequest` and `endRequestProcessing` must always be paired; the `finally`
        // below releases the terminal even when a step throws, otherwise later requests from this
        // terminal would stay blocked.
        requestChecker.startProcessRequest(deliveryTerminal); // Лочим для проверки однопоточности
        try {
            LOG.info(String.format("Load deliveries from %s. Plugin knownRevision: %s.", deliveryTerminal, knownRevision));

            // Workload data is applied only when the terminal declared the DELAY_PREDICTION
            // protocol and actually sent it; otherwise any workload in the update is ignored.
            if (deliveryTerminal.isProtocolSupported(DeliveryPluginProtocol.DELAY_PREDICTION)
                    && frontUpdate.getDeliveryTerminalWorkload() != null) {
                TerminalWorkloadConverter terminalWorkloadConverter = RestoServiceLocator.get(TerminalWorkloadConverter.class);
                DeliveryTerminalWorkload deliveryTerminalWorkload =
                        terminalWorkloadConverter.convert(frontUpdate.getDeliveryTerminalWorkload(), deliveryTerminal);
                DeliveryTerminalWorkloadService.setDeliveryTerminalWorkload(deliveryTerminal, deliveryTerminalWorkload);
            }

            // Problems are logged before the consistency checks, which append their own text to
            // the same problem objects.
            saveDeliveryProblemsToLog(frontUpdate.getDeliveryOrders());

            //Обновляем информацию по блюдам в стоп листе.
            LOG.info(String.format("Process stop list update from %s: %s", deliveryTerminal, frontUpdate.getStopList()));
            // A full update replaces the whole stop list of the terminal; a partial one only
            // removes the listed products and saves the listed items.
            if (frontUpdate.getStopList().isFullUpdate()) {
                processStopListFullUpdate(frontUpdate.getStopList(), deliveryTerminal);
            } else {
                processStopListPartialUpdate(frontUpdate.getStopList(), deliveryTerminal);
            }

            //Обновляем информацию по времени доставки заказов.
            LOG.info(String.format("Process terminal delivery duration update from %s", deliveryTerminal));
            // Durations are optional in the update; when missing, the stored durations stay as
            // they were.
            if (frontUpdate.getTerminalDeliveryDuration() != null) {
                TerminalDeliveryDurationDto durationDto = frontUpdate.getTerminalDeliveryDuration();
                TerminalDeliveryDurationService.setDeliveryDuration(deliveryTerminal, durationDto.getCourierDeliveryTime(),
                        durationDto.getSelfServiceDeliveryTime());
            }

            //Принимаем решение об экстренном закрытии открытых доставок.
            if (!checkDeliveryTerminalExchangeState(knownRevision, deliveryTerminal)) {
                cancelOpenDeliveriesEmergency(deliveryTerminal);
            }

            //Проверяем доставки от плагина на совместимость.
            Map<DeliveryOrderDto, CheckerResult> rejectedDeliveries =
                    rejectInconsistentDeliveryOrders(frontUpdate.getDeliveryOrders(), deliveryTerminal);
            frontUpdate.getDeliveryOrders().removeAll(rejectedDeliveries.keySet());
            //Загружаем в базу доставки из обновления с фронта.
            processFrontDeliveryUpdate(frontUpdate, deliveryTerminal);

            //Загружаем данные по доставкам.
            Collection<DeliveryOrderDto> result =
                    loadDeliveryOrdersInternal(knownRevision, frontUpdate.getNotUpdatedDeliveries(), deliveryTerminal);

            //Обновим ревизии неподходящих доставок для уведомления.
            increaseRejectedDeliveriesRevision(result, rejectedDeliveries.keySet());
            result.removeAll(rejectedDeliveries.keySet());
            result.addAll(rejectedDeliveries.keySet());

            //Обновляем информацию о последней выгрузке доставок.
            updateDeliveryTerminalExchangeState(knownRevision, deliveryTerminal);

            LOG.info(String.format("Server returns %d deliveries to %s.", result.size(), deliveryTerminal));
            return result;
        } finally {
            // Releases the terminal locked by `startProcessRequest`.
            requestChecker.endRequestProcessing(deliveryTerminal); // Освобождаем
        }
    }

    /**
     * Осуществить экстренное закрытие доставок, находящихся в открытых статусах.
     * Все найденные доставки переводятся в статус отмены с предопределенной причиной отмены.
     * @param deliveryTerminal - Данные по терминалу внешней доставки.
     */
    private static void cancelOpenDeliveriesEmergency(@NotNull DeliveryTerminal deliveryTerminal) {
        DeliveryOrdersDao deliveryOrdersDao = RestoServiceLocator.get(DeliveryOrdersDao.class);
        // Only orders that the DAO counts as open for this terminal are cancelled; closed or
        // already cancelled orders are left alone.
        Collection<DeliveryOrder> cancelledDeliveryOrders = deliveryOrdersDao.loadOpenDeliveryOrders(deliveryTerminal);
        LOG.info(String.format("Emergency cancel open delivery orders for %s, %d orders found.", deliveryTerminal, cancelledDeliveryOrders.size()));
        if (!cancelledDeliveryOrders.isEmpty()) {
            EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            // The predefined cause marks these as emergency cancels;
            // `removeEmergencyCancelledOrders` uses the same cause to keep them out of later
            // replies to the plugin.
            DeliveryCancelCause cause = entityManager.getStrict(DeliveryCancelCause.class, PredefinedGuids.DELIVERY_CANCEL_CAUSE_ES_DELETED.getId());
            // One timestamp is shared by the whole batch, so all orders cancelled in one exchange
            // get the same cancel time.
            Date cancelTime = new Date();
            for (DeliveryOrder deliveryOrder : cancelledDeliveryOrders) {
                LOG.info(String.format("Emergency cancel for delivery order with id %s, number %s.", deliveryOrder.getId(), deliveryOrder.getDeliveryNumber()));
                deliveryOrder.setDeliveryStatus(DeliveryStatus.CANCELLED);
                deliveryOrder.setCancelTime(cancelTime);
                deliveryOrder.setDeliveryCancelCause(cause);
                deliveryOrdersDao.saveOrUpdateDeliveryOrder(deliveryOrder);
            }
        }
    }

    /**
     * Сохранить в лог все доставки, которые прислал плагин с заполненной проблемой.
     * @param deliveryOrders доставки плагина.
     */
    private static void saveDeliveryProblemsToLog(Collection<DeliveryOrderDto> deliveryOrders) {
        // Логируем все доставки с проблемой, для упрощения поиска.
        for (DeliveryOrderDto deliveryOrder : deliveryOrders) {
            // `getProblem()` is dereferenced for every order, so each DTO from the plugin is
            // expected to carry a problem object, empty or not.
            if(deliveryOrder.getProblem().hasProblem()) {
                LOG.warn.format("Delivery with id %s has problem: %s.",
                        deliveryOrder.getDeliveryId(), deliveryOrder.getProblem().getProblem());
            }
        }
    }

    /**
     * Полностью обновить список товаров доставки в стоп листе.
     * @param stopList - Данные по стоп листу.
     * @param deliveryTerminal - Данные по терминалу внешней доставки.
     */
    private static void processStopListFullUpdate(@NotNull StopListDto stopList,
                                                  @NotNull DeliveryTerminal deliveryTerminal) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        //При полном обновлении отметим все товары как удаленные, а после обработки сохраним блюда и снимем пометку в удаления
        DeliveryStopListService.setStopListItemsDeleted(deliveryTerminal);
        // Items not present in the DTO stay marked deleted, which is how a full update removes
        // them.
        processStopListItems(stopList, deliveryTerminal, entityManager);
    }

    /**
     * Частично обновить список товаров доставки в стоп листе.
     * @param stopList - Данные по стоп листу.
     * @param deliveryTerminal - Данные по терминалу внешней доставки.
     */
    private static void processStopListPartialUpdate(@NotNull StopListDto stopList,
                                                     @NotNull DeliveryTerminal deliveryTerminal) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        // Excluded products are marked deleted first and the listed items are saved after, so a
        // product both excluded and listed ends up saved.
        if (!stopList.getExcludedProducts().isEmpty()) { //Блюда, исключенные из стоп листа.
            Set<Product> products = Sets.newHashSet();
            for (ProductDto excludedProductDto : stopList.getExcludedProducts()) {
                Product product = entityManager.get(Product.class, excludedProductDto.getProductId());
                // Unknown product ids are logged and skipped instead of failing the exchange; the
                // other products are still processed.
                if (product != null) {
                    products.add(product);
                } else {
                    LOG.warn.format("StopList: cannot get Product with id %s, name %s",
                            excludedProductDto.getProductId(), excludedProductDto.getName());
                }
            }
            // Only the collected products are marked deleted; the rest of the terminal's stop list
            // is untouched.
            DeliveryStopListService.setStopListItemsDeleted(deliveryTerminal, products);
        }
        processStopListItems(stopList, deliveryTerminal, entityManager);
    }

    /**
     * Сохранить данные по блюдам стоп листа.
     * @param stopList - Данные по стоп листу.
     * @param deliveryTerminal - Данные по терминалу внешней доставки.
     * @param entityManager - Менеджер сущностей.
     */
    private static void processStopListItems(@NotNull StopListDto stopList,
                                             @NotNull DeliveryTerminal deliveryTerminal,
                                             @NotNull EntityManager entityManager) {
        for (StopListItemDto itemDto : stopList.getItems()) {
            // Products are looked up with a nullable get, so one unknown product id in the plugin
            // data does not stop the rest of the stop list from being saved.
            Product product = entityManager.get(Product.class, itemDto.getProduct().getProductId());
            if (product != null) {
                // The balance from the DTO is stored per terminal and product.
                DeliveryStopListService.saveStopListItem(deliveryTerminal, product, itemDto.getBalance());
            } else {
                LOG.warn.format("StopList: cannot get Product with id %s, name %s",
                        itemDto.getProduct().getProductId(), itemDto.getProduct().getName());
            }
        }
    }

    /**
     * Проверить нужно ли прервать обмен заказами между сервером и плагином доставки.
     * Обмен прерывается, если на сервере сохранена ненулевая ревизия обмена с плагином,
     * а плагин передал ревизию 0. Тогда открытые доставки этого плагина отменяются.
     * @param frontKnownRevision - Версия данных между терминалом внешней доставки и Front-ом.
     * @param deliveryTerminal - Данные по терминалу внешней доставки.
     * @return Информация о доступности проведения синхронизации между сервером и удаленным клиентом.
     */
    private static boolean checkDeliveryTerminalExchangeState(int frontKnownRevision, @NotNull DeliveryTerminal deliveryTerminal) {
        DeliveryTerminalDao deliveryTerminalDao = RestoServiceLocator.get(DeliveryTerminalDao.class);
        DeliveryTerminalExchangeState deliveryTerminalExchangeState =
                deliveryTerminalDao.getDeliveryTerminalExchangeState(deliveryTerminal);
        // Example: stored 57 and plugin sends 0 gives false and an emergency cancel; stored 57 and
        // plugin 12, stored 0, or no stored state at all gives true.
        if (deliveryTerminalExchangeState != null && deliveryTerminalExchangeState.getKnownRevision() != 0) {
            if (frontKnownRevision == 0) { //Если версия, пришедшая от плагина была сброшена в 0
                LOG.info(String.format("Known revision for %s was reset from %d to 0", deliveryTerminal, deliveryTerminalExchangeState.getKnownRevision()));
                return false;
            }
        }
        return true;
    }

    /**
     * Сохранить информацию по успешной синхронизации между сервером и удаленным клиентом.
     * Используется в методе {@link #loadDeliveryOrders(int, FrontDeliveryUpdate)}
     * @param frontKnownRevision - Версия данных между терминалом внешней доставки и Front-ом.
     * @param deliveryTerminal - Данные по терминалу внешней доставки.
     */
    private static void updateDeliveryTerminalExchangeState(int frontKnownRevision, @NotNull DeliveryTerminal deliveryTerminal) {
        // Written at the end of every successful exchange; the stored revision is the one the
        // plugin sent in this request, not a revision of the returned orders.
        DeliveryTerminalDao deliveryTerminalDao = RestoServiceLocator.get(DeliveryTerminalDao.class);

        //Обновляем информацию об успешном завершении обмена с плагином доставки
        DeliveryTerminalExchangeState deliveryTerminalExchangeState = deliveryTerminalDao.getDeliveryTerminalExchangeState(deliveryTerminal);
        if (deliveryTerminalExchangeState == null) {
            // The first exchange of a terminal creates its state record here.
            deliveryTerminalExchangeState = new DeliveryTerminalExchangeState(deliveryTerminal);
        }
        deliveryTerminalExchangeState.setKnownRevision(frontKnownRevision);
        // The last exchange date is the server's current time.
        deliveryTerminalExchangeState.setLastExchangeDate(new Date());
        deliveryTerminalDao.saveDeliveryTerminalExchangeState(deliveryTerminalExchangeState);
    }

    //_________________ Заказы, полученные извне ____________________

    @UsesDB(requiresSync = false, write = true)
    @NotNull
    public static CheckerResult loadExternalDeliveryOrders(@NotNull ExternalDeliveryUpdate externalUpdate) {
        // Licensing and, with DELIVERY alone, the single-terminal rule are checked first and
        // throw; order problems after that are returned as a `CheckerResult` instead of thrown.
        checkCanProcessExternalOrder();
        /// Проверяем, что заказ с таким же id еще обработан не был
        CheckerResult orderCheckResult = checkExternalDeliveryOrder(externalUpdate.getDeliveryOrder());
        if (orderCheckResult.hasError()) {
            return orderCheckResult;
        } else {
            // Проверяем склейку с блоком синхронизации
            Map<DeliveryOrderDto, CheckerResult> rejectedDeliveries =
                    rejectInconsistentDeliveryOrders(Collections.singleton(externalUpdate.getDeliveryOrder()), null);
            if (!rejectedDeliveries.isEmpty()) {
                LOG.info("Order rejected.");
                // Only one order is checked, so the map has at most one entry and its result is
                // the whole answer.
                return Iterables.getFirst(rejectedDeliveries.values(), null);
            } else {
                processExternalDeliveryUpdate(externalUpdate);
                // An empty `CheckerResult` tells the caller the order was accepted and stored.
                return new CheckerResult();
            }
        }
    }


    private static void checkCanProcessExternalOrder() {
        checkIsCallCenterOrDeliveryModuleLicensed();
        // With DELIVERY licensed and CALL_CENTER not, external orders need exactly one active
        // delivery terminal: zero terminals and two or more both throw.
        if(isDelivery() && !isCallCenter()) {
            Collection<DeliveryTerminal> deliveryTerminals =
                    RestoServiceLocator.get(DeliveryTerminalDao.class).getActiveDeliveryTerminals();
            if(deliveryTerminals.isEmpty()) {
                throw RestoException.format("Cannot process orders as there is no registered delivery terminals.");
            }
            if(deliveryTerminals.size() > 1) {
                throw RestoException.format("Cannot process orders as there are more than one registered delivery terminals.");
            }
        }
    }

    /**
     * Проверить можно ли обрабатывать доставку полученную извне, в зависимости от статуса
     * @param orderDto Доставка
     */
    @NotNull
    private static CheckerResult checkExternalDeliveryOrder(@NotNull DeliveryOrderDto orderDto) {
        final DeliveryOrdersDao ordersDao = RestoServiceLocator.get(DeliveryOrdersDao.class);
        // An order that is not yet stored passes with an empty result; the rules below apply only
        // when the id already exists.
        final DeliveryOrder order = ordersDao.tryGetDeliveryOrderById(orderDto.getDeliveryId());
        CheckerResult result = new CheckerResult();
        if (order != null) {
            // Both conditions are checked independently, so one stored order can collect both
            // problems.
            if(!order.isExternalNotAssigned()) {
                result.addProblem("Cannot update processed order.", LocalizationUtil.getMessage(RestoServerErrors.CanNotUpdateProcessedOrder));
            }
            if (order.getDeliveryStatus() != DeliveryStatus.NEW && order.getDeliveryStatus() != DeliveryStatus.UNCONFIRMED) {
                result.addProblem("Cannot update order not in status new or unconfirmed.",
                        LocalizationUtil.getMessage(RestoServerErrors.CanNotUpdateProcessedOrder));
            }
        }
        return result;
    }

    /**
     * Заполнить ревизии отвергнутых доставок так, чтобы для всех отвергнутых доставок были
     * ревизии не меньше текущей максимальной.
     * @param deliveryOrders Доставки
     * @param rejectedOrders Отвергнутые доставки
     */
    private static void increaseRejectedDeliveriesRevision(@NotNull Collection<DeliveryOrderDto> deliveryOrders,
                                                           @NotNull Collection<DeliveryOrderDto> rejectedOrders) {
        // With no returned orders the floor is -1, so each rejected order simply gets its own
        // revision plus one.
        Integer maxRevision = -1;
        if (!deliveryOrders.isEmpty()) {
            maxRevision = Collections.max(Collections2.transform(deliveryOrders, DeliveryOrderDto::getRevision));
        }
        for (DeliveryOrderDto rejectedOrder : rejectedOrders) {
            // Example: returned revisions 5, 9 and 12; a rejected order at 9 becomes max(10, 12) =
            // 12, one at 20 becomes 21; the revision never decreases.
            rejectedOrder.setRevision(Math.max(rejectedOrder.getRevision() + 1, maxRevision));
        }
    }

    /**
     * Отвергнуть несинхронизированные заказы
     *  @param deliveryOrders Заказы доставки от плагина
     * @param deliveryTerminal Терминал доставки, может отсутствовать для внешних заказов
     */
    private static Map<DeliveryOrderDto, CheckerResult> rejectInconsistentDeliveryOrders(@NotNull Iterable<DeliveryOrderDto> deliveryOrders,
                                                                                         @Nullable DeliveryTerminal deliveryTerminal) {
        // Keys are the rejected DTOs, values the first failing check for each.
        Map<DeliveryOrderDto, CheckerResult> rejectedOrders = new HashMap<>();
        // Проверяем склейку с блоком синхронизации
        InconsistentCustomerChecker customerChecker = RestoServiceLocator.get(InconsistentCustomerChecker.class);
        InconsistentStreetChecker streetChecker = RestoServiceLocator.get(InconsistentStreetChecker.class);
        InconsistentMarketingSourceChecker marketingSourceChecker = RestoServiceLocator.get(InconsistentMarketingSourceChecker.class);


        // Orders are grouped by calendar day of their delivery date because prices are formed per
        // date; example: two orders on one day and one on the next give two groups and two price
        // loads.
        Map<LocalDate, List<DeliveryOrderDto>> deliveriesByDate = new HashMap<>();
        Set<Product> products = Sets.newHashSet();
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        for (DeliveryOrderDto deliveryOrder: deliveryOrders) {
            LocalDate dateTime = DateUtils.toLocalDate(deliveryOrder.getDeliveryDate());
            if (!deliveriesByDate.containsKey(dateTime)) {
                deliveriesByDate.put(dateTime, new ArrayList<>());
            }
            deliveriesByDate.get(dateTime).add(deliveryOrder);
            // Products of all orders go into one set, so each price list load covers every product
            // of the batch, not only that day's.
            products.addAll(deliveryOrder.getProducts());
        }

        //Проверяем цены на блюда чекером цен с ClientPriceCategory и без
        DepartmentEntity callCenterDepartment = entityManager.getSingleton(ServerInstance.class).getRmsDepartment();
        for (LocalDate localDateTime: deliveriesByDate.keySet()) {

            ProductPriceListChecker terminalPriceListChecker  = new ProductPriceListChecker();
            // Terminal prices are loaded only for a terminal with a department different from the
            // server's; otherwise the checker stays without formed data, as for external orders
            // with no terminal.
            if (deliveryTerminal != null && deliveryTerminal.getDepartmentEntityId() != null && !Objects.equal(callCenterDepartment.getId(), deliveryTerminal.getDepartmentEntityId())) {
                DepartmentEntity department = entityManager.getStrict(DepartmentEntity.class, deliveryTerminal.getDepartmentEntityId());
                terminalPriceListChecker.formData(department, DateUtils.toDate(localDateTime), products);
            }

            // A new order checker is built per date so that it uses that date's price list
            // checker; the customer, street and marketing source checkers are shared across dates.
            InconsistentDeliveryOrderChecker checker =
                    new InconsistentDeliveryOrderChecker(entityManager, customerChecker, streetChecker, terminalPriceListChecker, marketingSourceChecker);

            for (DeliveryOrderDto deliveryOrder : deliveriesByDate.get(localDateTime)) {

                // The ordering customer, each customer with organisation details and then the
                // whole order are checked in turn; every failure appends its message, so an order
                // can collect several problems.
                if (deliveryOrder.getCustomer() != null) {
                    CheckerResult checkerResult = customerChecker.isInconsistent(deliveryOrder.getCustomer());
                    if (checkerResult.hasError()) {
                        rejectInconsistentDeliveryOrder(rejectedOrders, deliveryOrder, checkerResult);
                    }
                }

                if (deliveryOrder.getCustomersWithOrganizationDetailsInfo() != null) {
                    for (CustomerDto customerWithCounteragentInfo : deliveryOrder.getCustomersWithOrganizationDetailsInfo()) {
                        CheckerResult checkerResult = customerChecker.isInconsistent(customerWithCounteragentInfo);
                        if (checkerResult.hasError()) {
                            rejectInconsistentDeliveryOrder(rejectedOrders, deliveryOrder, checkerResult);
                        }
                    }
                }

                // Price category comes from the terminal; without a terminal the order check runs
                // with none.
                ClientPriceCategory priceCategory = deliveryTerminal == null ? null : deliveryTerminal.getClientPriceCategory();

                CheckerResult deliveryCheckerResult = checker.isInconsistent(deliveryOrder, priceCategory);
                if (deliveryCheckerResult.hasError()) {
                    rejectInconsistentDeliveryOrder(rejectedOrders, deliveryOrder, deliveryCheckerResult);
                }
            }
        }
        return rejectedOrders;
    }

    /**
     * Отклонить доставку: дописать проблему в доставку и запомнить первый результат проверки
     * @param rejectedOrders коллекция отклоненных заказов
     * @param deliveryOrder отклоненная доставка
     * @param checkerResult результат проверки
     */
    private static void rejectInconsistentDeliveryOrder(Map<DeliveryOrderDto, CheckerResult> rejectedOrders,
                                                        DeliveryOrderDto deliveryOrder, CheckerResult checkerResult) {
        // The problem text is appended on every call, while the map keeps only the first result,
        // so the DTO shows all reasons and the caller gets the first.
        LOG.info(String.format("Reject deliveryOrder with id %s. Problem: %s.", deliveryOrder.getDeliveryId(), checkerResult.getUserMessage()));
        deliveryOrder.getProblem().appendProblem(checkerResult.getUserMessage());
        if (!rejectedOrders.containsKey(deliveryOrder))
            rejectedOrders.put(deliveryOrder, checkerResult);
    }

    /**
     * Загрузить ревизионную часть результата
     * @param knownRevision          Ревизия на которую ссылается удаленный клиент
     *
     * @param notUpdatedOrders       Список id доставок из предыдущего обмена, которые не обновились на клиенте
     *
     * @param deliveryTerminal       Терминал доставки
     */
    @NotNull
    private static Collection<DeliveryOrderDto> loadDeliveryOrdersInternal(final int knownRevision,
                                                                           @NotNull Collection<Guid> notUpdatedOrders,
                                                                           @NotNull final DeliveryTerminal deliveryTerminal) {
        DeliveryOrdersDao ordersDao = RestoServiceLocator.get(DeliveryOrdersDao.class);
        // These are the orders changed after the plugin's known revision for this terminal; the
        // collection is modified below, so it must be a mutable one.
        Collection<DeliveryOrder> deliveryOrders = ordersDao.loadDeliveryOrders(knownRevision, deliveryTerminal);

        // Orders cancelled by an emergency cancel are never sent back to the plugin.
        removeEmergencyCancelledOrders(deliveryOrders);

        // Если доставка появляется в notUpdatedOrders и в deliveryOrders, то убираем id ее из списка notUpdatedOrders,
        // оставляем только deliveryOrders
        removeDublicatesFromNotUpdatedOrders(notUpdatedOrders, deliveryOrders);

        // Ids the plugin could not apply last time are loaded again even though their revision is
        // older than `knownRevision`; ids already loaded above were removed so no order is loaded
        // twice.
        if (!notUpdatedOrders.isEmpty()) {
            // Грузим не обновленные дельты
            deliveryOrders.addAll(ordersDao.loadDeliveryOrders(notUpdatedOrders, deliveryTerminal));
        }

        // Проверяем пришедшие заказы на возможность их обработки терминалом доставки
        Map<DeliveryOrder, CheckerResult> incompatibleDeliveries =
                rejectIncompatibleDeliveryOrders(deliveryOrders, deliveryTerminal);
        // Incompatible orders are left out of the reply but saved with their new problem, so the
        // problem stays on the stored order.
        deliveryOrders.removeAll(incompatibleDeliveries.keySet());
        for (DeliveryOrder deliveryOrder : incompatibleDeliveries.keySet()) {
            ordersDao.saveOrUpdateDeliveryOrder(deliveryOrder);
        }

        Collection<DeliveryOrderDto> result = Lists.newArrayList();

        for (final DeliveryOrder deliveryOrder : deliveryOrders) {
            try {
                // A conversion failure aborts the whole reply; the suppressed exception names the
                // delivery that failed, and the rethrow stops the exchange before its state is
                // saved.
                DeliveryOrderDto deliveryOrderDto = DeliveryOrderConverter.convert(deliveryOrder, deliveryTerminal);
                result.add(deliveryOrderDto);
            } catch (RuntimeException e) {
                e.addSuppressed(RestoException.format("Error on converting delivery %s", deliveryOrder));
                throw e;
            }
        }

        return result;
    }

    /**
     * Удаляем из списка доставки, экстренно отмененные с предопределенной причиной отмены.
     * Такие доставки не передаются плагину.
     */
    private static void removeEmergencyCancelledOrders(Collection<DeliveryOrder> deliveryOrders) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        DeliveryCancelCause cause = entityManager.getStrict(DeliveryCancelCause.class, PredefinedGuids.DELIVERY_CANCEL_CAUSE_ES_DELETED.getId());
        List<DeliveryOrder> removeOrders = Lists.newArrayList();
        for (DeliveryOrder order : deliveryOrders) {
            // Orders without a cancel cause are kept, since `equals` with null is false.
            if (cause.equals(order.getDeliveryCancelCause())) {
                removeOrders.add(order);
            }
        }
        // Matches are collected first and removed afterwards to avoid changing the collection
        // while iterating it.
        deliveryOrders.removeAll(removeOrders);
    }

    /**
     * Отклонить несовместимые доставки.
     * @param deliveryOrders - Доставки, которые нужно проверить на совместимость.
     * @param deliveryTerminal - Данные по терминалу внешней доставки.
     * @return Список отклоненных доставок, несовместимых с терминалом доставки.
     */
    private static Map<DeliveryOrder, CheckerResult> rejectIncompatibleDeliveryOrders(@NotNull Iterable<DeliveryOrder> deliveryOrders,
                                                                                      @NotNull DeliveryTerminal deliveryTerminal) {
        Map<DeliveryOrder, CheckerResult> rejectedOrders = new HashMap<>();
        for (DeliveryOrder deliveryOrder: deliveryOrders) {
            // Each order is checked against what this terminal can handle; only orders with an
            // error are collected.
            CheckerResult checkerResult = IncompatibilityDeliveryOrderChecker.canProceedDelivery(deliveryOrder, deliveryTerminal);
            if (checkerResult.hasError()) {
                rejectIncompatibleDeliveryOrder(rejectedOrders, deliveryOrder, checkerResult);
            }
        }
        return rejectedOrders;
    }

    /**
     * Отклонить несовместимую доставку.
     * @param rejectedOrders - Список отклоненных доставок с ошибкой совместимости для случаев нескольких ошибок совместимости.
     * @param deliveryOrder - Доставка, которую нужно отклонить.
     * @param checkerResult - Результаты проверки совместимости доставки с терминалом доставки.
     */
    private static void rejectIncompatibleDeliveryOrder(Map<DeliveryOrder, CheckerResult> rejectedOrders,
                                                        DeliveryOrder deliveryOrder, CheckerResult checkerResult) {
        LOG.info(String.format("Reject incompatible deliveryOrder with id %s. Problem: %s.", deliveryOrder.getId(), checkerResult.getUserMessage()));
        // The problem is replaced, not appended, and the message is cut to 1000 characters before
        // it is stored.
        deliveryOrder.setProblem(new DeliveryProblem(Util.truncateString(checkerResult.getUserMessage(), 1000), true));
        // The first result per order is kept; later results for the same order are ignored.
        if (!rejectedOrders.containsKey(deliveryOrder))
            rejectedOrders.put(deliveryOrder, checkerResult);
    }

    /**
     * Ids для которых в базе есть дельты, исключаем из списка ids которые уже не нужно обрабатывать
     */
    private static void removeDublicatesFromNotUpdatedOrders(Collection<Guid> notUpdatedOrders, Collection<DeliveryOrder> deliveryOrders) {
        for (DeliveryOrder order : deliveryOrders) {
            // Ids match by `Guid` equality; an id loaded by revision no longer needs a separate
            // reload.
            if (notUpdatedOrders.contains(order.getId()))
                notUpdatedOrders.remove(order.getId());
        }
    }

    /**
     * Загрузить delivery order представленные в списке в базу
     */
    private static void processFrontDeliveryUpdate(@NotNull FrontDeliveryUpdate frontUpdate,
                                                   @NotNull DeliveryTerminal deliveryTerminal) {
        // Streets and customers from the update are written before any order is converted.
        LOG.info.format("Start processing front update from %s. Delivery orders count %d.",
                deliveryTerminal, frontUpdate.getDeliveryOrders().size());

        StreetConverter streetConverter = RestoServiceLocator.get(StreetConverter.class);
        for (StreetDto streetDto : frontUpdate.getStreets()) {
            LOG.info.format("Process street with id [%s], %s", streetDto.getStreetId(), deliveryTerminal);
            streetConverter.createOrUpdateStreet(streetDto);
        }

        CustomerConverter customerConverter = RestoServiceLocator.get(CustomerConverter.class);
        for (CustomerDto customerDto: frontUpdate.getCustomers()) {
            LOG.info.format("Process customer with id [%s], %s.",
                    customerDto.getCustomerId(), deliveryTerminal);
            // Customers from a plugin are converted with the terminal as context.
            customerConverter.createOrUpdateCustomer(customerDto, deliveryTerminal);
        }

        // блюда, перемещенные из исходных заказов, сгруппированные по id исходного заказа
        Map<Guid, List<Guid>> movedOrderItemsBySourceId = new HashMap<>();

        // Builds, for each source order, the ids of all items moved out of it across the whole
        // update. Example: orders B and C both with source A, B with item b1 and C with items c1
        // and c2, give A mapped to [b1, c1, c2].
        for (DeliveryOrderDto deliveryOrderDto : frontUpdate.getDeliveryOrders()) {
            if (deliveryOrderDto.getSourceId() != null) {
                List<Guid> movedItems = movedOrderItemsBySourceId.get(deliveryOrderDto.getSourceId());
                if (movedItems == null) {
                    movedItems = Lists.newArrayList();
                    movedOrderItemsBySourceId.put(deliveryOrderDto.getSourceId(), movedItems);
                }
                for (DeliveryOrderItemDto orderItem : deliveryOrderDto.getDeliveryOrderItems()) {
                    movedItems.add(orderItem.getId());
                }
            }
        }

        DeliveryOrderConverter deliveryOrderConverter = RestoServiceLocator.get(DeliveryOrderConverter.class);

        for (DeliveryOrderDto deliveryOrderDto: frontUpdate.getDeliveryOrders()) {
            LOG.info.format("Process delivery with id [%s], %s.",
                    deliveryOrderDto.getDeliveryId(), deliveryTerminal);
            // The list is looked up by the order's own source id, so every order split from the
            // same source gets the full list of moved items; orders without a source id find
            // nothing, since no null key is ever stored, and get an empty list.
            Collection<Guid> movedOrderItems = movedOrderItemsBySourceId.get(deliveryOrderDto.getSourceId());
            if (movedOrderItems == null) movedOrderItems = Lists.newArrayList();
            // Each order is created or updated with the terminal and the moved item ids.
            deliveryOrderConverter.createOrUpdateDeliveryOrder(deliveryOrderDto, deliveryTerminal, movedOrderItems);
        }
    }

    /**
     * Загрузить данные по внешней доставке в базу front.
     * @param externalUpdate - Данные по внешней доставке.
     */
    private static void processExternalDeliveryUpdate(@NotNull ExternalDeliveryUpdate externalUpdate) {
        StreetDao streetDao = RestoServiceLocator.get(StreetDao.class);
        //Конвертация и создание/обновление улицы заказа, если ее нет в базе
        DeliveryAddressDto address = externalUpdate.getDeliveryOrder().getAddress();
        if (address != null && address.getStreet() != null) {
            StreetDto streetDto = address.getStreet();
            // An external street is created only when its id is unknown; an existing street is not
            // updated from external data.
            Street street = streetDao.getStreetByIdNullable(streetDto.getStreetId());
            if (street == null) {
                LOG.info.format("Process street with id [%s], name %s", streetDto.getStreetId(), streetDto.getStreetName());
                StreetConverter streetConverter = RestoServiceLocator.get(StreetConverter.class);
                streetConverter.createOrUpdateStreet(streetDto);
            }
        }

        //Конвертация и создание/обновление контрагента, который создал заказ, если его нет в базе
        CustomerConverter customerConverter = RestoServiceLocator.get(CustomerConverter.class);
        if (externalUpdate.getCustomer() != null) {
            LOG.info.format("Process external customer with id %s.", externalUpdate.getCustomer().getCustomerId());
            // The ordering customer is stored with the order's marketing source; the other
            // customers are stored without one.
            customerConverter.createOrUpdateCustomer(externalUpdate.getCustomer(), externalUpdate.getDeliveryOrder().getMarketingSource());
        }
        //Конвертация и создание/обновление прочих контрагентов, которые не создавали заказ, если их нет в базе
        for (CustomerDto customerWithCounteragentInfo : externalUpdate.getCustomersWithCounteragentInfoDto()) {
            LOG.info.format("Process external customer with counteragent info with id %s.", customerWithCounteragentInfo.getCustomerId());
            // The cast picks the overload taking a marketing source rather than the one taking a
            // terminal.
            customerConverter.createOrUpdateCustomer(customerWithCounteragentInfo, (MarketingSourceDto) null);
        }

        //Конвертация и сохранение заказа в базе.
        DeliveryOrderConverter deliveryOrderConverter = RestoServiceLocator.get(DeliveryOrderConverter.class);
        LOG.info.format("Process external delivery with id %s.", externalUpdate.getDeliveryOrder().getDeliveryId());

        //Если улица не задана, то задаем пустую улицу
        Street emptyStreet = streetDao.getEmptyStreet();
        DeliveryOrderDto deliveryOrderDto = externalUpdate.getDeliveryOrder();
        // An address without a street gets the empty street, so later steps always find a street
        // on the address.
        if (deliveryOrderDto.getAddress() != null && deliveryOrderDto.getAddress().getStreet() == null) {
            deliveryOrderDto.getAddress().setStreet(StreetConverter.convert(emptyStreet));
        }

        // The black-list check needs a customer; without one the order is never treated as
        // black-listed.
        String customerInBlackListProblem = externalUpdate.getCustomer() != null ? isCustomerInBlackList(externalUpdate.getCustomer()) : null;
        boolean customerIsInBlackList = customerInBlackListProblem != null;

        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // Picks the terminal and may fill delivery duration, location, delivery cost and problems
        // on the DTO; with the REJECT action a validation problem is thrown here and the order is
        // not stored.
        DeliveryTerminal deliveryTerminal = processDeliveryTerminalAssignation(deliveryOrderDto,
                externalUpdate.getDeliveryTerminalId(), customerIsInBlackList, entityManager, externalUpdate.getDiscountOrIncreaseSum());

        // Creation time is the current time at the chosen terminal, so it is set only after the
        // terminal is known.
        Date now = DeliveryTerminalDateTimeHelper.getCurrentTimeAtTerminal(false, deliveryOrderDto, deliveryTerminal);
        deliveryOrderDto.setCreatedTime(now);

        DeliveryRestrictionsService deliveryRestrictionsService = RestoServiceLocator.get(DeliveryRestrictionsService.class);
        boolean isDeliveryDateSelectedManuallyForExternalOrder = deliveryOrderDto.isDeliveryDateSelectedManuallyForExternalOrder();
        // Only dates not chosen by hand are adjusted: no terminal adds a note that the server time
        // zone was used, an auto-chosen terminal gets its date corrected, a terminal named in the
        // request leaves the date alone.
        if (!isDeliveryDateSelectedManuallyForExternalOrder) {
            // без терминала время доставки задано по таймзоне сервера
            if (deliveryTerminal == null) {
                deliveryOrderDto.getProblem().appendProblem(LocalizationUtil.getMessage(RestoServerResources.DELIVERY_TIME_WAS_SET_BY_SERVER_TIMEZONE));
            } else if (externalUpdate.getDeliveryTerminalId() == null) {

                //корректируем время доставки для назначенного терминала
                deliveryRestrictionsService.correctExternalDeliveryDate(deliveryOrderDto, deliveryTerminal, deliveryOrderDto.getDeliveryDurationInMinutes());
            }
        }

        // Prices are recalculated whenever the terminal was chosen here rather than taken as
        // given. Example: the request names terminal T1 but only T2 is active, so T2 is used and
        // prices are recalculated; the request names T2 and T2 is used, nothing changes.
        if (deliveryTerminal != null
                && (externalUpdate.getDeliveryTerminalId() == null || !Objects.equal(deliveryTerminal.getId(), externalUpdate.getDeliveryTerminalId()))) {
            // Sum, payment type names and discount card names are logged before and after the
            // recalculation to trace price changes.
            LOG.info.format("Update prices after terminal change for delivery with id [%s]." +
                            "Before update: DeliveryTerminal: %s, OrderSum: %s, Payments: %s, Discounts: %s",
                    deliveryOrderDto.getDeliveryId(), externalUpdate.getDeliveryTerminalId(), deliveryOrderDto.getOrderSum(),
                    deliveryOrderDto.getPaymentItems().stream().map(e -> e.getPaymentType().getName()).collect(Collectors.joining(",")),
                    deliveryOrderDto.getDiscounts().stream().map(e -> e.getDiscountCardType().getName()).collect(Collectors.joining(",")));
            deliveryRestrictionsService.updatePrices(deliveryOrderDto, deliveryTerminal, externalUpdate.getDiscountOrIncreaseSum());
            LOG.info.format("After update: DeliveryTerminal: %s, OrderSum: %s, Payments: %s, Discounts: %s",
                    deliveryTerminal.getId(), deliveryOrderDto.getOrderSum(),
                    deliveryOrderDto.getPaymentItems().stream().map(e -> e.getPaymentType().getName()).collect(Collectors.joining(",")),
                    deliveryOrderDto.getDiscounts().stream().map(e -> e.getDiscountCardType().getName()).collect(Collectors.joining(",")));
        }

        // Кидаем ошибку если скидка не подходит по правилам применения
        validateDiscount(deliveryOrderDto, entityManager);

        // A black-listed customer's order is kept with a problem and is never confirmed
        // automatically.
        if (customerIsInBlackList) {
            deliveryOrderDto.getProblem().appendProblem(customerInBlackListProblem);
        } else {
            DeliveryConfirmationService deliveryConfirmationService = RestoServiceLocator.get(DeliveryConfirmationService.class);
            // An order that may be confirmed automatically becomes NEW, with its confirm time
            // equal to its creation time.
            if(deliveryConfirmationService.checkExternalDeliveryCanBeAutomaticallyConfirmed(externalUpdate, deliveryTerminal, now)) {
                deliveryOrderDto.setDeliveryStatus(DeliveryStatusDto.NEW);
                deliveryOrderDto.setConfirmTime(deliveryOrderDto.getCreatedTime());
            }
        }
        //Проставим pricePredefined, чтобы цены брались без пересчета
        for (DeliveryOrderItemDto deliveryOrderItemDto : deliveryOrderDto.getDeliveryOrderItems()) {
            deliveryOrderItemDto.setPricePredefined(true);
            for (DeliveryOrderItemModifierDto itemModifierDto : deliveryOrderItemDto.getModifiers()) {
                itemModifierDto.setPricePredefined(true);
            }
        }

        // The order is stored with the chosen terminal, which can be null.
        deliveryOrderConverter.createExternalDeliveryOrder(deliveryOrderDto, deliveryTerminal);
    }

    /**
     * Осуществить привязку доставки к определнному узлу доставки
     * @param deliveryOrder DTO представление заказа доставки
     * @param predefinedDeliveryTerminalId идентификатор терминала доставки, к которому привязана доставка (если нужно
     *                                     насильно привязать к определенному узлу доставки).
     * @param customerIsInBlackList - является ли контакт заказчика в черном списке.
     * @return назначенный терминал доставки или null
     */
    @Nullable
    private static DeliveryTerminal processDeliveryTerminalAssignation(@NotNull DeliveryOrderDto deliveryOrder,
                                                                       @Nullable Guid predefinedDeliveryTerminalId,
                                                                       boolean customerIsInBlackList,
                                                                       @NotNull EntityManager entityManager,
                                                                       @Nullable BigDecimal discountOrIncreaseSum) {
        // Chooses a terminal in one of two ways: automatic zone-based assignment, or a given,
        // single or no terminal followed by validation. Both paths set delivery duration, location
        // and delivery cost on the DTO and apply the configured rejection action.
        AutoAssignDeliveryTerminalSettings autoAssignDeliveryTerminalSettings = entityManager.getSingleton(AutoAssignDeliveryTerminalSettings.class);
        DeliveryRestrictions deliveryRestrictions = entityManager.getSingleton(DeliveryRestrictions.class);
        DeliveryRestrictionsService service = RestoServiceLocator.get(DeliveryRestrictionsService.class);
        DeliveryTerminalDao deliveryTerminalDao = RestoServiceLocator.get(DeliveryTerminalDao.class);

        //если всего 1 активный терминал, то само собой ему доставка и поедет
        Collection<DeliveryTerminal> activeTerminals = deliveryTerminalDao.getActiveDeliveryTerminals();
        // With exactly one active terminal it is used, replacing any id passed in by the caller.
        if (activeTerminals.size() == 1) {
            predefinedDeliveryTerminalId = Iterables.get(activeTerminals, 0).getId();
        }

        // Automatic assignment needs all of these: no terminal fixed yet, the auto-assign setting,
        // a CALL_CENTER licence, a courier order with an address, delivery zones in use and a
        // customer not black-listed.
        if (predefinedDeliveryTerminalId == null
                && autoAssignDeliveryTerminalSettings.isAutoAssignExternalDeliveries()
                && isCallCenter()
                && !deliveryOrder.isSelfService()
                && deliveryRestrictions.hasZones()
                && deliveryOrder.getAddress() != null
                && deliveryRestrictions.getZonesMode() != DeliveryRestrictionsMode.DO_NOT_USE
                && !customerIsInBlackList) {

            // Автоматическая привязка к Терминалу доставки
            if (autoAssignDeliveryTerminalSettings.isAutoAssignExternalDeliveries()) {
                AutoAssignResult autoAssignResult = service.autoAssignDelivery(deliveryOrder, discountOrIncreaseSum);
                // With CREATE_PROBLEM the order keeps going with the problem attached; with REJECT
                // the problem is thrown and the order is refused; with any other action the
                // problem is ignored.
                if (autoAssignResult.hasProblem() && autoAssignDeliveryTerminalSettings.getActionOnValidationRejection() == ActionOnValidationRejection.CREATE_PROBLEM) {
                    deliveryOrder.getProblem().appendProblem(autoAssignResult.getProblem());
                    // With DELIVERY alone and one active terminal, a failed assignment still falls
                    // back to that terminal.
                    if (isDelivery() && !isCallCenter() && activeTerminals.size() == 1) {
                        autoAssignResult.setDeliveryTerminal(Iterables.get(activeTerminals, 0));
                    }
                } else if (autoAssignResult.hasProblem() && autoAssignDeliveryTerminalSettings.getActionOnValidationRejection() == ActionOnValidationRejection.REJECT) {
                    throw new IikoBizRequestProcessException(autoAssignResult.getProblem());
                }
                deliveryOrder.setDeliveryDurationInMinutes(autoAssignResult.getDeliveryDurationInMinutes());
                // The default duration is recalculated for the zone item and terminal that were
                // found, and stored beside the duration returned by the assignment.
                deliveryOrder.setLastDefaultTerminalDeliveryDurationInMinutes(
                    service.calculateDeliveryDuration(deliveryOrder, autoAssignResult.getDeliveryRestrictionItem(), autoAssignResult.getDeliveryTerminal(), true));

                if (autoAssignResult.getLocation() != null) {
                    deliveryOrder.setLocation(autoAssignResult.getLocation());
                }
                // Delivery cost depends on the zone item that was found, so it is added last.
                handleDeliveryCost(deliveryOrder, autoAssignResult.getDeliveryRestrictionItem());
                return autoAssignResult.getDeliveryTerminal();
            } else {
                throw RestoException.format("Delivery settings are not consistent");
            }
        } else {
            DeliveryTerminal deliveryTerminal = null;
            if (predefinedDeliveryTerminalId != null) { //если предопределен дефолтный узел доставки
                // A given or single terminal is looked up by id.
                deliveryTerminal = deliveryTerminalDao.getDeliveryTerminalById(predefinedDeliveryTerminalId);
            } else {//если не предопределен дефолтный узел доставки
                // With DELIVERY alone there is one active terminal, so it is used even when no id
                // was given; with CALL_CENTER the terminal stays null.
                if (!isCallCenter() && isDelivery()){
                    // в момент прихода внешнего заказа на Front, терминал доставки не назначен, но
                    // терминал на сервер всегда приходит один, поэтому сразу назначим ему доставку
                    deliveryTerminal = deliveryTerminalDao.getSingleActiveDeliveryTerminal();
                }
            }

            //валидируем данные доставки
            CheckExternalDeliveryResult checkResult = service.checkExternalDelivery(deliveryOrder, deliveryTerminal, discountOrIncreaseSum);
            if (checkResult.hasProblem() && autoAssignDeliveryTerminalSettings.getActionOnValidationRejection() == ActionOnValidationRejection.CREATE_PROBLEM) {
                deliveryOrder.getProblem().appendProblem(checkResult.getProblem());
            } else if (checkResult.hasProblem() && autoAssignDeliveryTerminalSettings.getActionOnValidationRejection() == ActionOnValidationRejection.REJECT) {
                throw new IikoBizRequestProcessException(checkResult.getProblem());
            }
            deliveryOrder.setDeliveryDurationInMinutes(checkResult.getDeliveryDurationInMinutes());
            deliveryOrder.setLastDefaultTerminalDeliveryDurationInMinutes(
                service.calculateDeliveryDuration(deliveryOrder, checkResult.getDeliveryRestrictionItem(), deliveryTerminal, true));

            if (checkResult.getLocation() != null) {
                deliveryOrder.setLocation(checkResult.getLocation());
            }
            handleDeliveryCost(deliveryOrder, checkResult.getDeliveryRestrictionItem());
            // Null here means the order is stored without a delivery terminal.
            return deliveryTerminal;
        }
    }

    /**
     * Проверить, находится ли контакт заказчика в черном списке.
     * @param customer - DTO контакта заказчика.
     * @return Проблема, написанная для персонала.
     */
    @Nullable
    private static String isCustomerInBlackList(@NotNull CustomerDto customer) {
        CustomerDao customerDao = RestoServiceLocator.get(CustomerDao.class);
        // The customer's own black-list flag wins at once; otherwise the customer's addresses,
        // phones and emails are matched against every customer stored as black-listed.
        if (customer.getBlackListInfo() != null && customer.getBlackListInfo().isInBlackList()) {
            return LocalizationUtil.getMessage(RestoServerErrors.CustomerIsInBlackListFormat, customer.getCustomerName());
        } else {
            Collection<Customer> customersInBlackList = customerDao.getAllNotDeletedCustomersInBlackList(-1);
            List<BlackListAddressInfo> customerAddresses = Lists.newArrayList();
            for (AddressDto address : customer.getAddresses()) {
                // Address matching relies on `BlackListAddressInfo` equality over street id,
                // street name, house, building and flat.
                customerAddresses.add(new BlackListAddressInfo(address.getStreet().getStreetId(), address.getStreet().getStreetName(), address.getHouse(), address.getBuilding(), address.getFlat()));
            }
            List<String> customerPhones = Lists.newArrayList();
            for (CustomerPhoneDto phone : customer.getPhones()) {
                customerPhones.add(phone.getPhoneNumber());
            }
            List<String> customerEmails = Lists.newArrayList();
            for (CustomerEmailDto email : customer.getEmails()) {
                customerEmails.add(email.getEmail());
            }

            // The first match stops the scan; within each black-listed customer addresses are
            // checked before phones and phones before emails, so the message names the first
            // matching value.
            for (Customer customerInBlackList : customersInBlackList) {
                for (Address address : customerInBlackList.getAddresses()) {
                    BlackListAddressInfo blackListAddressInfo = new BlackListAddressInfo(address.getStreet().getId(), address.getStreet().getName(), address.getHouse(), address.getBuilding(), address.getFlat());
                    if (customerAddresses.contains(blackListAddressInfo)) {
                        return LocalizationUtil.getMessage(RestoServerErrors.CustomersDataIsInBlackListFormat, customer.getCustomerName(), blackListAddressInfo.asString());
                    }
                }
                for (CustomerPhone phone : customerInBlackList.getPhones()) {
                    if (customerPhones.contains(phone.getPhoneNumber())) {
                        return LocalizationUtil.getMessage(RestoServerErrors.CustomersDataIsInBlackListFormat, customer.getCustomerName(), phone.getPhoneNumber());
                    }
                }
                for (CustomerEmail email : customerInBlackList.getEmails()) {
                    if (customerEmails.contains(email.getEmail())) {
                        return LocalizationUtil.getMessage(RestoServerErrors.CustomersDataIsInBlackListFormat, customer.getCustomerName(), email.getEmail());
                    }
                }
            }
            // Null means no match; a non-null string is both the flag and the problem text for
            // staff.
            return null;
        }
    }

    /**
     * Adds the delivery cost from the zone item as an extra order item, at most once per order.
     */
    private static void handleDeliveryCost(@NotNull DeliveryOrderDto deliveryOrder, @Nullable DeliveryRestrictionItem foundRestrictionItem) {
        Pair<Product, BigDecimal> deliveryCost =
                DeliveryRestrictionsService.getDeliveryCost(foundRestrictionItem, deliveryOrder.isSelfService(), deliveryOrder.getDeliveryDate(),
                    deliveryOrder.getOrderType() != null ? deliveryOrder.getOrderType().getId() : null);
        // No zone item or no cost rule for this order type and date means nothing is added.
        if (deliveryCost == null) {
            return;
        }
        ProductDto product = new ProductDto(deliveryCost.getFirst().getId(), deliveryCost.getFirst().getName());
        BigDecimal price = deliveryCost.getSecond();

        // The cost item has quantity one, the found price and ADDED status, and belongs to the
        // first guest, so the order needs at least one guest.
        DeliveryOrderItemDto deliveryOrderItemDto = new DeliveryOrderItemDto(
                Guid.next(),
                product,
                BigDecimal.ONE, price, false, price, DeliveryOrderItemStatusDto.ADDED,
                deliveryOrder.getDeliveryGuestItems().get(0).getId());

        // Стоимость доставки не добавляется повторно
        if (deliveryOrder.getDeliveryOrderItems().stream().anyMatch(oi -> oi.getProduct().getProductId().equals(deliveryOrderItemDto.getProduct().getProductId()))) {
            return;
        }

        deliveryOrder.getDeliveryOrderItems().add(deliveryOrderItemDto);
        // The order sum grows by the cost price. Example: sum 900 and cost 150 give 1050.
        deliveryOrder.setOrderSum(deliveryOrder.getOrderSum().add(price));
    }

    /**
     * For each discount, the sum before that discount must reach the card type's minimum order
     * sum; otherwise the order is refused with an error.
     */
    private static void validateDiscount(@NotNull DeliveryOrderDto deliveryOrderDto, @NotNull EntityManager entityManager) {
        BigDecimal orderSum = deliveryOrderDto.getOrderSum();
        for (DeliveryDiscountDto discountItem : deliveryOrderDto.getDiscounts()) {
            DiscountCardType internalDiscount =
                    entityManager.getStrict(DiscountCardType.class, discountItem.getDiscountCardType().getId());
            // The sum before discount is the order sum plus this item's discount or increase
            // amount, null counting as zero. Example: sum 900 and discount 100 give 1000.
            BigDecimal orderSumWithoutDiscount = orderSum.add(discountItem.getDiscountOrIncreaseSum() != null ? discountItem.getDiscountOrIncreaseSum() : BigDecimal.ZERO);
            BigDecimal minOrderSum = internalDiscount.getMinOrderSum();
            // Проверить что сумма заказа больше чем минимальная сумма заказа для применения скидки
            if (minOrderSum != null && (minOrderSum.compareTo(orderSumWithoutDiscount) > 0)) {
                // The exception carries a technical message with ids and sums and a localized
                // message with the minimum sum for the user.
                throw new IikoBizRequestProcessException(
                        String.format(
                                "Сan not apply discount to order: order sum is less than minimum allowable sum for discount." +
                                        "DiscountCardTypeId: %s, DeliveryId: %s, OrderSum: %s, MinOrderSumForDiscount: %s ",
                                internalDiscount.getId(), deliveryOrderDto.getDeliveryId(), orderSum, minOrderSum
                        ),
                        "134", String.format(LocalizationUtil.getMessage(RestoServerErrors.CanNotCreateAnOrderSumLessThanDiscountMinOrderSum), minOrderSum.toString())
                );
            }
        }
    }
}
