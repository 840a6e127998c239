/*
 * An embeddable Switchable whose value is a cached entity, stored as a reference to it; created
 * through the enabled and disabled factories. A disabled instance still keeps its value.
 */
package resto.back.documents;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.ConverterGenerics;
import resto.db.DataClassEntityField;
import resto.utils.Switchable;

@Embeddable
@Access(AccessType.FIELD)
@DataClassEntityField
@ConverterGenerics
public class CachedSwitchable<T extends CachedEntity> extends Switchable<T> {

    @Nullable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private final T value;

    public static <T extends CachedEntity> CachedSwitchable<T> disabled(@Nullable T value) {
        return new CachedSwitchable<>(value, false);
    }

    public static <T extends CachedEntity> CachedSwitchable<T> enabled(@Nullable T value) {
        return new CachedSwitchable<>(value, true);
    }

    @ConstructorWithoutArgs
    protected CachedSwitchable() {
        value = null;
    }

    private CachedSwitchable(@Nullable T value, boolean enabled) {
        super(enabled);
        this.value = value;
    }

    @Nullable
    @Override
    protected T getValue() {
        return value;
    }
}
