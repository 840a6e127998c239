/*
 * Models a delivery terminal as a cached persistent entity. It links a device Terminal, a
 * department id, an optional group id, an optional price category and optional time-zone data,
 * plus registered/deleted flags, a name pair and a protocol version. New instances come from
 * createDeliveryTerminalWithDefaultSettings, which fills the required references and fixed default
 * settings. The query methods combine these fields: allowExchange reads the two flags,
 * isProtocolSupported compares the stored protocol version with a required minimum, and
 * belongsToCurrentDepartment compares the department id with the department of the ServerInstance
 * singleton.
 */
package resto.delivery.terminal;

import com.google.common.base.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.pricing.ClientPriceCategory;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.DefaultNull;
import resto.db.DefaultString;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.Property;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.devices.Terminal;
import resto.replication.ServerInstance;

@Entity
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@Access(AccessType.FIELD)
public class DeliveryTerminal extends CachedEntity {
    /**
     * Null until a terminal is set; callers that need it present use getTerminalStrict, which
     * throws instead of returning null.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private Terminal terminal;

    /**
     * Typed property handles for queries; each string must match the Java field name exactly, or
     * lookups by that property will not resolve.
     */
    public static final Property<Terminal> TERMINAL = new Property<Terminal>("terminal");

    /**
     * The factory never sets this, so it stays null until setConception is called.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private Conception conception;

    /**
     * Read together with deleted in allowExchange: only a registered, non-deleted terminal may
     * exchange.
     */
    @Column
    private boolean registered;

    public static final Property<Boolean> REGISTERED = new Property<Boolean>("registered");

    @Column
    private boolean deleted;

    public static final Property<Boolean> DELETED = new Property<Boolean>("deleted");

    @Column
    private String name;

    /**
     * Starts as the empty string in both the initializer and the stored default, so getFullName
     * falls back to the plain name when no custom name was given.
     */
    @NotNull
    @DefaultString("")
    @Column
    @org.jetbrains.annotations.NotNull
    private String customName = "";

    /**
     * Compared by belongsToCurrentDepartment; when it is null that method returns false, because
     * equals(null) is false under the equals contract.
     */
    @Column
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    @Nullable
    private Guid departmentEntityId;

    public static final Property<Guid> DEPARTMENT_ENTITY_ID = new Property<Guid>("departmentEntityId");

    @Column
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    @Nullable
    private Guid groupId;

    @Embedded
    @DefaultNull
    @Nullable
    private DeliveryTerminalSettings terminalSettings;

    @Column
    private String fullRMSVersion;

    /**
     * Null means the terminal reported no version, which isProtocolSupported treats as supporting
     * only ZERO_VERSION.
     */
    @Column
    @DefaultNull
    @Nullable
    private Integer protocolVersion;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private ClientPriceCategory clientPriceCategory;

    @Column
    @DefaultNull
    @Nullable
    private String address;

    @Column(length = 1000)
    @DefaultNull
    @Nullable
    private String technicalInformation;

    /**
     * The factory leaves this null, so callers must check it before using the strict getters of
     * DeliveryTerminalTimeZoneInfo.
     */
    @Embedded
    @DefaultNull
    @Nullable
    private DeliveryTerminalTimeZoneInfo timeZoneInfo;

    /**
     * Each instance gets a new id from Guid.next() at construction time.
     */
    protected DeliveryTerminal() {
        super(Guid.next());
    }

    public int getItemsCount() {
        return 0;
    }

    /**
     * Builds a terminal from the given values and always attaches a new
     * DeliveryTerminalSettings(60, 15); conception, address, technicalInformation and timeZoneInfo
     * remain null.
     */
    public static DeliveryTerminal createDeliveryTerminalWithDefaultSettings(@org.jetbrains.annotations.NotNull Terminal terminal,
                                                                             @org.jetbrains.annotations.NotNull Guid departmentEntityId,
                                                                             boolean isRegistered,
                                                                             boolean deleted,
                                                                             String name, @org.jetbrains.annotations.NotNull String customName,
                                                                             @Nullable Guid groupId,
                                                                             String fullRMSVersion,
                                                                             @Nullable Integer protocolVersion,
                                                                             @Nullable ClientPriceCategory clientPriceCategory) {
        DeliveryTerminal deliveryTerminal = new DeliveryTerminal();
        deliveryTerminal.setTerminal(terminal);
        deliveryTerminal.setDepartmentEntityId(departmentEntityId);
        deliveryTerminal.setRegistered(isRegistered);
        deliveryTerminal.setName(name);
        deliveryTerminal.setCustomName(customName);
        deliveryTerminal.setGroupId(groupId);
        deliveryTerminal.setDeleted(deleted);
        deliveryTerminal.setTerminalSettings(new DeliveryTerminalSettings(
                60,
                15
        ));
        deliveryTerminal.setFullRMSVersion(fullRMSVersion);
        deliveryTerminal.setProtocolVersion(protocolVersion);
        deliveryTerminal.setClientPriceCategory(clientPriceCategory);
        return deliveryTerminal;
    }

