/*
 * Decides how deep an object graph is converted, cloned or walked: at each level, whether objects of a
 * class are processed field by field or cut off (cached entities are then written and cloned as
 * references), and the strategy of the next level. It also tells whether the XML of this level is
 * written with line breaks.
 */
package resto.db;

public interface EntitiesCutoffStrategy {

    boolean needRecursiveProcessing(Class<?> cls);

    EntitiesCutoffStrategy getInnerStrategy();

    boolean isPrettyPrint();
}
