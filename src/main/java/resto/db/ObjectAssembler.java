/*
 * Moves the field values of objects of one class to and from an ordered list of values, one per
 * element of their XML form, and registers those elements with the XmlCompoundHelper.
 */
package resto.db;

import java.util.List;

public interface ObjectAssembler<T> {

    /**
     * A list with one slot per element, each marked as not read yet.
     */
    List<Object> newEmptyElementsList();

    /**
     * Sets the fields of obj from the values; a slot not read gets the field's default value.
     */
    void assemble(T obj, List<Object> values);

    /**
     * Puts the field values of obj into the slots of values.
     */
    void disassemble(T obj, List<Object> values);

    int getElementsCount();

    void setupXmlCompoundHelper(XmlCompoundHelper<?, ?> helper);
}
