/*
 * Gives the database criterion that keeps the documents of a class to those of the given
 * departments; used when documents are read for departments.
 */
package resto.back.documents;

public interface DocumentDepartmentsCriterionProvider<T> extends WithDepartmentCriterion<T> {
}
