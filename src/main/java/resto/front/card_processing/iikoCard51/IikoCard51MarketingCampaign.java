/*
 * Describes a marketing campaign with an id, a name, an optional program name, and two flags for
 * whether it is applicable and whether it is a certificate. The id is set only through the
 * constructor and has no setter. The name, program name and flags can all be changed afterwards.
 */
package resto.front.card_processing.iikoCard51;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.Guid;
import resto.db.Updatable;

@Access(AccessType.FIELD)
@DataClassEntityField
public class IikoCard51MarketingCampaign {

    /**
     * The identity of the campaign; only the constructor assigns it, and there is no setter.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid id;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String name;

    /**
     * Название программы у кампании; может быть null или пустой строкой.
     */
    @Updatable
    private String programName;

    /**
     * Left false by both constructors and set only through setApplicable.
     */
    @Updatable
    private boolean isApplicable;

    /**
     * Likewise false until setCertificate is called.
     */
    @Updatable
    private boolean isCertificate;

    /**
     * The no-argument constructor assigns nothing, so id, name and programName stay null until
     * filled in.
     */
    protected IikoCard51MarketingCampaign() {
    }

    /**
     * Sets the identity, the name and the optional program name; both boolean flags start false.
     */
    public IikoCard51MarketingCampaign(@org.jetbrains.annotations.NotNull Guid id,
                                       @org.jetbrains.annotations.NotNull String name,
                                       @Nullable String programName) {
        this.id = id;
        this.name = name;
        this.programName = programName;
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

    /**
     * Named without the "is" prefix of the field, matching the isApplicable getter.
     */
    public void setApplicable(boolean applicable) {
        isApplicable = applicable;
    }

    public String getProgramName() {
        return programName;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    public boolean isCertificate() {
        return isCertificate;
    }

    /**
     * Writes the isCertificate field, which isCertificate() reads back.
     */
    public void setCertificate(boolean certificate) {
        isCertificate = certificate;
    }
}
