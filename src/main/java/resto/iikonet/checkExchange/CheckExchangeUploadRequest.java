/*
 * Check-exchange request that sends department, tax and machine details plus the list of exchange
 * protocol versions the client supports. Versions are computed once in the constructor: each
 * exchange type starts from a built-in default protocol name, which a property can replace with
 * another constant of that protocol's enum or, when set empty, drop from the list. Because it
 * reads RestoProperties through RestoServiceLocator, that service must be registered before any
 * instance is built.
 */
package resto.iikonet.checkExchange;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.iikonet.UploadRequest;
import resto.iikonet.protocol.IikoBizExchangeProtocols;
import resto.iikonet.protocol.IikoBizExchangeType;
import resto.iikonet.protocol.IikoBizProtocol;
import resto.utils.log4j.RestoLogger;

/**
 * Запрос для обмена типа CheckExchangeUploadRequest
 */
public class CheckExchangeUploadRequest extends UploadRequest {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Default protocol name for each exchange type; filled once in the static block and only read
     * afterwards. Being a HashMap, its iteration order, and so the order of the versions list, is
     * not defined by the code.
     */
    @NotNull
    private static final Map<IikoBizExchangeType, String> PROTOCOL_VERSIONS = Maps.newHashMap();

    static {
        // An exchange type absent from this block is never reported in versions, whatever the
        // properties say.
        PROTOCOL_VERSIONS.put(IikoBizExchangeType.DELIVERY_ORDERS, IikoBizExchangeProtocols.DELIVERY_ORDERS.getName());
        PROTOCOL_VERSIONS.put(IikoBizExchangeType.DELIVERY_SETTINGS, IikoBizExchangeProtocols.DELIVERY_SETTINGS.getName());
        PROTOCOL_VERSIONS.put(IikoBizExchangeType.MOBILE_DELIVERY, IikoBizExchangeProtocols.MOBILE_DELIVERY.getName());
        PROTOCOL_VERSIONS.put(IikoBizExchangeType.ORGANIZATION_USERS, IikoBizExchangeProtocols.ORGANIZATION_USERS.getName());
        PROTOCOL_VERSIONS.put(IikoBizExchangeType.PAYMENT_TYPES, IikoBizExchangeProtocols.PAYMENT_TYPES.getName());
        PROTOCOL_VERSIONS.put(IikoBizExchangeType.STOP_LISTS, IikoBizExchangeProtocols.STOP_LISTS.getName());
        PROTOCOL_VERSIONS.put(IikoBizExchangeType.CUSTOMERS_EXCHANGE, IikoBizExchangeProtocols.CUSTOMERS_EXCHANGE.getName());
        PROTOCOL_VERSIONS.put(IikoBizExchangeType.NOMENCLATURE_EXPORT, IikoBizExchangeProtocols.NOMENCLATURE_EXPORT.getName());
        PROTOCOL_VERSIONS.put(IikoBizExchangeType.CITY_EXPORT, IikoBizExchangeProtocols.CITY_EXPORT.getName());
        PROTOCOL_VERSIONS.put(IikoBizExchangeType.RMS_SETTINGS, IikoBizExchangeProtocols.RMS_SETTINGS.getName());
        PROTOCOL_VERSIONS.put(IikoBizExchangeType.OLAPS, IikoBizExchangeProtocols.OLAPS.getName());
        PROTOCOL_VERSIONS.put(IikoBizExchangeType.RABBIT_MQ, IikoBizExchangeProtocols.RABBIT_MQ.getName());
        PROTOCOL_VERSIONS.put(IikoBizExchangeType.EMPLOYEES_DATA, IikoBizExchangeProtocols.EMPLOYEES_DATA.getName());
        PROTOCOL_VERSIONS.put(IikoBizExchangeType.EVENTS, IikoBizExchangeProtocols.EVENTS.getName());
        PROTOCOL_VERSIONS.put(IikoBizExchangeType.NOTICES, IikoBizExchangeProtocols.NOTICES.getName());
    }

    @Nullable
    private final String departmentName;

