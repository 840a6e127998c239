/*
 * A cached entity that stores a StoreSpecification together with a dateTo bound, which defaults to
 * DateUtils.MAX_DATE. It is loaded through DateLoader, a TimestampedEntityLoader built from the
 * dateTo property and its accessor function. getPredicate() treats a missing specification as
 * "any", so callers always get a predicate. Setters call updating() before the change and update()
 * after it.
 */
package resto.back.store;

import com.google.common.base.Function;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

import resto.chain.corporation.DepartmentEntity;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.ComparableProperty;
import resto.db.loaders.TimestampedEntityLoader;
import resto.utils.DateUtils;

@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = StoreSpecificationEntity.DateLoader.class)
public class StoreSpecificationEntity extends CachedEntity {

    /**
     * The property name string matches the dateTo field, and it is passed to DateLoader along with
     * FUNCTION_DATE_TO.
     */
    public static final ComparableProperty<Date> PROPERTY_DATE_TO = new ComparableProperty<Date>("dateTo");

    /**
     * In-memory counterpart of PROPERTY_DATE_TO: it reads the same dateTo value from a loaded
     * entity.
     */
    public static final Function<StoreSpecificationEntity, Date> FUNCTION_DATE_TO = new Function<StoreSpecificationEntity, Date>() {
        @Override
        public Date apply(StoreSpecificationEntity storeSpecificationEntity) {
            return storeSpecificationEntity.getDateTo();
        }
    };

    /**
     * Maps an entity to its predicate, so an entity without a specification yields the "any"
     * predicate.
     */
    public static final Function<StoreSpecificationEntity, SetPredicate<DepartmentEntity>> FUNCTION_STORE_SPECIFICATION = new Function<StoreSpecificationEntity, SetPredicate<DepartmentEntity>>() {
        @Override
        public SetPredicate<DepartmentEntity> apply(StoreSpecificationEntity storeSpecificationEntity) {
            return storeSpecificationEntity.getPredicate();
        }
    };

    /**
     * Persisted through the XML serializable Hibernate type, whose parameters give this class name
     * and field name.
     */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "StoreSpecificationEntity"),
                    @Parameter(name = "fieldName", value = "storeSpecification")
            }
    )
    private StoreSpecification storeSpecification;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date dateTo = DateUtils.MAX_DATE;


    public StoreSpecificationEntity() {
        // Gets a fresh id from Guid.next() and leaves the specification null, so getPredicate()
        // reports "any" until one is set.
        super(Guid.next());
    }

    public StoreSpecificationEntity(SetPredicate<DepartmentEntity> storePredicate) {
        super(Guid.next());
        // StoreSpecification copies the predicate's departments into its own name-ordered TreeSet,
        // so same-name departments collapse at this point.
        this.storeSpecification = new StoreSpecification(storePredicate);
    }

    public int getItemsCount() {
        return 0;
    }


    public StoreSpecification getStoreSpecification() {
        return storeSpecification;
    }

    public void setStoreSpecification(StoreSpecification storeSpecification) {
        updating();
        this.storeSpecification = storeSpecification;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(@org.jetbrains.annotations.NotNull Date date) {
        updating();
        // Stores the value returned by DateUtils.copyDate rather than the argument reference.
        this.dateTo = DateUtils.copyDate(date);
        update();
    }


    public SetPredicate<DepartmentEntity> getPredicate() {
        return storeSpecification == null ? SetPredicate.<DepartmentEntity>getAny() : storeSpecification.getPredicate();
    }

    @Override
    protected String toStringOverride() {
        // Appends the predicate's text, or "any" when there is no specification, to the base
        // description.
        return super.toStringOverride() + getPredicate();
    }


    public static class DateLoader extends TimestampedEntityLoader<StoreSpecificationEntity> {
        public DateLoader() {
            // Wires the loader to the dateTo property and function; the two boolean flags are
            // passed through as they stand.
            super(StoreSpecificationEntity.class, PROPERTY_DATE_TO, FUNCTION_DATE_TO, true, false);
        }
    }


}
