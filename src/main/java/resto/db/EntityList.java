/*
 * Keeps entities in an ordered list alongside a map from each entity's id to that entity, so
 * callers can reach an entity by position or look it up by id without scanning. Every mutating
 * method updates both structures together, so each id in the map matches exactly one stored
 * entity. Adding goes through addUnchecked: it rejects a different object with an id already in
 * use, and it returns false for a repeat of the same object. The add method turns that false into
 * an exception. Clients read the entities through a read-only view that is created once over the
 * backing list.
 */
package resto.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.utils.collect.CollectionsUtil;

/**
 * List of database entities, which allows lookup/check by id
 */
public class EntityList<E extends Entity> implements List<E>
{
  /**
   * Kept in step with entities so that id lookups, contains-by-id and intersect never need to scan
   * the list.
   */
  private HashMap<Guid, E> id2entity;
  private List<E> entities;
  /**
   * Built once over the backing list, so it always shows later additions and removals without
   * being rebuilt.
   */
  private List<E> entitiesFixed;   // read-only version of 'entities' for returning to the clients

  public EntityList(Collection<E> collection)
  {
    // Both structures are pre-sized to the incoming collection, so copying it does not trigger
    // growth or rehashing.
    id2entity = new HashMap<>(collection.size());
    entities = new ArrayList<>(collection.size());
    entitiesFixed = Collections.unmodifiableList(entities);
    // Goes through add, so a collection holding the same entity twice, or two entities sharing an
    // id, makes the constructor throw.
    addAll(collection);
  }

  public EntityList()
  {
    id2entity = new HashMap<>();
    entities = new ArrayList<>();
    entitiesFixed = Collections.unmodifiableList(entities);
  }

  /**
   * Removes all elements from the list, leaving an empty list
   */
  @Override
  public void clear()
  {
    id2entity.clear();
    entities.clear();
  }

  /**
   * Adds a new element to the list. Element with same id should not already exist in the list.
   */
  @Override
  public boolean add(E obj)
  {
    // A false result means this very object is already present, which add treats as an error; so
    // whenever add returns, it returns true.
    final boolean result = addUnchecked(obj);
    if (!result)
    {
      throw RestoException.format("This entity was already added: %s", obj);
    }
    return result;
  }

  /**
   * Adds a new element to the list. Returns true if the element was successfully added. If the id with same
   * element is already exist in the list and it is the same object, returns false.
   */
  public boolean addUnchecked(E obj)
  {
    // There are three cases: a new id is stored in both structures and true is returned; the same
    // id with the same object returns false; the same id with a different object throws.
    if (id2entity.containsKey(obj.getId()))
    {
      final E oldValue = id2entity.get(obj.getId());
      // This is a reference comparison, so a distinct object carrying the same id counts as a
      // conflict even if it is equal.
      if (oldValue != obj)
      {
        throw RestoException.format("Another entity with same id already exists %s with id already exists: %s new value: %s", obj.getClass().getName(), oldValue, obj);
      }
      else
      {
        return false;
      }
    }
    else
    {
      id2entity.put(obj.getId(), obj);
      entities.add(obj);
      return true;
    }
  }

  /**
   * Returns element from the list, with 0 based index
   */
  @Override
  public E get(int index)
  {
    return entities.get(index);
  }

  /**
   * Adds a new element to the list at the specified index. Existing element with same id is not allowed.
   */
  @Override
  public void add(int index, E obj)
  {
    // Unlike addUnchecked, this rejects even the identical object, because any id already present
    // throws.
    if (id2entity.containsKey(obj.getId()))
    {
      throw RestoException.format("Entity %s with this id already exists: %s", obj.getClass().getName(), obj.getId());
    }
    else
    {
      id2entity.put(obj.getId(), obj);
      entities.add(index, obj);
    }
  }

  /**
   * Adds all elements to the list. Adding an element with id that already exists is not allowed.
   */
  public void addAll(EntityList<E> list)
  {
    addAll(list.all());
  }

