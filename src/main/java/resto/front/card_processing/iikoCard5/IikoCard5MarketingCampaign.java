/*
 * Embeddable value for one marketing campaign. It has a Guid id with no setter, an updatable name
 * and an updatable applicable flag. Instances live in the marketingCampaigns collection of
 * IikoCard5DepartmentSettings.
 */
package resto.front.card_processing.iikoCard5;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.validation.constraints.NotNull;

import resto.db.DataClassEntityField;
import resto.db.Guid;
import resto.db.Updatable;

@Access(AccessType.FIELD)
@DataClassEntityField
public class IikoCard5MarketingCampaign {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid id;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String name;

    /**
     * Starts as false, even after the two-argument constructor, and changes only through
     * setApplicable.
     */
    @Updatable
    private boolean isApplicable;

    protected IikoCard5MarketingCampaign() {
    }

    /**
     * The id is fixed here because the class has no setter for it.
     */
    public IikoCard5MarketingCampaign(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String name) {
        this.id = id;
        this.name = name;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getId() {
        return id;
    }

    @org.jetbrains.annotations.NotNull
    public String getName() {
        return name;
    }

    public void setName(@org.jetbrains.annotations.NotNull String name) {
        this.name = name;
    }

    public boolean isApplicable() {
        return isApplicable;
    }

    public void setApplicable(boolean applicable) {
        isApplicable = applicable;
    }
}
