/*
 * Wraps a persisted entity in a ByValue container so it can be sent as an object-creation record,
 * and later saves or updates that wrapped entity, but only when its type is on a fixed white list.
 */
package resto.frontnet;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.EntityUtil;
import resto.db.ByValue;
import resto.db.DataClass;
import resto.db.PersistedEntity;
import resto.front.card.DiscountCard;

@DataClass
public class ByValueSaveOrUpdateEntity<T extends PersistedEntity> extends ObjectCreatorEntity {

	private static final Set<Class<? extends PersistedEntity>> ENTITIES_WHITE_LIST =
			Stream.of(DiscountCard.class).collect(Collectors.toSet());

	@NotNull
	private ByValue<T> container;

	protected ByValueSaveOrUpdateEntity() { }

	public ByValueSaveOrUpdateEntity(@NotNull ByValue<T> container) {
		// The wrapped value's id serves as both this record's id and the created object's id.
		super(container.value().getId(), ObjectType.BY_VALUE, container.value().getId());
		this.container = container;
	}

	public void saveOrUpdateWrappedEntity() {
		// isInstance also accepts subclasses of listed types; the check runs before saving, so a
		// rejected value is never persisted.
		if (ENTITIES_WHITE_LIST.stream().noneMatch(type -> type.isInstance(container.value()))) {
			throw RestoException.format("%s is not on the white list of types that are allowed to be created using %s: %s",
					container.value().getClass().getCanonicalName(), ByValueSaveOrUpdateEntity.class.getSimpleName(), ENTITIES_WHITE_LIST);
		}
		EntityUtil.saveOrUpdateEntity(container);
	}
}