  @Override
  public boolean addAll(@NotNull Collection<? extends E> objs)
  {
    for (E obj : objs)
    {
      // Each element goes through add, so a duplicate stops the loop with an exception and the
      // elements before it remain added.
      add(obj);
    }
    return true;
  }

  /**
   * Adds all elements to the list. If one of the elements is encountered twice, it is ignored (no duplicates allowed)
   */
  public void addAllUnchecked(Collection<? extends E> objs)
  {
    for (E obj : objs)
    {
      // Repeats of the same object are skipped silently, but a different object with an id already
      // in use still throws.
      addUnchecked(obj);
    }
  }

  /**
   * Removes all elements, if they exist in the supplied list
   */
  public void removeAll(EntityList<E> objs)
  {
    removeAll(objs.all());
  }

  /**
   * Removes all entities contained in the supplied collection
   *
   * @return true if at least one element was removed
   */
  @Override
  public boolean removeAll(@NotNull Collection<?> objs)
  {
    boolean changed = false;

    // Only Entity instances from the argument are considered; any other objects are ignored.
    Collection<Entity> objsCopy = CollectionsUtil.filterElementsOfType(Entity.class, objs);
    for (Entity obj : objsCopy)
    {
      // The id is dropped from the map only when the list actually held the object.
      final boolean removed = entities.remove(obj);
      if (removed)
      {
        id2entity.remove(obj.getId());
        changed = true;
      }
    }
    return changed;
  }

  /**
   * Removes entity with specified id. If the entity is not in the list, nothing is done
   *
   * @return true if entity with the specified id was contained in the list, false otherwise
   */
  public boolean removeById(Guid id)
  {
    // Removing from the map first yields the stored instance, which is then removed from the list
    // by a linear search.
    final E e = id2entity.remove(id);
    if (e != null)
    {
      entities.remove(e);
      return true;
    }
    return false;
  }

  /**
   * Removes all entities, which have ids contained in supplied collection
   *
   * @return true if list was modified by the call
   */
  public boolean removeByIds(Collection<Guid> ids)
  {
    boolean changed = false;
    for (Guid id : ids)
    {
      // Uses |= rather than || so that every id is still processed after the first successful
      // removal.
      changed |= removeById(id);
    }
    return changed;
  }

  /**
   * Tries to get an entity with specified id. Returns null if id is not found
   */
  @Nullable
  public E tryGet(Guid id)
  {
    return id2entity.get(id);
  }

  /**
   * Gets entity with specified id.
   *
   * @throws RestoException if id is not found
   */
  @NotNull
  public E get(Guid id)
  {
    final E obj = id2entity.get(id);
    if (obj == null)
    {
      throw RestoException.format("Cannot find an entity with id: %s", id);
    }
    return obj;
  }

  /**
   * Returns all elements, as immutable list. The list should not be modified directly.
   *
   * @return Immutable version of the entity list
   */
  public List<E> all()
  {
    // Returns the same view on every call; writes through it throw UnsupportedOperationException.
    return entitiesFixed;
  }

  /**
   * Remove the specified item from the collection.
   */
  public boolean remove(E item)
  {
    entities.remove(item);
    return id2entity.remove(item.getId()) != null;
  }

  /**
   * Returns iterator over all collection items. The iterator supports removal operation.
   */
  @NotNull
  @Override
  public Iterator<E> iterator()
  {
    final Iterator<E> iterator = entities.iterator();
    return new Iterator<E>()
    {
      private E current;

      @Override
      public boolean hasNext()
      {
        return iterator.hasNext();
      }

      @Override
      public E next()
      {
        current = iterator.next();
        return current;
      }

      // The underlying remove runs first and throws IllegalStateException if next was not called,
      // so current is always set when the map entry is dropped.
      @Override
      public void remove()
      {
        iterator.remove();
        if (current != null)
        {
          id2entity.remove(current.getId());
        }
      }
    };
  }

  @Override
  public int size()
  {
    return entities.size();
  }

  @Override
  public boolean isEmpty()
  {
    return entities.isEmpty();
  }



