/*
 * Marks the mapping identifiers whose keys come from the stored mapping elements (the table that
 * ties external ids to entities) rather than from the entities' own fields.
 */
package resto.transfer.mappings;

public interface IMappingElementIdentifier {
}
