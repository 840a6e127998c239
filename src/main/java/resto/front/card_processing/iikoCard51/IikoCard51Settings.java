/*
 * Holds the persisted settings for the iikoCard51 card-processing integration as one root-cached
 * entity loaded through PersistedEntityLoader. It keeps the on/off flag, server addresses,
 * message-queue connection values, call-center POS location, per-department settings, and
 * marketing campaigns with their link to discount card types. Every field is plain state behind
 * unchecked getters and setters, so each value is whatever the caller last stored. Collections go
 * in and out by reference, so edits through a returned map act on the entity itself. It takes part
 * in the multi-department contract but keeps no department set.
 */
package resto.front.card_processing.iikoCard51;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.db.DefaultBool;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.card.DiscountCardType;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class IikoCard51Settings extends PersistedEntity implements MultiDepartmentableEntity {

    /**
     * Starts false, so a newly created settings entity is inactive until setEnabled(true) is
     * called.
     */
    @Updatable
    @NotNull
    @DefaultBool(false)
    private boolean  enabled               = false;

    /**
     * Empty by default; the public constructor replaces it with the address it is given.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String   mainServerAddress     = "";

    /**
     * Starts true, while the mq fields below have no initializers and so start null, with mqPort
     * as a boxed Integer rather than 0.
     */
    @Updatable
    @NotNull
    private boolean  useDefaultMqCredentials = true;

    @Updatable
    @Nullable
    @Deprecated
    private Guid     relatedType;

    @Updatable
    @Nullable
    private String   mqHost;

    @Updatable
    @Nullable
    private Integer  mqPort;

    @Updatable
    @Nullable
    private String   mqProtocol;

    @Updatable
    @Nullable
    private String   mqLogin;

    @Updatable
    @Nullable
    private String   mqPassword;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private IikoCard51PosServerLocation posServerLocationCallCenter = IikoCard51PosServerLocation.SERVER;

    /**
     * Starts as an empty string rather than null, matching the non-null contract on its getter and
     * setter.
     */
    @Updatable
    private String   posServerAddressCallCenter = "";

    /**
     * A HashMap keyed by DepartmentEntity, so lookups depend on that class's equals and hashCode;
     * it starts empty, never null.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<DepartmentEntity, IikoCard51DepartmentSettings>  departmentSpecific  = Maps.newHashMap();

    // Маркетинговые кампании, сгруппированные по идентификатору.
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<Guid, Collection<IikoCard51MarketingCampaign>>  marketingCampaigns = Maps.newHashMap();

    // Привязка маркетинговых кампаний к типам дисконтных карт.
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<IikoCard51MarketingCampaign, DiscountCardType> discountsMapping = Maps.newHashMap();

    /**
     * Leaves every field at its initializer, including an empty mainServerAddress and disabled
     * state.
     */
    protected IikoCard51Settings() {}

    /**
     * Hands the id to PersistedEntity and stores the address as given, with no trimming or
     * validation; all other fields keep their defaults.
     */
    public IikoCard51Settings(Guid id, @org.jetbrains.annotations.NotNull String mainServerAddress) {
        super(id);
        this.mainServerAddress = mainServerAddress;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @org.jetbrains.annotations.NotNull
    public String getMainServerAddress() {
        return mainServerAddress;
    }

    public void setMainServerAddress(@org.jetbrains.annotations.NotNull String mainServerAddress) {
        this.mainServerAddress = mainServerAddress;
    }

    /**
     * Returns the stored map itself, not a copy, so a caller that adds or removes entries changes
     * this entity's department settings.
     */
    @org.jetbrains.annotations.NotNull
    public Map<DepartmentEntity, IikoCard51DepartmentSettings> getDepartmentSpecific() {
        return departmentSpecific;
    }

    /**
     * Keeps the caller's map by reference, so later changes to that map show up here too.
     */
    public void setDepartmentSpecific(@org.jetbrains.annotations.NotNull Map<DepartmentEntity, IikoCard51DepartmentSettings> departmentSpecific) {
        this.departmentSpecific = departmentSpecific;
    }

    public boolean isUseDefaultMqCredentials() {
        return useDefaultMqCredentials;
    }

    public void setUseDefaultMqCredentials(boolean useDefaultMqCredentials) {
        this.useDefaultMqCredentials = useDefaultMqCredentials;
    }

    @Nullable
    public String getMqHost() {
        return mqHost;
    }

    public void setMqHost(@Nullable String mqHost) {
        this.mqHost = mqHost;
    }

    @Nullable
    public String getMqLogin() {
        return mqLogin;
    }

    public void setMqLogin(@Nullable String mqLogin) {
        this.mqLogin = mqLogin;
    }

    @Nullable
    public String getMqPassword() {
        return mqPassword;
    }

    public void setMqPassword(@Nullable String mqPassword) {
        this.mqPassword = mqPassword;
    }

    @org.jetbrains.annotations.NotNull
    public IikoCard51PosServerLocation getPosServerLocationCallCenter() {
        return posServerLocationCallCenter;
    }

    public void setPosServerLocationCallCenter(
            @org.jetbrains.annotations.NotNull IikoCard51PosServerLocation posServerLocationCallCenter) {
        this.posServerLocationCallCenter = posServerLocationCallCenter;
    }

    @org.jetbrains.annotations.NotNull
    public String getPosServerAddressCallCenter() {
        return posServerAddressCallCenter;
    }

    public void setPosServerAddressCallCenter(@org.jetbrains.annotations.NotNull String posServerAddressCallCenter) {
        this.posServerAddressCallCenter = posServerAddressCallCenter;
    }

    @org.jetbrains.annotations.NotNull
    public Map<Guid, Collection<IikoCard51MarketingCampaign>> getMarketingCampaigns() {
        // Same live map as held by the entity; each Guid key maps to a collection of campaigns.
        return marketingCampaigns;
    }

    public void setMarketingCampaigns(@org.jetbrains.annotations.NotNull Map<Guid, Collection<IikoCard51MarketingCampaign>> marketingCampaigns) {
        this.marketingCampaigns = marketingCampaigns;
    }

    @org.jetbrains.annotations.NotNull
    public Map<IikoCard51MarketingCampaign, DiscountCardType> getDiscountsMapping() {
        // Live map keyed by campaign objects, so a lookup finds an entry only if the campaign's
        // equals and hashCode match the stored key.
        return discountsMapping;
    }

    public void setDiscountsMapping(@org.jetbrains.annotations.NotNull Map<IikoCard51MarketingCampaign, DiscountCardType> discountsMapping) {
        this.discountsMapping = discountsMapping;
    }

    /**
     * Always null: the entity holds no department set of its own, and per-department values sit in
     * departmentSpecific.
     */
    @Override
    @Nullable
    public Set<DepartmentEntity> getDepartments() {
        return null;
    }

    /**
     * Discards its argument, so getDepartments keeps returning null whatever is passed.
     */
    @Override
    public void setDepartments(Set<DepartmentEntity> departments) {
    }

    /**
     * Null when no port was stored; unboxing it to int without a check would throw.
     */
    @Nullable
    public Integer getMqPort() {
        return mqPort;
    }

    public void setMqPort(@Nullable Integer mqPort) {
        this.mqPort = mqPort;
    }

    @Nullable
    public String getMqProtocol() {
        return mqProtocol;
    }

    public void setMqProtocol(@Nullable String mqProtocol) {
        this.mqProtocol = mqProtocol;
    }
}