    @Nullable
    private final String inn;

    @Nullable
    private final String accountingReasonCode;

    @Nullable
    private final String computerName;

    @Nullable
    private final String networkName;

    @NotNull
    private final String hwId;

    /**
     * Filled only in the constructor; this class has no getter for it.
     */
    @NotNull
    private final List<ExchangeProtocolVersionDto> versions = Lists.newArrayList();

    public CheckExchangeUploadRequest(@NotNull String clientId,
                                      @Nullable UUID knownServerId,
                                      @Nullable String departmentName,
                                      @Nullable String inn,
                                      @Nullable String accountingReasonCode,
                                      @Nullable String computerName,
                                      @Nullable String networkName,
                                      @NotNull String hwId) {
        super(clientId, knownServerId);
        this.departmentName = departmentName;
        this.inn = inn;
        this.accountingReasonCode = accountingReasonCode;
        this.computerName = computerName;
        this.networkName = networkName;
        this.hwId = hwId;

        // Protocol versions are resolved at construction time, so a property change affects only
        // requests created afterwards.
        versions.addAll(getProtocolVersions());
    }

    @NotNull
    private static Collection<ExchangeProtocolVersionDto> getProtocolVersions() {
        // Looked up on every call, that is once per constructed request.
        final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);

        final List<ExchangeProtocolVersionDto> result = Lists.newArrayList();

        for (Map.Entry<IikoBizExchangeType, String> protocol : PROTOCOL_VERSIONS.entrySet()) {
            final IikoBizExchangeType exchangeType = protocol.getKey();

            final Class<? extends IikoBizProtocol> protocolClass = exchangeType.getProtocolClass();
            // The property key is built from the simple name of the protocol enum class, e.g. a
            // class named DeliveryProtocol is configured by the key iikobiz-DeliveryProtocol.
            final String propertyName = String.format("iikobiz-%s", protocolClass.getSimpleName());

            // Null means the property is absent; an empty string is handled separately below as an
            // explicit removal.
            final String propertyValue = restoProperties.getPropertyOptional(propertyName, RestoProperties.PropertyType.STRING);

            String protocolVersion = protocol.getValue();

            // Non-empty value: it is matched against the enum constants' names ignoring case, and
            // on a match the constant's own spelling replaces the default and a warning is logged.
            if (!Strings.isNullOrEmpty(propertyValue)) {
                for (IikoBizProtocol enumValue : protocolClass.getEnumConstants()) {
                    if (StringUtils.equalsIgnoreCase(enumValue.getName(), propertyValue)) {
                        protocolVersion = enumValue.getName();
                        LOG.warn.format("Protocol version is overridden in resto.properties: new value for protocol %s is %s.",
                                protocolClass.getSimpleName(),
                                protocolVersion);
                        // Stops at the first matching constant; if none matches, no warning is
                        // logged and the default name is kept.
                        break;
                    }
                }

                // The type is added whether or not the override matched.
                result.add(new ExchangeProtocolVersionDto(exchangeType, protocolVersion));

            } else if (propertyValue == null) {
                // свойство не задано: отправляется версия по умолчанию
                result.add(new ExchangeProtocolVersionDto(exchangeType, protocolVersion));
            } else {
                // Empty value: the exchange type is left out of the list entirely, and only a
                // warning records it.
                LOG.warn.format("Protocol version is overridden in resto.properties: new value for protocol %s is empty (i.e. not going to send it to iiko.Biz at all).",
                        protocolClass.getSimpleName());
            }
        }
        // One entry per map key, except those disabled with an empty property.
        return result;
    }

    @Nullable
    public String getDepartmentName() {
        return departmentName;
    }

    @Nullable
    public String getInn() {
        return inn;
    }

    @Nullable
    public String getAccountingReasonCode() {
        return accountingReasonCode;
    }

    @Nullable
    public String getComputerName() {
        return computerName;
    }

    @Nullable
    public String getNetworkName() {
        return networkName;
    }

    @NotNull
    public String getHwId() {
        return hwId;
    }
}
