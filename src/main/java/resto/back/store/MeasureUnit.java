/*
 * Persists a measure unit of the product catalogue: a short localized name (inherited), a full
 * localized name, an optional unit code, and the system flag with the system name of the
 * predefined units (kg, lt, pieces, portion). At most one unit is the main one, offered by default
 * to new products. Units compare by their short names.
 */
package resto.back.store;

import java.util.Locale;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.localization.LocalizedMessages;
import resto.utils.WithCode;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@DataClass
@XmlRootElement
public class MeasureUnit extends LocalizableNamePersistedEntity implements Comparable<MeasureUnit>, FranchiseReplicatableEntity, WithCode {

    @XmlElement
    @Updatable
    @NotNull
    private LocalizableValue fullName = new LocalizableValue((String) null, "");

    @XmlElement
    @Updatable
    @DefaultBool(false)
    private boolean mainUnit = false;

    @XmlElement
    @Updatable
    @DefaultNull
    @Nullable
    private String code;

    @XmlElement
    @DefaultBool(false)
    private boolean system = false;

    @XmlElement
    @DefaultNull
    @Nullable
    private String systemName;

    @XmlElement(name = "uniqueId")
    @DefaultNull
    @Nullable
    private Guid franchiseUniqueId;

    @Deprecated
    @XmlElement(name = "originalId")
    @DefaultNull
    @Nullable
    private Guid franchiseOriginalId;

    @XmlElement(name = "masterId")
    @DefaultNull
    @Nullable
    private Guid franchiseMasterId;

    protected MeasureUnit() {
    }

    /** A user unit whose full name equals its short name, saved at once (its callers make it and refer to it). */
    public MeasureUnit(@NotNull Guid id, @NotNull String name) {
        super(id, name);
        this.fullName = new LocalizableValue(name);
        save();
    }

    public MeasureUnit(@NotNull Guid id, @NotNull LocalizedMessages name, @NotNull LocalizedMessages fullName) {
        super(id, name);
        this.fullName = new LocalizableValue(fullName);
    }

    @NotNull
    public String getFullNameLocal() {
        return fullName.getValue();
    }

    @NotNull
    public LocalizableValue getFullNameLocalized() {
        return fullName;
    }

    public void setFullNameLocal(@Nullable String fullName) {
        updating();
        this.fullName.setCustomValue(fullName);
        update();
    }

    public boolean isMainUnit() {
        return mainUnit;
    }

    public void setMainUnit(boolean mainUnit) {
        updating();
        this.mainUnit = mainUnit;
        update();
    }

    @Nullable
    public String getCode() {
        return code;
    }

    public void setCode(@Nullable String code) {
        updating();
        this.code = code;
        update();
    }

    public boolean getSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        updating();
        this.system = system;
        update();
    }

    @Nullable
    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(@Nullable String systemName) {
        updating();
        this.systemName = systemName;
        update();
    }

    /** The predefined unit this one stands for, or null for a user unit or an unknown system name. */
    @Nullable
    public SystemMeasureUnit getSystemMeasureUnit() {
        if (!system || systemName == null)
            return null;
        try {
            return SystemMeasureUnit.valueOf(systemName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public int compareTo(@NotNull MeasureUnit o) {
        return getName().compareTo(o.getName());
    }

    @Override
    @Nullable
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        this.franchiseUniqueId = franchiseUniqueId;
    }

    @Override
    @Deprecated
    @Nullable
    public Guid getFranchiseOriginalId() {
        return franchiseOriginalId;
    }

    @Override
    @Deprecated
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
        this.franchiseOriginalId = franchiseOriginalId;
    }

    @Override
    @Nullable
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }
}
