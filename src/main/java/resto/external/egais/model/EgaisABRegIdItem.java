/*
 * Something that carries the pair of EGAIS registration ids of a batch: the form A id of the
 * product's certificate and the form B id of the batch itself.
 */
package resto.external.egais.model;

import org.jetbrains.annotations.Nullable;

public interface EgaisABRegIdItem {

    @Nullable
    String getARegId();

    @Nullable
    String getBRegId();
}
