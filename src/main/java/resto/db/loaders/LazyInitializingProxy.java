/*
 * An entity proxy that reads its data on first use; ensureInitialized makes it read the data now.
 */
package resto.db.loaders;

public interface LazyInitializingProxy {

    void ensureInitialized();
}