  /**
   * Changes the order of the entities in the list - the entities are ordered according to the order of the ids in the parameter
   */
  public void reorder(List<Guid> idOrder)
  {
    // Worked example: with entities [A,B,C,D] and idOrder [D,B], the slots that held B and D
    // receive D and then B, giving [A,D,C,B]. Entities not named keep their positions.
    Set<Guid> idsToReorder = new HashSet<>(idOrder);
    // Any id missing from the map is reported by trimming the set down to the unknown ids.
    if (!id2entity.keySet().containsAll(idOrder))
    {
      idsToReorder.removeAll(id2entity.keySet());
      throw RestoException.format("Error reordering entities - some of the ids are not present in the entity list: %s", idsToReorder);
    }
    // A set smaller than the input list means some id appeared more than once.
    if (idsToReorder.size() != idOrder.size())
    {
      throw RestoException.format("Error reordering entities - some ids are specified more than once: %s", idOrder);
    }

    int idx = 0;
    for (int i = 0; i < entities.size(); i++)
    {
      final E entity = entities.get(i);
      if (idsToReorder.contains(entity.getId()))
      {
        final Guid newId = idOrder.get(idx++);
        // Only list slots are overwritten; the id map needs no change because the same entities
        // stay in the list.
        entities.set(i, id2entity.get(newId));
      }
    }
  }

  /**
   * Checks if entity is in the list
   */
  public boolean contains(E entity)
  {
    return contains(entity.getId());
  }

  /**
   * Checks if entity with specified id is in the list
   */
  public boolean contains(Guid id)
  {
    return id2entity.containsKey(id);
  }

  public E last()
  {
    // Throws on an empty list instead of returning null.
    if (isEmpty())
    {
      throw RestoException.format("List is empty");
    }

    return entities.get(entities.size()-1);
  }

  /**
   * Gets list of all ids of entities in the list
   */
  public List<Guid> getIdsList()
  {
    // Builds a fresh list on every call, in the same order as the entities, so callers may modify
    // it freely.
    List<Guid> r = new LinkedList<>();
    for (E entity : entities)
    {
      r.add(entity.getId());
    }
    return r;
  }

  /**
   * Return intersection of ids of entities of two lists
   */
  public static <E extends Entity> Set<Guid> intersect(EntityList<E> list1, EntityList<E> list2)
  {
    // Copies the keys first so that retainAll does not alter list1's own map.
    Set<Guid> ids1 = new HashSet<>();
    ids1.addAll(list1.id2entity.keySet());
    ids1.retainAll(list2.id2entity.keySet());
    return ids1;
  }

  @Override
  public boolean contains(Object o)
  {
    // Calls whose argument has static type E resolve to the id-based overload above; this one uses
    // the list's equals-based search.
    return entities.contains(o);
  }

  @Override
  @NotNull
  public Object[] toArray()
  {
    final Object[] items = entities.toArray();
    return items;
  }

  @Override
  @NotNull
  public <E> E[] toArray(@NotNull E[] a)
  {
    // Follows the ArrayList contract: the given array is filled if it is large enough, otherwise a
    // new array of the same runtime type is returned.
    Object[] items = entities.toArray(a);
    return (E[])items;
  }

  @Override
  public boolean remove(Object o)
  {
    // The map is touched only when the list really contained the object and the object is an
    // Entity.
    final boolean removed = entities.remove(o);
    if (removed && o instanceof Entity)
    {
      id2entity.remove(((Entity) o).getId());
    }
    return removed;
  }

  @Override
  public boolean containsAll(@NotNull Collection<?> c)
  {
    return entities.containsAll(c);
  }

  @Override
  public boolean addAll(int index, @NotNull Collection<? extends E> c)
  {
    throw new UnsupportedOperationException("This method is not implemented");
  }

  @Override
  public boolean retainAll(@NotNull Collection<?> c)
  {
    throw new UnsupportedOperationException("This method is not implemented");
  }

  @Override
  public E set(int index, E element)
  {
    throw new UnsupportedOperationException("This method is not implemented");
  }

