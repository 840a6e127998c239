/*
 * A line of an EGAIS document that may state the volume, in millilitres, it takes from a marked
 * container; null means the whole container.
 */
package resto.external.egais.model;

import org.jetbrains.annotations.Nullable;

public interface EgaisVolumeItem {

    @Nullable
    Integer getVolume();
}
