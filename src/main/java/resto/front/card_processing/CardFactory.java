/*
 * Recognizes a card of one kind from the data of a magnetic swipe.
 */
package resto.front.card_processing;

import org.jetbrains.annotations.Nullable;

public interface CardFactory {

    /**
     * The card the swipe belongs to, or null when the swipe is not a card of this kind.
     */
    @Nullable
    BaseCard parse(MagnetTrackData trackData);
}
