/*
 * A group of server settings that one component reads, served by RestoProperties.
 */
package resto.core;

public interface RestoPropertiesSubset {
}
