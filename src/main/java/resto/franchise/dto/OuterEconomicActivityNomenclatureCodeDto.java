/*
 * Carries a nomenclature code entity as the outerEconomicActivityNomenclatureCode XML element. It
 * holds the code's name, outer EAN code and the system, marked and skip-mark-scan flags, on top of
 * the replication fields that ReplicationEntityDto sets. The constructor copies the values once,
 * and afterwards they are exposed only through getters.
 */
package resto.franchise.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.front.business.OuterEconomicActivityNomenclatureCode;

@XmlRootElement(name = "outerEconomicActivityNomenclatureCode")
@XmlAccessorType(XmlAccessType.FIELD)
public class OuterEconomicActivityNomenclatureCodeDto extends ReplicationEntityDto {

    private String name;

    /**
     * With field access, JAXB names the element after the field, so this flag appears as isSystem
     * rather than system, and the same holds for isMarked.
     */
    private boolean isSystem;

    private String outerEanCode;

    private boolean isMarked;

    private boolean allowSkipMarkScan;

    /**
     * Only JAXB uses this constructor when unmarshalling; the booleans stay false and the strings
     * null until it fills them.
     */
    private OuterEconomicActivityNomenclatureCodeDto() {}

    public OuterEconomicActivityNomenclatureCodeDto(@NotNull OuterEconomicActivityNomenclatureCode outerEconomicActivityNomenclatureCode) {
        super(outerEconomicActivityNomenclatureCode);
        this.name = outerEconomicActivityNomenclatureCode.getName();
        this.isSystem = outerEconomicActivityNomenclatureCode.isSystem();
        this.outerEanCode = outerEconomicActivityNomenclatureCode.getOuterEanCode();
        this.isMarked = outerEconomicActivityNomenclatureCode.isMarked();
        this.allowSkipMarkScan = outerEconomicActivityNomenclatureCode.isAllowSkipMarkScan();
    }

    public String getName() {
        return name;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public String getOuterEanCode() {
        return outerEanCode;
    }

    public boolean isMarked() {
        return isMarked;
    }

    public boolean isAllowSkipMarkScan() {
        return allowSkipMarkScan;
    }
}
