/*
 * Embeddable value holding one department's settings: an optional POS server address, a login, a
 * password and a collection of marketing campaigns, all marked updatable. IikoCard5Settings keeps
 * one of these per department in its departmentSpecific map. Login and password start as empty
 * strings and the campaign collection as an empty list, so those getters never return null unless
 * a setter is given null. The POS server address starts as null and stays null unless a
 * constructor or setter supplies one.
 */
package resto.front.card_processing.iikoCard5;

import com.google.common.collect.Lists;

import java.util.Collection;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.Updatable;

@Access(AccessType.FIELD)
@DataClassEntityField
public class IikoCard5DepartmentSettings
{
    /**
     * This is the only field that may be null; the constructor and setter both accept null.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private String posServerAddress;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String login = "";

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String password = "";

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Collection<IikoCard5MarketingCampaign> marketingCampaigns = Lists.newArrayList();

    @ConstructorWithoutArgs(publicInSharp = true)
    protected IikoCard5DepartmentSettings() {
    }

    /**
     * Leaves marketingCampaigns as the empty list from its initializer, so campaigns are added
     * later through the getter or replaced through setMarketingCampaigns.
     */
    public IikoCard5DepartmentSettings(@Nullable String posServerAddress, @org.jetbrains.annotations.NotNull String login, @org.jetbrains.annotations.NotNull String password) {
        this.posServerAddress = posServerAddress;
        this.login = login;
        this.password = password;
    }

    @Override
    public String toString() {
        return "IikoCard5DepartmentSettings{" +
                "posServerAddress='" + posServerAddress + '\'' +
                ", login=" + login +
                ", password='***'" +
                '}';
    }

    @Nullable
    public String getPosServerAddress() {
        return posServerAddress;
    }

    public void setPosServerAddress(@Nullable String posServerAddress) {
        this.posServerAddress = posServerAddress;
    }

    @org.jetbrains.annotations.NotNull
    public String getLogin() {
        return login;
    }

    public void setLogin(@org.jetbrains.annotations.NotNull String login) {
        this.login = login;
    }

    @org.jetbrains.annotations.NotNull
    public String getPassword() {
        return password;
    }

    public void setPassword(@org.jetbrains.annotations.NotNull String password) {
        this.password = password;
    }

    /**
     * Returns the stored collection itself, so adding or removing campaigns through it changes
     * these settings directly.
     */
    @org.jetbrains.annotations.NotNull
    public Collection<IikoCard5MarketingCampaign> getMarketingCampaigns() {
        return marketingCampaigns;
    }

    public void setMarketingCampaigns(@org.jetbrains.annotations.NotNull Collection<IikoCard5MarketingCampaign> marketingCampaigns) {
        this.marketingCampaigns = marketingCampaigns;
    }
}