  @Override
  public E remove(int index)
  {
    // The element is fetched first, so an invalid index throws before either structure changes,
    // and the element's id can then be removed from the map.
    E e = entities.get(index);
    id2entity.remove(e.getId());
    entities.remove(index);
    return e;
  }

  @Override
  public int indexOf(Object o)
  {
    // Matches by reference, not equals; returns -1 when the object is absent.
    int i = 0;
    for (Entity e : entities)
    {
      if (e == o) return i;
      i++;
    }
    return -1;
  }

  @Override
  public int lastIndexOf(Object o)
  {
    // Scans the whole list and keeps the index of the last reference match, or -1 if there is
    // none.
    int i = -1;
    int j = 0;
    for (Entity e : entities)
    {
      if (e == o) i = j;
      j++;
    }
    return i;
  }

  @NotNull
  @Override
  public ListIterator<E> listIterator()
  {
    final ListIterator<E> iterator = entities.listIterator();
    return trackIds(iterator);
  }

  @NotNull
  @Override
  public ListIterator<E> listIterator(int index)
  {
    final ListIterator<E> iterator = entities.listIterator(index);
    return trackIds(iterator);
  }

  /**
   * Wraps a list iterator of the backing list so that changes made through it also update the id map.
   */
  private ListIterator<E> trackIds(final ListIterator<E> iterator)
  {
    return new ListIterator<E>()
    {
      private E current;

      @Override
      public boolean hasNext()
      {
        return iterator.hasNext();
      }

      @Override
      public E next()
      {
        current = iterator.next();
        return current;
      }

      @Override
      public boolean hasPrevious()
      {
        return iterator.hasPrevious();
      }

      @Override
      public E previous()
      {
        current = iterator.previous();
        return current;
      }

      @Override
      public int nextIndex()
      {
        return iterator.nextIndex();
      }

      @Override
      public int previousIndex()
      {
        return iterator.previousIndex();
      }

      @Override
      public void remove()
      {
        iterator.remove();
        id2entity.remove(current.getId());
        current = null;
      }

      @Override
      public void set(E obj)
      {
        final E old = id2entity.get(obj.getId());
        if (old != null && old != obj && old != current)
        {
          throw RestoException.format("Entity %s with this id already exists: %s", obj.getClass().getName(), obj.getId());
        }
        iterator.set(obj);
        // An entity still held at another position (as while List.sort writes the sorted order back) keeps its id.
        if (indexOf(current) < 0)
        {
          id2entity.remove(current.getId());
        }
        id2entity.put(obj.getId(), obj);
        current = obj;
      }

      @Override
      public void add(E obj)
      {
        if (id2entity.containsKey(obj.getId()))
        {
          throw RestoException.format("Entity %s with this id already exists: %s", obj.getClass().getName(), obj.getId());
        }
        iterator.add(obj);
        id2entity.put(obj.getId(), obj);
        current = null;
      }
    };
  }

  @NotNull
  @Override
  public List<E> subList(int fromIndex, int toIndex)
  {
    throw new UnsupportedOperationException("This method is not implemented");
  }

  public static <T extends Entity> EntityList<T> newEntityList()
  {
    return new EntityList<>();
  }

  public static <T extends Entity> EntityList<T> newEntityList(Iterable<? extends T> collection)
  {
    // Each element goes through add, so duplicates throw just as they do in the constructor.
    final EntityList<T> list = new EntityList<>();
    for (T t : collection)
    {
      list.add(t);
    }
    return list;
  }

  @SafeVarargs
  public static <T extends Entity> EntityList<T> newEntityList(T... elements) {
    return new EntityList<>(Arrays.asList(elements));
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    // Exact class equality means an instance of a subclass never equals a plain EntityList;
    // otherwise two lists are equal when they hold equal entities in the same order.
    if (o == null || getClass() != o.getClass()) return false;

    EntityList that = (EntityList) o;

    return entities.equals(that.entities);

  }

  @Override
  public int hashCode()
  {
    // Consistent with equals, because both use only the ordered list.
    return entities.hashCode();
  }

  @Override
  public String toString()
  {
    return entities.toString();
  }
}
