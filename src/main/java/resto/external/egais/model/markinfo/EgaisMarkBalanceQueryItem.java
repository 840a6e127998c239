/*
 * One item of a mark balance, the marks of a single bRegId kept in the shared mark item base, plus
 * an optional product volume exposed through EgaisVolumeItem.
 */
package resto.external.egais.model.markinfo;

import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DefaultNull;
import resto.db.Guid;
import resto.external.egais.model.EgaisVolumeItem;

/**
 * Позиция представления об остатках акцизных марок - интерпретация содержимого (остатки по одному БАРу).
 * @see EgaisMarkBox
 * @see EgaisMarkBalanceQuery
 */
@Entity
@Access(AccessType.FIELD)
public class EgaisMarkBalanceQueryItem
    extends EgaisAbstractMarkDocumentItem
    implements EgaisVolumeItem
{

    /**
     * Количество продукции (не путать с количеством марок).
     */
    @DefaultNull
    @Nullable
    private Integer volume;


    /**
     * For the persistence layer; volume stays null until the loaded value is set.
     */
    protected EgaisMarkBalanceQueryItem() {
    }

    public EgaisMarkBalanceQueryItem(
        Guid id,
        int num,
        @NotNull String bRegId,
        @Nullable Integer volume,
        @NotNull List<EgaisMark> marks
    ) {
        // The id, num, bRegId and marks go to the base class; volume may be null when no product
        // quantity is known.
        super(id, num, bRegId, marks);
        this.volume = volume;
    }

    @Nullable
    @Override
    public Integer getVolume() {
        return volume;
    }

    public void setVolume(@Nullable Integer volume) {
        this.volume = volume;
    }
}
