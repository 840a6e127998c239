/*
 * Helpers for maps, mostly for step-function timelines held in a NavigableMap, where each key
 * starts a step whose value holds until the next key. replaceOver overwrites one interval of such
 * a timeline, and append adds a value to the set held on an interval. Both re-insert the value in
 * force at the end point, so the rest of the timeline is unchanged, and both drop steps that
 * repeat the preceding value. processTimeline turns consecutive keys into periods handed to a
 * builder.
 */
package resto.utils.collect;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Набор методов дополнительно работы с {@link java.util.Map}.
 */
public final class MapsUtil {
    /**
     * Функция объединения двух мап. Элементы m добавляются в sourceMap, используя mergeFunction для формирования значения в sourceMap
     * в случае, если ключ уже присутствует в sourceMap. Метод является эквивалентом для:
     * <pre>
     *     m.forEach((key, value) -&gt;
     *          sourceMap.merge(key, value, mergeFunction);
     *     );
     * </pre>
     *
     * @param sourceMap    основная мапа. В неё помещаются значения из m
     * @param m            мапа-источник. Она не модифицируется, значения из нее дублируются в sourceMap
     * @param mergeFunction функция, задающая результат для итогового значения sourceMap в случае, когда в sourceMap и в m есть объекты с одним ключом
     *
     * @return always {@code sourceMap}
     */
    @NotNull
    public static <TKey, TValue> Map<TKey, TValue> mergeAll(
            @NotNull Map<TKey, TValue> sourceMap,
            @NotNull Map<TKey, TValue> m,
            @NotNull BiFunction<TValue, TValue, TValue> mergeFunction) {
        // Map.merge puts absent keys as they are and removes a key when mergeFunction returns
        // null.
        m.forEach((key, value) -> sourceMap.merge(key, value, mergeFunction));
        return sourceMap;
    }

    /**
     * Замещает отрезок в таймлайне {@code map} на значение {@code newValue}.
     * <p/>
     * Значение {@link MapsUtil#replaceOver} от пустой мапы
     * со значением {@code newValue} является мапой, содержащей шаги с границами {@code from}, {@code to} и значением {@code newValue} на отрезке [{@code from}, {@code to}),
     * и значением {@code null} на любой дате меньше {@code from} и больше либо равной {@code to}
     *
     * @return {@code map}
     */
    public static <TKey extends Comparable<? super TKey>, TValue> NavigableMap<TKey, TValue>
    replaceOver(
            @NotNull NavigableMap<TKey, TValue> map,
            @NotNull TKey from, @NotNull TKey to, @Nullable TValue newValue)
    {

        // The three neighbours are read before clearing: before holds the value in force just
        // ahead of from, next holds the value in force at to (its key may lie inside the cleared
        // interval), and after is the step that follows to.
        Map.Entry<TKey, TValue> before = map.lowerEntry(from);
        Map.Entry<TKey, TValue> next = map.floorEntry(to);
        Map.Entry<TKey, TValue> after = map.higherEntry(to);

        //Чистим все, что внутри
        map.subMap(from, true, to, false).clear();

        //Ставим начальный шаг, если он не совпадает с имеющимся
        if (before == null || !Objects.equals(before.getValue(), newValue)) {
            // Skipped when the preceding step already holds newValue, so no redundant step is
            // added.
            map.put(from, newValue);
        }

        //Ставим конечный шаг
        if (next == null) {
            //Если у нас нет имевшихся шагов до крайней точки, то мы вставляем новый шаг (We deal with infinity!)
            map.put(to, null);
        } else if (Objects.equals(next.getValue(), newValue)) {
            //В случае, когда значение в точке to совпадает с newValue
            if (before != null && Objects.equals(next.getValue(), before.getValue())) {
                //we should remove next if and only if it is the same as before, otherwise we should persist next and after
                map.remove(to);
            }
        } else {
            //Восстанавливаем значение, действовавшее в точке to
            map.put(to, next.getValue());
            // The step at to now carries next's value, so an identical following step is dropped.
            // Example: {0:A, 10:B} with from 3, to 5 and X yields {0:A, 3:X, 5:A, 10:B}, and an
            // empty map with from 1 and to 5 yields {1:X, 5:null}.
            if (after != null && Objects.equals(next.getValue(), after.getValue())) {
                map.remove(after.getKey());
            }
        }
        return map;
    }

