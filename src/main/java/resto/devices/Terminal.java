/*
 * Represents a workstation device entity, found by its launcher id. The static lookups scan every
 * cached terminal, including deleted ones, and undelete a match before returning it. When no match
 * exists and access is allowed, a new anonymous terminal is created and saved. The owning group is
 * resolved on each call through a three-step fallback: main terminal, then point of sale, then
 * restaurant section. Cash register lookup and fast-food mode both depend on that group. Mutators
 * wrap their changes in updating()/update(), and update() notifies the static settings listeners
 * with this terminal's id.
 */
package resto.devices;

import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.caller.Arg;
import resto.config.Group;
import resto.config.PointOfSale;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.OldName;
import resto.db.RootCachedEntity;
import resto.db.Transactional;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.customer_display.CustomerDisplayProcessor;
import resto.front.customer_display.CustomerDisplayProcessorFactory;
import resto.front.scale.ScaleDevice;
import resto.pbx.PbxAuthorizationSettings;
import resto.utils.Listeners;
import resto.utils.log4j.RestoLogger;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields({
        "boundCameras",
        "group"})
public class Terminal extends AgentDevice<AgentDriver> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Sorts non-anonymous terminals first, since false orders before true. Ties are then broken by
    // custom name, computer name, launcher id and id, with nulls first at each step. For example,
    // two named terminals with equal names and computer names null and "A" order the null one
    // first.
    public static final Comparator<Terminal> ORDERING_BY_TYPE_NAME_ID = new Comparator<Terminal>() {
        @Override
        public int compare(Terminal o1, Terminal o2) {
            int r;

            r = Boolean.compare(o1.isAnonymous(), o2.isAnonymous());
            if (r != 0) {
                return r;
            }

            r = Ordering.natural().nullsFirst().compare(o1.getNameLocalized().getCustomValue(), o2.getNameLocalized().getCustomValue());
            if (r != 0) {
                return r;
            }

            r = Ordering.natural().nullsFirst().compare(o1.getComputerName(), o2.getComputerName());
            if (r != 0) {
                return r;
            }

            r = Ordering.natural().nullsFirst().compare(o1.getLauncherId(), o2.getLauncherId());
            if (r != 0) {
                return r;
            }

            r = Ordering.natural().nullsFirst().compare(o1.getId(), o2.getId());

            return r;

        }
    };

    // Lookups match this id with exact, case-sensitive String.equals.
    @OldName("deviceUUID")
    protected String launcherId;
    private boolean allowAccess;
    private boolean anonymous;
    private String computerName;
    @DefaultBool(false)
    private boolean mobile;

    @Updatable
    private Camera showsCamera = null;

    // The set is created with this terminal as its owner. It starts empty on every instance,
    // including one built by the no-arg constructor.
    private RestaurantSectionSet restaurantSections = new RestaurantSectionSet(this);

    // This listener registry is static, so it is shared by all terminals. Every update() of any
    // terminal fires onChangeSettings with that terminal's id.
    private static Listeners<TerminalSettingsListener> terminalSettingsListeners = Listeners.create(TerminalSettingsListener.class);

    private CashRegister cashRegister;
    private PrinterDevice billPrinter;

    @DefaultBool(false)
    @Updatable
    private boolean pbxEnabled = false;

    @Updatable
    @DefaultNull
    @Nullable
    private PbxAuthorizationSettings pbxAuthorizationSettings;

    @Updatable
    @DefaultNull
    @Nullable
    private String tapiLines;

    @DefaultBool(false)
    @Updatable
    private boolean isKdsTerminal = false;

    @Updatable
    @DefaultNull
    @Nullable
    private User kdsUser = null;

    public static Listeners<TerminalSettingsListener> getTerminalSettingsListeners() {
        return terminalSettingsListeners;
    }

    // Returns null when there is no match. A deleted match is undeleted in its own transaction
    // before it is returned, so callers never receive a terminal that is still marked deleted.
    @Nullable
    public static Terminal getByLauncherIdAndRestoreIfDeleted(@Nullable String launcherId) {
        Terminal result = getByLauncherIdNullable(launcherId);
        if (result != null && result.isDeleted()) {
            restoreTerminal(result);
        }
        return result;
    }

    @Nullable
    public static Terminal getByLauncherIdNullable(@Nullable String launcherId) {
        // A null id returns null without scanning. The scan uses getAllCopy, so deleted terminals
        // are included. If several terminals share the id, the first one in collection order wins.
        if (launcherId == null) return null;
        Collection<Terminal> terminals = RestoServiceLocator.get(EntityManager.class).getAllCopy(Terminal.class);
        for (Terminal t : terminals) {
            if (launcherId.equals(t.getLauncherId())) {
                return t;
            }
        }
        return null;
    }

    @Nullable
    public static Terminal getByFriendlyName(@NotNull String friendlyName) {
        // Calls equals on the argument, so a null name throws NullPointerException instead of
        // returning null.
        Collection<Terminal> terminals = RestoServiceLocator.get(EntityManager.class).getAllCopy(Terminal.class);
        for (Terminal t : terminals) {
            if (friendlyName.equals(t.getFriendlyName())) {
                return t;
            }
        }
        return null;
    }

    private static void restoreTerminal(Terminal terminal) {
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> terminal.setDeleted(false));
    }

    /**
     * Создает анонимный терминал, либо находит вновь созданный терминал.
     */
    @Transactional
    public static Terminal createAnonymous(@Nullable String launcherId, @NotNull String friendlyName,
                                           String computerName) {
        // A null launcherId never matches, so each such call creates a new terminal. The new
        // terminal has allowAccess and anonymous both set to true and is saved by the constructor.
        Terminal terminal = getByLauncherIdAndRestoreIfDeleted(launcherId);
        if (terminal != null) return terminal;
        if (LOG.isInfoEnabled()) {
            LOG.info("Creating anonymous terminal: " + launcherId);
        }
        return new Terminal(Guid.next(), launcherId, friendlyName, true, true, computerName);
    }

    public PrinterDevice getBillPrinter() {
        return billPrinter;
    }

    @Nullable
    public CashRegister getCashRegister() {
        // Reads the register from the group that getActualGroup resolves, not from the
        // cashRegister field written by setCashRegister. Returns null when no group resolves.
        return getActualGroup() != null ? getActualGroup().getCashRegister() : null;
    }

    public ScaleDevice getScaleDevice() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Collection<ScaleDevice> scaleDevices = em.getAllNotDeletedCopy(ScaleDevice.class);
        for (ScaleDevice device : scaleDevices) {
            // Compares by identity, so the device must reference this exact instance. Returns null
            // when no live scale device points here.
            if (device.getTerminal() == this) {
                return device;
            }
        }
        return null;
    }

    public String getComputerName() {
        return computerName;
    }

    @Nullable
    public Group getActualGroup() {
        Group group = getGroupByMainTerminal();
        if (group != null) {
            return group;
        }
        group = getGroupByPointOfSale();
        if (group != null) {
            return group;
        }
        return getGroupByRestaurantSection();
    }

    @Nullable
    private Group getGroupByMainTerminal() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // When several groups name this terminal as main, the one with the smallest id is chosen,
        // so the result does not depend on collection order.
        return em.getAllNotDeletedCopy(Group.class).stream()
                .filter(g -> equals(g.getMainTerminal()))
                .min(Comparator.comparing(Entity::getId))
                .orElse(null);
    }

    @Nullable
    private Group getGroupByPointOfSale() {
        Guid agentId = getAgentId();
        // An empty agent id means the terminal has no agent. It could match nothing meaningful, so
        // this step is skipped.
        if (agentId == null || agentId.equals(Guid.EMPTY)) {
            return null;
        }

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Collects every live cash register served by the same agent as this terminal. This is the
        // link used to find points of sale.
        Set<CashRegister> cashRegisters = em.getAllNotDeletedCopy(CashRegister.class).stream()
                .filter(cashRegister -> agentId.equals(cashRegister.getAgentId()))
                .collect(Collectors.toSet());

        if (cashRegisters.isEmpty()) {
            return null;
        }

        // Groups of points of sale that use any of those registers. Points of sale without a group
        // are dropped, and the smallest group id wins.
        return em.getAllNotDeletedCopy(PointOfSale.class).stream()
                .filter(pointOfSale -> cashRegisters.contains(pointOfSale.getCashRegister()))
                .map(PointOfSale::getGroup)
                .filter(Objects::nonNull)
                .min(Comparator.comparing(Entity::getId))
                .orElse(null);
    }

    @Nullable
    private Group getGroupByRestaurantSection() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.getAllNotDeletedCopy(RestaurantSection.class).stream()
                .filter(restaurantSection -> restaurantSection.hasTerminal(this))
                .map(RestaurantSection::getGroup)
                .filter(Objects::nonNull)
                .min(Comparator.comparing(Entity::getId))
                .orElse(null);
    }

    public String getLauncherId() {
        return launcherId;
    }

    public RestaurantSectionSet getRestaurantSections() {
        return restaurantSections;
    }

    public void addRestaurantSection(RestaurantSection section) {
        restaurantSections.add(section);
    }

    public void removeRestaurantSection(RestaurantSection section) {
        restaurantSections.remove(section);
    }

    public void clearRestaurantSections() {
        // Unlike the add and remove methods, clearing is wrapped in updating()/update(), so it
        // also notifies the settings listeners.
        updating();
        restaurantSections.clear();
        update();
    }

    public boolean containsRestaurantSection(RestaurantSection section) {
        return restaurantSections.contains(section);
    }

    public Camera getShowsCamera() {
        return showsCamera;
    }

    public boolean isAllowedAccess() {
        return allowAccess;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public CustomerDisplayProcessor getDisplayProcessor() {
        return CustomerDisplayProcessorFactory.getInstance(this, isFastFood());
    }

    public boolean isMobile() {
        return mobile;
    }

    public void setAllowAccess(boolean allowAccess) {
        // Only an actual change triggers updating()/update(), so setting the same value fires no
        // listener. The bill printer, cash register and mobile setters always fire.
        if (this.allowAccess != allowAccess) {
            updating();
            this.allowAccess = allowAccess;
            update();
        }
    }

    public void setAnonymous(boolean anonymous) {
        if (this.anonymous != anonymous) {
            updating();
            this.anonymous = anonymous;
            update();
        }
    }

    public void setBillPrinter(PrinterDevice billPrinter) {
        updating();
        this.billPrinter = billPrinter;
        update();
    }

    public void setCashRegister(CashRegister cashRegister) {
        updating();
        this.cashRegister = cashRegister;
        update();
    }

    public void setMobile(boolean mobile) {
        updating();
        this.mobile = mobile;
        update();
    }

    @Override
    public void update() {
        // The parent update runs first, so listeners receive the id only after the parent update
        // has completed.
        super.update();
        getTerminalSettingsListeners().getMulticaster().onChangeSettings(getId());
    }

    @ConstructorWithoutArgs(publicInSharp = true)
    protected Terminal() {
    }

    public Terminal(@NotNull String friendlyName) {
        // Each call generates a new Guid and a new TerminalDriver, and passes null as the first
        // parent argument.
        super(null, Guid.next(), new TerminalDriver(), friendlyName);
    }

    public Terminal(@Arg("id") Guid id,
                    @Arg("device") @Nullable String launcherId,
                    @Arg(value = "friendlyName", req = false) @NotNull String friendlyName,
                    @Arg("allowAccess") boolean allowAccess,
                    @Arg("anonymous") boolean anonymous,
                    @Arg(value = "computer", req = false) String computerName) {
        super(null, id, new TerminalDriver(), friendlyName);
        this.launcherId = launcherId;
        this.allowAccess = allowAccess;
        this.anonymous = anonymous;
        this.computerName = computerName;
        // Saving comes last, so the launcher id, flags and computer name are all set before the
        // entity is persisted.
        save();
    }

    @NotNull
    public String getDescription() {
        // With name Bar and computer PC1 the result is Bar "PC1". With an empty or null computer
        // name it is just Bar.
        return StringUtils.isEmpty(computerName) ? getName() : String.format("%s \"%s\"", getName(), computerName);
    }

    @Override
    public String getDeviceName() {
        return "TerminalDevice";
    }

    @Override
    public void detachAndMarkDeleted() {
        // Uses getAll rather than the not-deleted copy, so this terminal is also unlinked from
        // deleted sections.
        for (RestaurantSection rs : RestoServiceLocator.get(EntityManager.class).getAll(RestaurantSection.class)) {
            rs.removeTerminal(this);
        }

        CafeSetup cafe = CafeSetup.getCafe();
        // The cafe's terminal bindings are removed inside their own updating()/update() bracket
        // before the terminal is marked deleted.
        cafe.updating();
        cafe.getTerminalsSettings().removeBindingsForTerminal(this);
        cafe.update();

        markDeleted();
    }

    public static Terminal getTerminal(@Nullable String terminalId, @NotNull String terminalName, boolean allowAnonymous) {
        // An existing terminal is returned, undeleted if needed, even when allowAnonymous is
        // false. The flag only decides whether a new one may be created.
        final Terminal terminal = getByLauncherIdAndRestoreIfDeleted(terminalId);
        if (terminal != null) {
            return terminal;
        }
        if (allowAnonymous) {
            LOG.debug("creating anonymous terminal");
            // createAnonymous repeats the lookup inside the transaction, so a terminal created by
            // another caller in between is reused. terminalName serves as both the friendly name
            // and the computer name.
            return RestoServiceLocator.get(EntityManager.class)
                    .callTransacted(() -> createAnonymous(terminalId, terminalName, terminalName));
        } else {
            throw RestoException.format("Anonymous access is not allowed from %s", terminalName);
        }
    }

    public boolean isFastFood() {
        Group group = getActualGroup();
        // Returns false when no group resolves.
        return (group != null) && group.isFastFoodMode();
    }
}
