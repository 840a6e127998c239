/*
 * Exposes an outer-trade nomenclature code and its marking-related flags to API clients. The
 * public constructor copies the code string and five booleans once from the internal entity on top
 * of the base entity data. Later changes to the entity do not reach an existing DTO, and Jackson
 * reads the fields directly, so JSON names follow the field names.
 */
package resto.api.v2.entities.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.front.business.OuterEconomicActivityNomenclatureCode;

/**
 * DTO кода товарной номенклатуры внешнеэкономической деятельности.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class OuterEanCodeDto extends EntityDto {

    /**
     * Because Jackson uses fields, this is serialized as "isSystem", not the "system" a getter
     * would give.
     */
    private boolean isSystem;
    @NotNull
    private String outerEanCode;
    private boolean isMarked;
    private boolean allowSkipMarkScan;
    private boolean permissiveMode;
    private boolean byInstanceCounting;

    @ConstructorWithoutArgs
    private OuterEanCodeDto() {
        outerEanCode = null;
    }

    public OuterEanCodeDto(@NotNull OuterEconomicActivityNomenclatureCode nomenclatureBarcode) {
        super(nomenclatureBarcode);
        this.isSystem = nomenclatureBarcode.isSystem();
        this.outerEanCode = nomenclatureBarcode.getOuterEanCode();
        this.isMarked = nomenclatureBarcode.isMarked();
        this.allowSkipMarkScan = nomenclatureBarcode.isAllowSkipMarkScan();
        this.permissiveMode = nomenclatureBarcode.isPermissiveMode();
        // Filled from isByInstanceAccounting although the field itself is named
        // byInstanceCounting.
        this.byInstanceCounting = nomenclatureBarcode.isByInstanceAccounting();
    }

    public boolean isSystem() {
        return isSystem;
    }

    public @NotNull String getOuterEanCode() {
        return outerEanCode;
    }

    public boolean isMarked() {
        return isMarked;
    }

    public boolean isAllowSkipMarkScan() {
        return allowSkipMarkScan;
    }

    public boolean isPermissiveMode() {
        return permissiveMode;
    }

    public boolean isByInstanceCounting() {
        return byInstanceCounting;
    }
}
