/*
 * Looks up an entity of the given class by Guid, returning null when there is none.
 */
package resto.db;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface NonCachedEntitiesProvider<T extends CachedEntity> {
	
	@Nullable
	T get(@NotNull Class<T> cls, @NotNull Guid guid);
	
}
