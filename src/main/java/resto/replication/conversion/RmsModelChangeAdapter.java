package resto.replication.conversion;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;

/**
 * Simplified adapter interface for RMS XML transformation. Applied model changes are not tracked;
 * the transformation is always applied for XMLs of the specified classes.
 */
public interface RmsModelChangeAdapter {
    /**
     * Return the names of transformed classes.
     * @return non-null set of class names
     */
    @NotNull
    Set<String> getClasses();

    /**
     * Transforms provided XML value
     * @param xml XML to transform
     * @return true iff XML was transformed, false otherwise
     */
    boolean process(@NotNull XMLValue xml);

}
