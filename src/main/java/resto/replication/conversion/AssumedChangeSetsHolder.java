/*
 * Model change sets assumed for peers that do not report their own. Such a peer is taken to know
 * none of the model changes of the current adapters, so downgrading to its set applies every
 * registered downgrader of the type (an empty set lets every adapter run, see AdapterApplicator).
 */
package resto.replication.conversion;

import java.util.Collections;
import java.util.Set;

/**
 * Предполагаемые наборы изменений модели для узлов старых версий.
 */
public final class AssumedChangeSetsHolder {

    /**
     * Набор изменений модели узла версии 7.2 (сборка 6014): ни одно из изменений текущих адаптеров.
     */
    public static final Set<String> CHANGE_SET_7_2_6014_0 = Collections.emptySet();

    private AssumedChangeSetsHolder() {
    }
}
