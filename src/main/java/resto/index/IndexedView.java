/*
 * An index of records kept up to date by the entity manager: records are added and removed as
 * the entities change, and read through the IndexedDao methods.
 */
package resto.index;

import java.util.Collection;

public interface IndexedView<TData, THashKey, TSearchKey> extends IndexedDao<TData, THashKey, TSearchKey> {

    boolean add(TData data);

    boolean remove(TData data);

    void addAll(Collection<? extends TData> datas);

    void removeAll(Collection<? extends TData> datas);
}
