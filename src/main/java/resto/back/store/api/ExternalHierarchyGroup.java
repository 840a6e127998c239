/*
 * Group node of an external hierarchy: a level that other groups and products hang under through
 * their parent ids; its name, order and texts are the shared node fields.
 */
package resto.back.store.api;

import resto.db.DataClass;

@DataClass
public class ExternalHierarchyGroup extends ExternalHierarchyTreeEntity {
}