    /**
     * Добавляет значение {@code newValue} в таймлайн {@code map} на отрезке [{@code from}, {@code to}).
     * <p/>
     * Значение {@link MapsUtil#append(java.util.NavigableMap, Comparable, Comparable, Object)} от пустой мапы,
     * со значением {@code newValue} является мапой, которая на любой дате меньше {@code from} и больше либо равной {@code to} хранит пустое множество,
     * а на отрезке [{@code from}, {@code to}), множество с единственным элементом {@code newValue}.
     * <p/>
     * Значение {@link MapsUtil#append(java.util.NavigableMap, Comparable, Comparable, Object)}
     * с аргументами {@code map}, {@code newValue1}, {@code from2}, {@code to2}
     * равно {@code map'}, такому, что при
     * {@code from2 <= x < to2} {@code map'.get(x) = map.get(x).add(newValue1)}, иначе {@code map'.get(x) = map.get(x)}
     */
    @NotNull
    public static <TKey extends Comparable<? super TKey>, TValue> NavigableMap<TKey, Set<TValue>>
    append(
            @NotNull NavigableMap<TKey, Set<TValue>> map,
            @NotNull TKey from, @NotNull TKey to, @Nullable TValue newValue)
    {

        // Steps are sets here; before gives the set in force ahead of from, and next gives the set
        // in force at to.
        Map.Entry<TKey, Set<TValue>> before = map.lowerEntry(from);
        Map.Entry<TKey, Set<TValue>> next = map.floorEntry(to);
        final Set<TValue> nextOldValue;
        if (next != null) {
            // Copied because, when next's key lies in [from, to), the start step or the middle
            // loop adds newValue to this same set in place, and the right boundary must see the
            // set as it was.
            nextOldValue = new HashSet<>(next.getValue());
        } else {
            nextOldValue = null;
        }
        Map.Entry<TKey, Set<TValue>> after = map.higherEntry(to);

        //Ставим начальный шаг
        if (before == null || !before.getValue().contains(newValue) || map.containsKey(from)) {
            // When from is a new key, the new step starts with before's values plus newValue, so
            // the values already in force there continue; an existing step at from only gains
            // newValue.
            boolean isNewPoint = !map.containsKey(from);
            Set<TValue> fromSet = map.computeIfAbsent(from, tKey -> new HashSet<>());
            fromSet.add(newValue);
            if (before != null && isNewPoint) {
                fromSet.addAll(before.getValue());
            }
        }

        //Восстанавливаем правую границу
        if (next == null) {
            // With no step at or before to, the values beyond to fall back to the empty set.
            // Example: appending v on [1, 5) to an empty map gives {1:{v}, 5:{}}.
            map.put(to, new HashSet<>());
        } else if (!nextOldValue.contains(newValue)) { //В случае, когда в точке to значения newValue не было
            // Restores at to the old set, which lacked newValue, so the appended value stops
            // there.
            Set<TValue> toSet = map.computeIfAbsent(to, tKey -> new HashSet<>());
            toSet.addAll(nextOldValue);
        } else if (after == null) {
            map.replace(to, new HashSet<>(nextOldValue));
        }

        //В средней части добавляем newValue везде, где не было
        NavigableMap<TKey, Set<TValue>> fromTo = map.subMap(from, false, to, false);
        // Steps strictly between from and to gain newValue; removing through the iterator keeps
        // the subMap view consistent.
        Iterator<Map.Entry<TKey, Set<TValue>>> it = fromTo.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<TKey, Set<TValue>> entry = it.next();
            entry.getValue().add(newValue);
            Map.Entry<TKey, Set<TValue>> lower = map.lowerEntry(entry.getKey());
            // A step whose set now equals the preceding step's set is redundant and is removed.
            if (entry.getValue().equals(lower.getValue())) {
                it.remove();
            }
        }

        return map;
    }

    /**
     * Обрабатывает упорядоченную полную мапу представляющую собой набор из (timestamp, value),
     * где entry.getKey() интерпретируется как дата начала periods, а value -- записывается как значение для данного period.
     * Дата конца каждого period вычисляется исходя из следующего period.
     * Builder используется для формирования сущностей из данных полученной map для каждого period.
     * В случае, когда builder возвращает null, то возвращаемый список не включает в себя информацию о данном
     * periods
     *
     * @param timeline
     */
    public static <TKey extends Comparable<? super TKey>, TValue, TResult> List<TResult> processTimeline(
            @NotNull SortedMap<TKey, TValue> timeline,
            @NotNull TimelineEntryBuilder<TKey, TValue, TResult> builder) {
        // The timeline needs at least two entries, since the first two next() calls run
        // unconditionally.
        List<TResult> result = new ArrayList<>(timeline.size());
        Iterator<Map.Entry<TKey, TValue>> it = timeline.entrySet().iterator();
        Map.Entry<TKey, TValue> prev = it.next();
        do {
            Map.Entry<TKey, TValue> current = prev;
            // Each key's period ends at the following key, so the last entry serves only as an end
            // point and its value is never passed to the builder. Example: {1:A, 4:B, 9:C} builds
            // (1, 4, A) and (4, 9, B).
            prev = it.next();
            TResult res = builder.build(current.getKey(), prev.getKey(), current.getValue());
            if (res != null) {
                result.add(res);
            }
        } while (it.hasNext());
        return result;
    }

    /**
     * beginPoint is a period's own key and endPoint is the following key; returning null leaves
     * the period out of the result.
     */
    public static interface TimelineEntryBuilder<TKey extends Comparable<? super TKey>, TValue, TResult> {
        @Nullable TResult build(TKey beginPoint, TKey endPoint, TValue timelineValue);
    }
}
