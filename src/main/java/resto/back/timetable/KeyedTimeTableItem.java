/*
 * A timetable item with a key: for each key the items follow one another in time, and the item in
 * force at a date is the one whose period contains it.
 */
package resto.back.timetable;

import com.google.common.base.Function;

/**
 * Элемент таблицы <Ключ - Дата> -> Значение.
 *
 * @param <Key> тип ключа
 */
public interface KeyedTimeTableItem<Key> extends TimeTableItem {

    Function<KeyedTimeTableItem<?>, Object> FUNCTION_KEY = KeyedTimeTableItem::getKey;

    /**
     * Возвращает значение ключа
     */
    Key getKey();
}
