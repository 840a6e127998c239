/*
 * The course an order item is cooked with: a numbered course (1, 2, ...) or a course of a special
 * type (type 0 is cooked at once, other types are cooked on request).
 */
package resto.front.order;

import resto.db.DataClassEntityField;

@DataClassEntityField
public class CookingCourse {

    private boolean numeric;
    private int number;
    private int type;

    protected CookingCourse() {
    }

    /**
     * A numbered course.
     */
    public CookingCourse(int number) {
        this.numeric = true;
        this.number = number;
    }

    public boolean isNumeric() {
        return numeric;
    }

    public int getNumber() {
        return number;
    }

    public int getType() {
        return type;
    }
}