    /**
     * The factory always sets this, so factory-built instances return a non-null value.
     */
    @org.jetbrains.annotations.NotNull
    public DeliveryTerminalSettings getTerminalSettings() {
        //noinspection ConstantConditions
        return terminalSettings;
    }

    public void setTerminalSettings(@org.jetbrains.annotations.NotNull DeliveryTerminalSettings terminalSettings) {
        this.terminalSettings = terminalSettings;
    }

    @Nullable
    public Terminal getTerminal() {
        return terminal;
    }

    @org.jetbrains.annotations.NotNull
    public Terminal getTerminalStrict() {
        if (terminal == null) {
            throw RestoException.format("Terminal must not be null in CallCenter: %s", this);
        }
        //noinspection ConstantConditions
        return terminal;
    }

    public void setTerminal(@org.jetbrains.annotations.NotNull Terminal terminal) {
        this.terminal = terminal;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @org.jetbrains.annotations.NotNull
    public String getCustomName() {
        return customName;
    }

    public void setCustomName(@org.jetbrains.annotations.NotNull String name) {
        this.customName = name;
    }

    @org.jetbrains.annotations.NotNull
    public String getFullName() {
        // A blank custom name yields the plain name; otherwise both are combined, e.g. customName
        // "Kitchen" and name "T1" give "Kitchen (T1)", while customName "  " gives "T1".
        String fullName = StringUtils.isBlank(customName) ? name : String.format("%s (%s)", customName, name);
        //noinspection ConstantConditions
        return fullName;
    }

    @Nullable
    public Guid getDepartmentEntityId() {
        return departmentEntityId;
    }

    public void setDepartmentEntityId(@Nullable Guid departmentEntityId) {
        this.departmentEntityId = departmentEntityId;
    }

    @Nullable
    public Guid getGroupId() {
        return groupId;
    }

    public void setGroupId(@Nullable Guid groupId) {
        this.groupId = groupId;
    }

    @Nullable
    public Conception getConception() {
        return conception;
    }

    public void setConception(@Nullable Conception conception) {
        this.conception = conception;
    }

    public String getFullRMSVersion() {
        return fullRMSVersion;
    }

    public void setFullRMSVersion(String fullRMSVersion) {
        this.fullRMSVersion = fullRMSVersion;
    }

    @Nullable
    public Integer getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(@Nullable Integer protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    @Nullable
    public ClientPriceCategory getClientPriceCategory() {
        return clientPriceCategory;
    }

    public void setClientPriceCategory(@Nullable ClientPriceCategory clientPriceCategory) {
        this.clientPriceCategory = clientPriceCategory;
    }

    @Nullable
    public String getAddress() {
        return address;
    }

    public void setAddress(@Nullable String address) {
        this.address = address;
    }

    @Nullable
    public String getTechnicalInformation() {
        return technicalInformation;
    }

    public void setTechnicalInformation(@Nullable String technicalInformation) {
        this.technicalInformation = technicalInformation;
    }

    @Nullable
    public DeliveryTerminalTimeZoneInfo getTimeZoneInfo() {
        return timeZoneInfo;
    }

    public void setTimeZoneInfo(@Nullable DeliveryTerminalTimeZoneInfo timeZoneInfo) {
        this.timeZoneInfo = timeZoneInfo;
    }

    /**
     * Example: registered=true and deleted=false give true; any deleted terminal gives false
     * whatever its registration.
     */
    public boolean allowExchange() {
        return !isDeleted() && isRegistered();
    }

    public boolean isProtocolSupported(DeliveryPluginProtocol minVersion) {
        // With no reported version, only the zero-version requirement counts as met, so any higher
        // minimum returns false.
        if (protocolVersion == null) {
            return Objects.equal(minVersion, DeliveryPluginProtocol.ZERO_VERSION);
        }

        // Inclusive comparison: a terminal reporting 3 supports minimums 0 through 3, but not 4.
        return minVersion.getVersion() <= protocolVersion;
    }

    public boolean belongsToCurrentDepartment() {
        // Resolves the EntityManager through the service locator on every call, so this works only
        // where that service is registered.
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        DepartmentEntity departmentEntity = entityManager.getSingleton(ServerInstance.class).getRmsDepartment();
        // Compares the current server's department id with this terminal's stored id; a terminal
        // with no department id never matches.
        return departmentEntity.getId().equals(this.departmentEntityId);
    }

    @Override
    protected String toStringOverride() {
        // Appends the full name in braces to the base text, e.g. "<base> {Kitchen (T1)}".
        return String.format("%s {%s}", super.toStringOverride(), this.getFullName());
    }
}
