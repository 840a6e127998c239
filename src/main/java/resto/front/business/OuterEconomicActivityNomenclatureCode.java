/*
 * Stores one foreign trade commodity code record with a localizable name, an outer code string,
 * and flags for marking, skipping the mark scan, permissive mode and per-instance accounting.
 * Records are persisted entities kept in a root cache and can be written to XML through their
 * annotated fields. The three franchise ids implement FranchiseReplicatableEntity and stay null
 * until set. The protected constructor leaves every field at its Java default for loading, while
 * the public ones set the code and all flags at once.
 */
package resto.front.business;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConverterProperties;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.localization.LocalizedMessages;

/**
 * Коды номенклатуры внешнеэкономической деятельности
 */

@RootCachedEntity(loader = PersistedEntityLoader.class)
@XmlRootElement
public class OuterEconomicActivityNomenclatureCode extends LocalizableNamePersistedEntity implements FranchiseReplicatableEntity
{
    /**
     * Set only by the public constructors or setSystem; the protected loading constructor leaves
     * it false.
     */
    @Updatable
    @XmlElement
    @ConverterProperties(createSetter = false)
    private boolean isSystem;

    @Updatable
    @XmlElement
    @NotNull
    private String outerEanCode;

    @Updatable
    @XmlElement
    private boolean isMarked;

    @Updatable
    @XmlElement
    private boolean allowSkipMarkScan;

    @Updatable
    @XmlElement
    @DefaultBool(false)
    private boolean permissiveMode;

    @Updatable
    @XmlElement
    @DefaultBool(false)
    private boolean byInstanceAccounting;

    /**
     * The XML element names differ from the field names, so uniqueId, originalId and masterId are
     * what the XML carries. Renaming these fields leaves the XML unchanged, but editing the name
     * attribute changes it.
     */
    @DefaultNull
    @Nullable
    @XmlElement(name = "uniqueId")
    private Guid franchiseUniqueId;

    @Deprecated
    @DefaultNull
    @Nullable
    @XmlElement(name = "originalId")
    private Guid franchiseOriginalId;

    @DefaultNull
    @Nullable
    @XmlElement(name = "masterId")
    private Guid franchiseMasterId;

    protected OuterEconomicActivityNomenclatureCode()
    {
        // Используется для загрузки persisted объекта
    }

    /**
     * Both public constructors assign the same six fields and differ only in whether the name
     * arrives as LocalizedMessages or as a plain String, so any new field has to be set in both.
     */
    public OuterEconomicActivityNomenclatureCode(@NotNull Guid id, @NotNull LocalizedMessages name, @NotNull String outerEanCode,
                                                 boolean isMarked, boolean allowSkipMarkScan, boolean isSystem, boolean permissiveMode,
                                                 boolean byInstanceAccounting) {
        super(id, name);
        this.outerEanCode = outerEanCode;
        this.isMarked = isMarked;
        this.allowSkipMarkScan = allowSkipMarkScan;
        this.isSystem = isSystem;
        this.permissiveMode = permissiveMode;
        this.byInstanceAccounting = byInstanceAccounting;
    }

    public OuterEconomicActivityNomenclatureCode(@NotNull Guid id, @NotNull String name, @NotNull String outerEanCode,
                                                 boolean isMarked, boolean allowSkipMarkScan, boolean isSystem,
                                                 boolean permissiveMode, boolean byInstanceAccounting) {
        super(id, name);
        this.outerEanCode = outerEanCode;
        this.isMarked = isMarked;
        this.allowSkipMarkScan = allowSkipMarkScan;
        this.isSystem = isSystem;
        this.permissiveMode = permissiveMode;
        this.byInstanceAccounting = byInstanceAccounting;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public void setSystem(boolean system) {
        isSystem = system;
    }

    @NotNull
    public String getOuterEanCode()
    {
        return outerEanCode;
    }

    public void setOuterEanCode(@NotNull String outerEanCode)
    {
        this.outerEanCode = outerEanCode;
    }

    public boolean isMarked() {
        return isMarked;
    }

    public void setIsMarked(boolean marked) {
        isMarked = marked;
    }

    public boolean isAllowSkipMarkScan() {
        return allowSkipMarkScan;
    }

    public void setIsAllowSkipMarkScan(boolean allowSkipMarkScan) {
        this.allowSkipMarkScan = allowSkipMarkScan;
    }

    /**
     * Уникальный идентификатор записи в рамках сети
     */
    @Nullable
    @Override
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        // Accepts null, which clears the network-wide id.
        this.franchiseUniqueId = franchiseUniqueId;
    }

    @Deprecated
    @Nullable
    @Override
    public Guid getFranchiseOriginalId() {
        // Still overrides the interface method and returns the field that the XML carries as
        // originalId.
        return franchiseOriginalId;
    }

    @Deprecated
    @Override
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
        this.franchiseOriginalId = franchiseOriginalId;
    }

    /**
     * Идентификатор записи исходной точки в рамках сети
     */
    @Nullable
    @Override
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) {
        // Null is allowed and stored as is.
        this.franchiseMasterId = franchiseMasterId;
    }

    /**
     * Like byInstanceAccounting, this starts false under the protected constructor and otherwise
     * comes from the public constructors or its setter.
     */
    public boolean isPermissiveMode() {
        return permissiveMode;
    }

    public void setPermissiveMode(boolean permissiveMode) {
        this.permissiveMode = permissiveMode;
    }

    public boolean isByInstanceAccounting() {
        return byInstanceAccounting;
    }

    public void setByInstanceAccounting(boolean byInstanceAccounting) {
        this.byInstanceAccounting = byInstanceAccounting;
    }
}
