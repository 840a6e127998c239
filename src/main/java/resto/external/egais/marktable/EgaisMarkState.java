/*
 * Stores the state of one marked item that does not depend on warehouse, keyed by
 * EgaisMarkTableItemKey, with a dateTo moment, a mark count, an optional remaining volume and an
 * optional alcCode. Key and text fields are fixed at construction. Every mutable field changes
 * only through a setter that surrounds the assignment with CachedEntity's updating() and update().
 * The static Property constants name mapped paths for queries, and the nested DateLoader loads
 * states by dateTo. EgaisMarkStateUpdate groups these states into revision batches.
 */
package resto.external.egais.marktable;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.db.loaders.TimestampedEntityLoader;
import resto.external.egais.model.markinfo.EgaisMark;
import resto.utils.DateUtils;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Состояние маркировочной продукции, не зависящее от склада, но зависящее от времени
 * моментов состояния.
 *
 * @see EgaisMarkStateUpdate
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@TableIndexes({
        // A clustered index leads with dateTo and then sourceRarId, matching the DATE_TO and
        // SOURCE_RAR_ID properties declared below.
        @TableIndex(columnNames = {"dateTo", "sourceRarId"}, clustered = true)
})
public class EgaisMarkState extends CachedEntity implements Validatable {

    // The path reaches through the embedded field key, so renaming key or its sourceRarId field
    // breaks every query built on this constant.
    public static final Property<String> SOURCE_RAR_ID = new Property<>("key.sourceRarId");
    public static final ComparableProperty<Date> DATE_TO = new ComparableProperty<>("dateTo");
    public static final ComparableProperty<Integer> MARK_COUNT = new ComparableProperty<>("markCount");

    @NotNull
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "sourceRarId", column = @Column(name = "sourceRarId", length = 64)),
            @AttributeOverride(name = "bRegId", column = @Column(name = "bRegId", length = 64)),
            @AttributeOverride(name = "egaisMark.mark", column = @Column(name = "egaisMark")),
    })
    @org.jetbrains.annotations.NotNull
    private final EgaisMarkTableItemKey key;

    /**
     * Поля марки ключа в текстовом виде; заполняются только при создании.
     */
    @SuppressWarnings("unused")
    @Column(length = 40)
    @DefaultNull
    @Nullable
    private final String egaisMarkFields;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date dateTo;
    // A primitive, so it reads 0 rather than null when nothing has set it.
    private int markCount;
    @DefaultNull
    @Nullable
    private Integer volumeRemained;
    @Column(length = 64)
    @DefaultNull
    @Nullable
    private String alcCode;

    // Persistence-only constructor; the fields that stay mutable keep Java defaults, such as
    // markCount 0 and null for the reference fields.
    @ConstructorWithoutArgs
    public EgaisMarkState() {
        key = null;
        egaisMarkFields = null;
        dateTo = null;
    }

    public EgaisMarkState(@org.jetbrains.annotations.NotNull Guid id,
                          @org.jetbrains.annotations.NotNull EgaisMarkTableItemKey key,
                          @org.jetbrains.annotations.NotNull Date dateTo,
                          int markCount,
                          @Nullable Integer volumeRemained) {
        super(id);
        this.key = key;
        // The mark's fields are captured once as text; both key and this field are final, so the
        // text always reflects the key given here.
        this.egaisMarkFields = EgaisMark.formatFieldsNullable(key.getEgaisMark());
        this.dateTo = DateUtils.copyDate(dateTo);
        this.markCount = markCount;
        this.volumeRemained = volumeRemained;
    }

    @Override
    public int getItemsCount() {
        return 0;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // The constructor does not check the key's mark, so a state with no mark is only reported
        // here, as a validation error that includes the key.
        if (key.getEgaisMark() == null) {
            info.error("mark cannot be null: " + key);
        }
    }

    @org.jetbrains.annotations.NotNull
    public EgaisMarkTableItemKey getKey() {
        return key;
    }

    @org.jetbrains.annotations.NotNull
    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(@org.jetbrains.annotations.NotNull Date dateTo) {
        // Every setter follows this sequence of updating(), then assignment, then update(); a new
        // setter should keep the same order.
        updating();
        this.dateTo = DateUtils.copyDate(dateTo);
        update();
    }

    public int getMarkCount() {
        return markCount;
    }

    public void setMarkCount(int markCount) {
        updating();
        this.markCount = markCount;
        update();
    }

    @Nullable
    public Integer getVolumeRemained() {
        return volumeRemained;
    }

    public void setVolumeRemained(@Nullable Integer volumeRemained) {
        updating();
        this.volumeRemained = volumeRemained;
        update();
    }

    @Nullable
    public String getAlcCode() {
        return alcCode;
    }

    public void setAlcCode(@Nullable String alcCode) {
        updating();
        this.alcCode = alcCode;
        update();
    }

    // Configures TimestampedEntityLoader with dateTo as both the mapped property and the getter;
    // the two boolean flags take their meaning from that loader class.
    public static class DateLoader extends TimestampedEntityLoader<EgaisMarkState> {
        public DateLoader() {
            super(EgaisMarkState.class,
                    DATE_TO,
                    EgaisMarkState::getDateTo,
                    true,
                    false);
        }
    }
}
