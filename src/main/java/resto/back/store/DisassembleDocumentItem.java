/*
 * Holds one output line of a disassembly: the resulting product and amount, its owning document,
 * and the percent of the main product amount it takes. The item range-checks its own percent,
 * while DisassembleDocument checks that all items' percents add up to the shared TOTAL constant.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DecimalUtils;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@Entity
@Access(AccessType.FIELD)
@TableIndexes({
        @TableIndex(columnNames = "document_id")
})
public class DisassembleDocumentItem extends AbstractProductWithUnitDocumentItem implements Validatable {

    // Lower bound of the allowed range; zero itself is accepted because validate rejects only
    // values below it.
    private static final BigDecimal MIN_MAIN_PRODUCT_AMOUNT_PERCENT = BigDecimal.ZERO;
    // Package-private so DisassembleDocument can check the sum of all item percentages against the
    // same 100.
    static final BigDecimal TOTAL_REQUIRED_MAIN_PRODUCT_AMOUNT_PERCENT = new BigDecimal(100);

    // This side owns the relationship that DisassembleDocument.items maps by "document", so this
    // field decides which document the row belongs to.
    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DisassembleDocument document;
    @NotNull
    @org.jetbrains.annotations.NotNull
    //[0..100]
    private BigDecimal mainProductAmountPercent;

    // With field access, the persistence provider fills both fields directly after this
    // constructor leaves them null.
    @ConstructorWithoutArgs
    protected DisassembleDocumentItem() {
        document = null;
        mainProductAmountPercent = null;
    }

    public DisassembleDocumentItem(int num, @org.jetbrains.annotations.NotNull Product product,
                                   @org.jetbrains.annotations.NotNull BigDecimal amount,
                                   MeasureUnit amountUnit,
                                   @org.jetbrains.annotations.NotNull BigDecimal mainProductAmountPercent,
                                   @org.jetbrains.annotations.NotNull DisassembleDocument document) {
        // Delegates with a null containerId.
        this(num, product, amount, amountUnit, null, mainProductAmountPercent, document);
    }

    public DisassembleDocumentItem(int num, @org.jetbrains.annotations.NotNull Product product,
                                   @org.jetbrains.annotations.NotNull BigDecimal amount,
                                   MeasureUnit amountUnit, Guid containerId,
                                   @org.jetbrains.annotations.NotNull BigDecimal mainProductAmountPercent,
                                   @org.jetbrains.annotations.NotNull DisassembleDocument document) {
        super(num, product, amount, amountUnit, containerId);
        this.mainProductAmountPercent = mainProductAmountPercent;
        this.document = document;
    }

    @org.jetbrains.annotations.NotNull
    public DisassembleDocument getDocument() {
        return document;
    }

    // Changing this moves the row to another document when it is saved, but it does not update
    // either document's items list.
    public void setDocument(@org.jetbrains.annotations.NotNull DisassembleDocument document) {
        this.document = document;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getMainProductAmountPercent() {
        return mainProductAmountPercent;
    }

    public void setMainProductAmountPercent(@org.jetbrains.annotations.NotNull BigDecimal mainProductAmountPercent) {
        this.mainProductAmountPercent = mainProductAmountPercent;
    }

    // Adds an error instead of throwing, so all items can be reported together. The check is
    // inclusive at both ends: 0 and 100 pass, while 120 or -5 give an error with the item number
    // and formatted percent.
    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo validationInfo) {
        if (mainProductAmountPercent.compareTo(MIN_MAIN_PRODUCT_AMOUNT_PERCENT) < 0 ||
                mainProductAmountPercent.compareTo(TOTAL_REQUIRED_MAIN_PRODUCT_AMOUNT_PERCENT) > 0) {
            validationInfo.error(LocalizationUtil.getMessage(RestoServerErrors.InvalidPercentageOfCostForPosition,
                    new Object[]{getNum(), DecimalUtils.formatPercent(mainProductAmountPercent)}));
        }
    }
}
