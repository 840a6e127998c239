/*
 * When dishes of later courses start cooking: automatically after the course delay, or when the
 * waiter asks for the course.
 */
package resto.front;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum CourseDishesCookingMode {
    START_COOKING_AFTER_DELAY,
    START_COOKING_MANUALLY
}
